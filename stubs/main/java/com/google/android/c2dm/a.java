/*
 * Stand-in for Google's C2DM client, which cannot be had here. c asks the push service for a
 * registration, as the client does, by handing the registration intent to the context; no push
 * service answers here.
 */
package com.google.android.c2dm;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

public class a {
    public static void c(Context context, String sender) {
        Intent registration = new Intent("com.google.android.c2dm.intent.REGISTER");
        registration.setPackage("com.google.android.gsf");
        registration.putExtra("app", PendingIntent.getBroadcast(context, 0, new Intent(), 0));
        registration.putExtra("sender", sender);
        context.startService(registration);
    }
}
