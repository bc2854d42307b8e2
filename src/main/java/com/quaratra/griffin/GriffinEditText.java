/*
 * An edit text that closes the engine's on-screen keyboard when back is released, before the input
 * method sees the key.
 */
package com.quaratra.griffin;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

class GriffinEditText extends EditText {
  public GriffinEditText(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  public GriffinEditText(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  @Override
  public boolean onKeyPreIme(int keyCode, KeyEvent event) {

    // Back released.
    if ((keyCode == KeyEvent.KEYCODE_BACK) &&
            (event.getAction() == KeyEvent.ACTION_UP)) {
      // hide virtual keyboard
      Cocos2dxGLSurfaceView.closeIMEKeyboard();
      // Returns false after closing the keyboard. Every other event, including the back key press,
      // goes to dispatchKeyEvent.
      return false;
    }
    return super.dispatchKeyEvent(event);
  }
}
