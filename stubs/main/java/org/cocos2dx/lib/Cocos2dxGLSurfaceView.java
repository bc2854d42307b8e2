/*
 * Stand-in for the cocos2d-x engine's GL surface view, which cannot be had here. It renders
 * nothing: queued events run at once, as the GL thread would run them, and pause and resume are
 * logged.
 */
package org.cocos2dx.lib;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.util.Log;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

public class Cocos2dxGLSurfaceView extends GLSurfaceView {
	private static final String TAG = "Cocos2dxGLSurfaceView";
	private static EditText textField;

	public Cocos2dxGLSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setTextField(EditText editText) {
		textField = editText;
	}

	@Override
	public void queueEvent(Runnable r) {
		// Runs on the caller's thread before returning, whereas GLSurfaceView hands it to its
		// render thread.
		r.run();
	}

	@Override
	public void onPause() {
		Log.i(TAG, "GL view paused");
	}

	@Override
	public void onResume() {
		Log.i(TAG, "GL view resumed");
	}

	public static void closeIMEKeyboard() {
		InputMethodManager imm = (InputMethodManager) textField.getContext()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(textField.getWindowToken(), 0);
	}
}
