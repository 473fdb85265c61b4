/*
 * Stand-in for Google Analytics for Android v2's CampaignTrackingReceiver (no served jar): takes
 * the Play store's INSTALL_REFERRER broadcast and keeps its "referrer" for the analytics hits, in
 * the prefs file "gaInstallData" under "referrer". Nothing is sent.
 */
package com.google.analytics.tracking.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class CampaignTrackingReceiver extends BroadcastReceiver {
    static final String PREFS = "gaInstallData";

    @Override
    public void onReceive(Context context, Intent intent) {
        String referrer = intent.getStringExtra("referrer");
        if (!"com.android.vending.INSTALL_REFERRER".equals(intent.getAction()) || referrer == null) {
            return;
        }
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString("referrer", referrer).commit();
        Log.i(Tracker.TAG, "install campaign " + referrer);
    }
}
