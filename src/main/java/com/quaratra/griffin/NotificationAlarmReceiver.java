/*
 * Rebuilds a notification from the extras of the alarm intent and shows it through
 * PlatformUtils.showNotification, with the activity named by the activity extra as its target.
 */
package com.quaratra.griffin;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the alarm that scheduleLocalNotification sets and shows its notification.
 */
public class NotificationAlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            // A class name that cannot be loaded is logged and no notification is shown. A missing
            // iconid extra gives 0.
            Class<? extends Activity> activityClass =
                    Class.forName(intent.getStringExtra("activity")).asSubclass(Activity.class);
            PlatformUtils.showNotification(context, intent.getStringExtra("label"), intent.getStringExtra("title"),
                    intent.getStringExtra("message"), intent.getIntExtra("iconid", 0), activityClass);
        } catch (ClassNotFoundException e) {
            PlatformUtils.logException(e, "NotificationAlarmReceiver");
        }
    }
}
