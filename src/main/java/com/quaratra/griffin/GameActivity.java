/*
 * Hosts the game on the engine's activity and passes lifecycle, key and result callbacks to
 * PlatformUtils and the GL view. Music startup follows one path. onPostResume calls
 * requestMusicFocus, which either restarts the music at once or records WAITING in AudioFocus.
 * When the window later gains focus, AudioFocus broadcasts a restart. messageReceiver turns that
 * broadcast into restartBackgroundMusic, which clears the event history. The receivers are created
 * in onCreate, registered once in onResume and unregistered in onDestroy, and the Boolean flags
 * track that state. Work that must run on the GL thread is handed over through glView.queueEvent.
 */
package com.quaratra.griffin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.KeyEvent;
import android.widget.EditText;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

public class GameActivity extends Cocos2dxActivity
{

	private BroadcastReceiver messageReceiver = null;
	private BroadcastReceiver screenReceiver = null;
	private Cocos2dxGLSurfaceView glView = null;          
	private EditText textField;
	private AudioManager audioManager;
	/**
	 * These flags are boxed Booleans and are unboxed in the if checks. They start false, so the
	 * first onResume registers each receiver.
	 */
	private Boolean messageReceiverRegistered = false;
	private Boolean screenReceiverRegistered = false;
	/**
	 * Static, so it outlives any single instance. While it is true, onPause and onResume skip the
	 * GL view, and onResume sets it back to false.
	 */
	private static boolean resumeSkipped = false;

	/**
	 * Looks up the view id by the name glview at runtime. onCreate uses the result without a null
	 * check, so the layout must contain a view with that id.
	 */
	protected Cocos2dxGLSurfaceView findGLView() {
		final String packageName = this.getApplicationContext().getPackageName();
		return (Cocos2dxGLSurfaceView) findViewById(this.getApplicationContext().getResources().getIdentifier("glview", "id", packageName));
	}

	protected EditText findTextField() {
		final String packageName = this.getApplicationContext().getPackageName();
		return (EditText) findViewById(this.getApplicationContext().getResources().getIdentifier("textField", "id", packageName));
	}

	public void requestMusicFocus() {
		// While unfocused or with the screen off, wait for focus before starting the music.
		if (AudioFocus.isUnfocusedOrScreenOff()) {
			AudioFocus.addEvent(AudioFocus.FocusEvent.WAITING);
		} else {
			restartBackgroundMusic();
		}
	}

	public void restartBackgroundMusic() {
		// Stop whatever is running before starting the track again.
		if (!PlatformUtils.getBooleanPreference("muteMusic")) {
			Cocos2dxActivity.end();
			playBackgroundMusic("tiny_village_music.mp3",true);
		}
		// Events are cleared even when music is muted, so a recorded WAITING no longer triggers a
		// later restart.
		AudioFocus.clearEvents();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		PlatformFacebook.authorizeCallback(requestCode, resultCode, data);
		PlatformUtils.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() 
	{
		PlatformUtils.trace();
		super.onBackPressed();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		PlatformUtils.trace();
		super.onCreate(savedInstanceState);

		// enable StrictMode if we are debuggable
		if (0 != (this.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE)) {
			StrictMode.enableDefaults();
			StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
				.detectDiskReads()
				.detectDiskWrites()
				.detectNetwork()
				.penaltyLog()
				.build());
		}

		super.setPackageName(this.getPackageName());

		// TextField for IME input
		textField = findTextField();
		glView = findGLView();
		// glView must be non-null here, or onCreate fails with a NullPointerException.
		glView.setTextField(textField);

		// Context used to broadcast the music restart.
		AudioFocus.setAppContext(this.getApplicationContext());
		// Created here but registered only in onResume.
		screenReceiver = new AudioFocus.ScreenReceiver();

		messageReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(final Context context, final Intent intent) {
					final String action = intent.getAction();
					// Both web view actions open their activity with all extras of the broadcast
					// copied over.
					if (action.equals("com.quaratra.webview.show")) {
						startActivity(new Intent(context, WebViewActivity.class).putExtras(intent));
					} else if (action.equals("com.quaratra.trialpay.webview.show")) {
						startActivity(new Intent(context, TrialPayWebViewActivity.class).putExtras(intent));
					} else if (action.equals("com.quaratra.purchase.response")) {
						// nothing to do here
					} else if (action.equals("com.quaratra.music.restart")) {
						// If we do not have focus then we shouldn't try to restart the music.
						if (!hasWindowFocus()) {
							return;
						}
						restartBackgroundMusic();
					} else if (action.equals("com.quaratra.product.response")) {
						final String productInfo = intent.getStringExtra("productInfo");
						// The product info is read on the receiver's thread and handed to
						// PlatformUtils on the GL thread.
						glView.queueEvent(new Runnable() {
							@Override
							public void run() {
								PlatformUtils.onProductsLoaded(productInfo);
							}
						});
					}
				}
			};

