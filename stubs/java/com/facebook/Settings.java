/*
 * Stand-in for the Facebook SDK 3.x Settings (no jar that runs here). Only publishInstallAsync:
 * the SDK tells Facebook once per install that the app was installed, for ad attribution. Here
 * nothing is sent: the first call per application id is written to the Android log (tag
 * "FacebookSDK") and remembered in the prefs file "com.facebook.sdk.attributionTracking".
 */
package com.facebook;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

public final class Settings {
    private Settings() {
    }

    public static void publishInstallAsync(Context context, final String applicationId) {
        final SharedPreferences prefs = context.getApplicationContext()
                .getSharedPreferences("com.facebook.sdk.attributionTracking", Context.MODE_PRIVATE);
        new Thread(new Runnable() {
            public void run() {
                String key = applicationId + "ping";
                if (prefs.getLong(key, 0) == 0) {
                    prefs.edit().putLong(key, System.currentTimeMillis()).commit();
                    Log.i("FacebookSDK", "install published for " + applicationId);
                }
            }
        }).start();
    }
}
