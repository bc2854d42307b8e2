/*
 * Checks, under Robolectric, that notifications made through PlatformUtils reach the system
 * notification manager, show the right text and icon, and open the game. scheduleAndFire schedules
 * one 90.9 s ahead, checks the alarm time, fires the alarm and drains the main looper, then leaves
 * the notification manager's shadow in the shared field for the test to read. The tests then check
 * what was shown and that clearing empties the list, that two notifications shown directly each
 * carry their own payload extra, and that a set disable preference leaves nothing shown.
 */
package com.quaratra.village;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import com.quaratra.griffin.PlatformUtils;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {
    /**
     * Filled only by scheduleAndFire or by the test itself. JUnit makes a fresh instance for each
     * test, so a test must fill it before reading it.
     */
    private ShadowNotificationManager notifications;

    private void scheduleAndFire(Activity activity) {
        // Taken before scheduling so the check below brackets the call. The window runs from 90000
        // to 90999 ms after now, so a 90.9 s delay passes whether it is kept as 90900 ms or cut to
        // 90 whole seconds.
        long now = System.currentTimeMillis();
        PlatformUtils.scheduleLocalNotification("Your crops are ready", 90.9, "Village");
        ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        // Takes the earliest scheduled alarm without removing it. If nothing was scheduled this is
        // null and the next line throws, so every caller also proves that an alarm exists.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertTrue(alarm.getTriggerAtMs() >= now + 90000 && alarm.getTriggerAtMs() < now + 91000);
        // Firing the alarm sends its pending intent. Idling the main looper then runs the work
        // that posted, so the notification exists before the manager is read.
        alarms.fireAlarm(alarm);
        shadowOf(Looper.getMainLooper()).idle();
        notifications = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    @Test
    public void scheduledNotificationShowsAndOpensTheGame() {
        // The game activity must be running first, because scheduleAndFire reads the alarm and
        // notification services through it.
        Activity activity = Launcher.launch().get();
        scheduleAndFire(activity);

        assertEquals(1, notifications.getAllNotifications().size());
        Notification notification = notifications.getAllNotifications().get(0);
        assertEquals("Village", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Your crops are ready", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(R.drawable.icon, notification.getSmallIcon().getResId());
        // The pending intent must have been built from an intent aimed at VillageActivity, so
        // tapping the notification opens the game.
        assertEquals(VillageActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

        // Clearing must remove what was shown, taking the count from 1 back to 0.
        PlatformUtils.clearNotifications();
        assertEquals(0, notifications.getAllNotifications().size());
    }

    @Test
    public void eachNotificationOpensTheGameWithItsOwnPayload() {
        Activity activity = Launcher.launch().get();
        // The two calls differ only in the two strings before the icon. If the notifications or
        // their pending intents collapsed into one, the set below would hold fewer than both
        // payloads.
        PlatformUtils.showNotification(activity, "Village", "Village", "one", "first", R.drawable.icon, VillageActivity.class);
        PlatformUtils.showNotification(activity, "Village", "Village", "two", "second", R.drawable.icon, VillageActivity.class);
        notifications = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE));
        // A set, so the order in which the manager lists the notifications doesn't matter.
        Set<String> payloads = new HashSet<>();
        for (Notification notification : notifications.getAllNotifications()) {
            payloads.add(shadowOf(notification.contentIntent).getSavedIntent().getStringExtra("payload"));
        }
        assertEquals(new HashSet<>(Arrays.asList("first", "second")), payloads);
    }

    @Test
    public void disabledNotificationsShowNothing() {
        Activity activity = Launcher.launch().get();
        // Set before scheduling. scheduleAndFire still asserts on the alarm, so the preference
        // must leave scheduling alone and only stop the notification from showing.
        PlatformUtils.setBooleanPreference("disable_notifications", true);
        scheduleAndFire(activity);
        assertEquals(0, notifications.getAllNotifications().size());
    }
}
