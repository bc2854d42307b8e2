/*
 * Sets the layout first, then lets GameActivity create itself, then initialises PlatformUtils, and
 * counts the launch last, since the count reads DeviceConfig.
 */
package com.quaratra.village;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.quaratra.griffin.DeviceConfig;
import com.quaratra.griffin.GameActivity;
import com.quaratra.griffin.PlatformUtils;

/**
 * The launcher activity: loads the game's native library, shows the game layout and sets up the
 * platform layer.
 */
public class VillageActivity extends GameActivity {
	static {
		// Runs when the class loads, before any onCreate.
		System.loadLibrary("game");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// GameActivity.onCreate looks up the GL view and the text field in this layout.
		setContentView(R.layout.game);
		super.onCreate(savedInstanceState);
		PlatformUtils.initialize(this, getPackageName(), R.xml.preferences, null, null, null, null, null);
		countRun();
	}

	/** Counts this launch in the run numbers that DeviceConfig reads. */
	private void countRun() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Keeps two counters: one for all versions and one per version name, such as
		// runnumber-1.0. commit writes synchronously, so two launches read back 2 and 2.
		String versionKey = "runnumber-" + new DeviceConfig(this, getPackageName()).getAppVersionName();
		prefs.edit()
				.putInt("runnumber-all", prefs.getInt("runnumber-all", 0) + 1)
				.putInt(versionKey, prefs.getInt(versionKey, 0) + 1)
				.commit();
	}
}
