/*
 * Launches the offer activity on top of the given activity, handing it the url under the
 * TPDS_DISPATCH_URL extra key.
 */
package com.quaratra.griffin;

import android.app.Activity;
import android.content.Intent;

/**
 * Opens the TrialPay interstitial on the given url.
 */
public class ActivityHook {
    public void start(String apiChecksum, String tpUrl, Activity activity, DeviceConfig deviceInfo) {
        Intent intent = new Intent(activity, TrialpayDealspotOfferActivity.class);
        intent.putExtra("TPDS_DISPATCH_URL", tpUrl);
        activity.startActivity(intent);
    }
}