		// Volume buttons should change music level.
		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
	}

	@Override
	protected void onDestroy()
	{
		PlatformUtils.trace();
		super.onDestroy();

		// Unregister when the app is done.
		if (messageReceiverRegistered) {
			unregisterReceiver(messageReceiver);
			messageReceiverRegistered = false;
		}

		if (screenReceiverRegistered) {
			unregisterReceiver(screenReceiver);
			screenReceiverRegistered = false;
		}

		PlatformUtils.shutdown();
	}

	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		switch (keyCode) {

			// The volume keys change the music stream and show the stock volume UI.
			case KeyEvent.KEYCODE_VOLUME_UP:
				audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
				return true;

			case KeyEvent.KEYCODE_VOLUME_DOWN:
				audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
				return true;

			default:
				// Other keys are reported as not handled, and super.onKeyDown is not called.
				return false;
		}
	}

	@Override
	public void onLowMemory() 
	{
		PlatformUtils.trace();
		super.onLowMemory();
		// The low-memory notice is passed to PlatformUtils on the GL thread rather than the main
		// thread.
		glView.queueEvent(new Runnable() {
			@Override
			public void run() {
				PlatformUtils.onLowMemory();
			}
		});
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
		AudioFocus.onWindowFocusChanged(hasFocus);
	}

	@Override
	protected void onNewIntent(Intent newIntent)
	{
		PlatformUtils.trace();
		String uri = newIntent.getDataString();
		// Intents without data are ignored. The new intent is not stored with setIntent, so
		// getIntent still returns the launch intent.
		if (uri != null) {
			PlatformUtils.onNewUri(uri);
		}
	}

	@Override
	protected void onPause()
	{
		PlatformUtils.trace();
		super.onPause();

		if (!resumeSkipped) {
			glView.onPause();
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState)
	{
		PlatformUtils.trace();
		super.onPostCreate(savedInstanceState);
		// Reads the data of the launching intent; later links arrive through onNewIntent instead.
		String uri = getIntent().getDataString();
		if (uri != null) {
			PlatformUtils.setLaunchUri(uri);
		}
	}


	@Override
	protected void onPostResume()
	{
		PlatformUtils.trace();
		super.onPostResume();
		// Runs after every resume, so each return to the foreground asks for music again.
		requestMusicFocus();
	}


	@Override
	protected void onRestart()
	{
		PlatformUtils.trace();
		super.onRestart();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		PlatformUtils.trace();
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.quaratra.webview.show");
		intentFilter.addAction("com.quaratra.trialpay.webview.show");
		intentFilter.addAction("com.quaratra.purchase.response");
		intentFilter.addAction("com.quaratra.music.restart");
		intentFilter.addAction("com.quaratra.product.response");
		intentFilter.addAction("com.quaratra.griffin.BGM_UPDATED");
		// Registered on the first resume only and kept until onDestroy, so each broadcast arrives once.
		// From API 33 on, the receiver is registered as not exported; below that, senders need a
		// signature permission. Either way only this app's broadcasts reach it.
		if (!messageReceiverRegistered) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				registerReceiver(messageReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
			} else {
				registerReceiver(messageReceiver, intentFilter, getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
			}
			messageReceiverRegistered = true;
		}

		final IntentFilter screenFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
		screenFilter.addAction(Intent.ACTION_SCREEN_OFF);
		screenFilter.addAction(Intent.ACTION_USER_PRESENT);

		// Uses the same once-only registration as the message receiver, tracked by
		// screenReceiverRegistered.
		if (!screenReceiverRegistered) {
			registerReceiver(screenReceiver, screenFilter);
			screenReceiverRegistered = true;
		}

		// When a skip is pending, this resume leaves the GL view alone and uses up the skip.
		if (!resumeSkipped) {
			glView.onResume();
		}
		if (resumeSkipped) {
			resumeSkipped = false;
		}
	}

	@Override
	protected void onStart()
	{
		PlatformUtils.trace();
		super.onStart();
	}

	@Override
	protected void onStop()
	{
		PlatformUtils.trace();
		super.onStop();
	}

	@Override
	protected void onUserLeaveHint()
	{
		PlatformUtils.trace();
		super.onUserLeaveHint();
	}

	public void noOp() {
	}
}
