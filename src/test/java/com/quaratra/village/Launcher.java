/*
 * launch builds the launch intent for the package, optionally with a data URI, and start loads the
 * component class of that intent and runs it through Robolectric's setup. This way tests exercise
 * the activity that the manifest declares.
 */
package com.quaratra.village;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Starts the app as Robolectric starts an activity: from the manifest's launcher entry. */
public final class Launcher {
    public static ActivityController<? extends Activity> launch() {
        return launch(null);
    }

    /** Launches with the given data URI in the launcher intent, as a deep link would. */
    public static ActivityController<? extends Activity> launch(String uri) {
        Application app = RuntimeEnvironment.getApplication();
        // getLaunchIntentForPackage returns null when there is no launcher entry, and the calls
        // that follow would then throw.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (uri != null) {
            intent.setData(android.net.Uri.parse(uri));
        }
        return start(intent);
    }

    /** Starts the activity that the intent names, through create, start and resume. */
    public static ActivityController<? extends Activity> start(Intent intent) {
        try {
            Class<? extends Activity> activityClass =
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            return Robolectric.buildActivity(activityClass, intent).setup();
        } catch (ClassNotFoundException e) {
            // A component class that cannot be loaded fails the test.
            throw new AssertionError(e);
        }
    }
}
