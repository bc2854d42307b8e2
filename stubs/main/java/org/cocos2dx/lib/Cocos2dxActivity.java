/*
 * Stand-in for the cocos2d-x engine's Cocos2dxActivity, which cannot be had here. It holds only
 * the members that the game's Java code calls; background music is kept as state and logged
 * instead of being played by the engine's audio.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.util.Log;

public class Cocos2dxActivity extends Activity {
	private static final String TAG = "Cocos2dxActivity";
	private static String backgroundMusic;

	public static void playBackgroundMusic(String path, boolean isLoop) {
		backgroundMusic = path;
		Log.i(TAG, "playBackgroundMusic " + path + " loop=" + isLoop);
	}

	public static void end() {
		if (backgroundMusic != null) {
			Log.i(TAG, "stopBackgroundMusic " + backgroundMusic);
		}
		backgroundMusic = null;
	}

	public static boolean isBackgroundMusicPlaying() {
		// True whenever a path was last set, since nothing plays; the engine's version asks its
		// music player.
		return backgroundMusic != null;
	}

	/** The engine finds the app's assets by this name; nothing here reads them. */
	public void setPackageName(String packageName) {
	}
}
