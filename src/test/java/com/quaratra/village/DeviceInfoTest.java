/*
 * Checks what getDeviceInfo reports and the preference, store and screen values that PlatformUtils
 * reads. Tests change shadow state after launching, such as Settings.Secure, external storage,
 * installed packages and the manufacturer, then read the effect through PlatformUtils straight
 * away. Stored preferences such as the identifier decide what later calls report.
 */
package com.quaratra.village;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceActivity;
import android.provider.Settings;

import com.quaratra.griffin.AudioFocus;
import com.quaratra.griffin.PlatformUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoTest {
    @Test
    public void deviceInfoKeepsItsIdentifierCountsRunsAndCarriesTheReferrer() throws Exception {
        Launcher.launch();
        // Two launches in one test count as two runs of the same version.
        Activity activity = Launcher.launch().get();
        activity.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=ad"));
        // The referrer broadcast is delivered only when the main looper idles.
        shadowOf(Looper.getMainLooper()).idle();

        JSONObject info = new JSONObject(PlatformUtils.getDeviceInfo());
        assertEquals(2, info.getInt("run_number"));
        assertEquals(2, info.getInt("run_number_this_version"));
        assertEquals("1.0", info.getString("software_version"));
        // With no usable ANDROID_ID the identifier is a random one, also listed under RANDOM_ID.
        assertEquals("TINY_RANDOM_ID", info.getString("identifier_type"));
        JSONObject ids = info.getJSONObject("android_identifiers");
        assertEquals(info.getString("device_id"), ids.getString("RANDOM_ID"));
        assertEquals("utm_source=ad", ids.getString("referrer_str"));
        assertFalse(info.has("error"));

        // A referrer broadcast without the referrer extra keeps the stored referrer, and the
        // device id stays the same across calls.
        activity.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER"));
        shadowOf(Looper.getMainLooper()).idle();
        JSONObject again = new JSONObject(PlatformUtils.getDeviceInfo());
        assertEquals(info.getString("device_id"), again.getString("device_id"));
        assertEquals("utm_source=ad", again.getJSONObject("android_identifiers").getString("referrer_str"));
    }

    @Test
    public void identifierPrefersAndroidIdButNotTheKnownSharedOne() throws Exception {
        Activity activity = Launcher.launch().get();
        // This is the known shared id, so identifier_type stays TINY_RANDOM_ID.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        assertEquals("TINY_RANDOM_ID", new JSONObject(PlatformUtils.getDeviceInfo()).getString("identifier_type"));

        // Clearing the stored identifier makes getDeviceInfo choose again, and this time it takes
        // the ANDROID_ID.
        PlatformUtils.setStringPreference("identifier", "");
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        JSONObject info = new JSONObject(PlatformUtils.getDeviceInfo());
        assertEquals("a1b2c3", info.getString("device_id"));
        assertEquals("ANDROID_ID", info.getString("identifier_type"));
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void screenDpiAndStorageDir() {
        Activity activity = Launcher.launch().get();
        // The xhdpi qualifier gives 320 dpi.
        assertEquals(320, PlatformUtils.getScreenDpi());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        // There is no storage dir unless external storage is mounted, and then it is the external
        // cache dir.
        assertNull(PlatformUtils.getStorageDir());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        assertEquals(activity.getExternalCacheDir().getAbsolutePath(), PlatformUtils.getStorageDir());
    }

    @Test
    public void storeTypeFollowsTheDeviceAndInstalledStores() {
        Activity activity = Launcher.launch().get();
        assertTrue(PlatformUtils.hasGoogleBilling());
        assertFalse(PlatformUtils.hasAmazonBilling());
        // isInstalled takes a regular expression over package names.
        assertFalse(PlatformUtils.isInstalled("com\\.amazon"));

        PackageInfo amazonStore = new PackageInfo();
        amazonStore.packageName = "com.amazon.venezia";
        shadowOf(activity.getPackageManager()).installPackage(amazonStore);
        assertTrue(PlatformUtils.isInstalled("com\\.amazon\\..*"));
        assertTrue(PlatformUtils.hasGoogleBilling());
        // Installing the Amazon store adds Amazon billing and keeps Google billing.
        assertTrue(PlatformUtils.hasAmazonBilling());
        assertFalse(PlatformUtils.isKindleFire());

        ShadowBuild.setManufacturer("Amazon");
        assertTrue(PlatformUtils.isKindleFire());
        // Only an Amazon manufacturer, as isKindleFire reports it, turns Google billing off.
        assertFalse(PlatformUtils.hasGoogleBilling());
    }

    @Test
    public void preferencesAndTheSettingsScreen() {
        Launcher.launch();
        // An unset string preference reads as the empty string.
        assertEquals("", PlatformUtils.getStringPreference("nickname"));
        PlatformUtils.setStringPreference("nickname", "Mayor");
        assertEquals("Mayor", PlatformUtils.getStringPreference("nickname"));
        PlatformUtils.setBooleanPreference("tutorial_done", true);
        assertTrue(PlatformUtils.getBooleanPreference("tutorial_done"));

        PreferenceActivity settings = Robolectric.buildActivity(VillagePreferenceActivity.class).setup().get();
        CheckBoxPreference mute = (CheckBoxPreference) settings.findPreference("muteMusic");
        CheckBoxPreference notifications = (CheckBoxPreference) settings.findPreference("disable_notifications");
        assertEquals("Mute music", mute.getTitle());
        assertEquals("Disable notifications", notifications.getTitle());
        assertFalse(mute.isChecked());

        mute.setChecked(true);
        assertTrue(PlatformUtils.getBooleanPreference("muteMusic"));
        // Checking the box writes the shared preference, so AudioFocus no longer wants background
        // music.
        assertFalse(AudioFocus.shouldPlayBackgroundMusic());
    }
}
