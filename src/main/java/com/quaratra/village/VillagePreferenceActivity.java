/*
 * Shows a settings screen built from the app's XML resource named preferences.
 */
package com.quaratra.village;

import android.os.Bundle;
import android.preference.PreferenceActivity;

public final class VillagePreferenceActivity extends PreferenceActivity {

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String packageName = getApplicationContext().getPackageName();
		// The ID is found by name at runtime, and getIdentifier returns 0 if no such resource
		// exists.
		addPreferencesFromResource(getApplicationContext().getResources()
				.getIdentifier("preferences", "xml", packageName));
	}
}
