/*
 * Stand-in for Google Analytics for Android v2's EasyTracker (no served jar). Only the members
 * the older social library calls: one process-wide instance holding the context and the tracker;
 * activity starts and stops are written to the Android log (tag "GAV2"), nothing is sent.
 */
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public class EasyTracker {
    private static final EasyTracker INSTANCE = new EasyTracker();
    private static final Tracker TRACKER = new Tracker();

    private Context mContext;

    private EasyTracker() {
    }

    public static EasyTracker getInstance() {
        return INSTANCE;
    }

    public static Tracker getTracker() {
        return TRACKER;
    }

    public void setContext(Context context) {
        mContext = context.getApplicationContext();
    }

    public void activityStart(Activity activity) {
        Log.i(Tracker.TAG, "activity start: " + activity.getClass().getName());
    }

    public void activityStop(Activity activity) {
        Log.i(Tracker.TAG, "activity stop: " + activity.getClass().getName());
    }
}
