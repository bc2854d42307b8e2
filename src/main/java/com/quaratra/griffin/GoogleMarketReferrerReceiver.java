/*
 * Stores the referrer string from an incoming broadcast in the default shared preferences and
 * reads it back on demand.
 */
package com.quaratra.griffin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

public class GoogleMarketReferrerReceiver extends BroadcastReceiver {
    private static final String KEY = "google_market_referrer";
    private static final String TAG = "GoogleMarketReferrerReceiver";

    @Override
    public void onReceive(final Context context, final Intent intent) {
        final Bundle extras = intent.getExtras();
        // A broadcast without extras or without a referrer leaves the stored value unchanged.
        if (null == extras) {
            Log.w(TAG, "no extras from Intent");
            return;
        }

        final String referrer = extras.getString("referrer");
        if (null == referrer) {
            Log.w(TAG, "no referrer from extras");
            return;
        }

        // commit writes synchronously and replaces any earlier referrer under the same key.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(KEY, referrer).commit();
    }

    public static String getReferrer(final SharedPreferences prefs) {
        // Returns an empty string when no referrer has been stored.
        return prefs.getString(KEY, "");
    }
}
