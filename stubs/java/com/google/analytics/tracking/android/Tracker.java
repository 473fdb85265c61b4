/*
 * Stand-in for Google Analytics for Android v2's Tracker (no served jar). Only the members the
 * older social library calls. Each hit is written to the Android log (tag "GAV2"); nothing is
 * sent. The campaign and referrer set are kept for the following hits, as the SDK does.
 */
package com.google.analytics.tracking.android;

import android.util.Log;

public class Tracker {
    static final String TAG = "GAV2";

    private String mCampaign;
    private String mReferrer;

    Tracker() {
    }

    public void sendEvent(String category, String action, String label, Long value) {
        hit("event " + category + " / " + action + " / " + label + " / " + value);
    }

    public void sendView(String appScreen) {
        hit("view " + appScreen);
    }

    public void sendTransaction(Transaction transaction) {
        hit("transaction " + transaction);
    }

    public void setCampaign(String campaign) {
        mCampaign = campaign;
    }

    public void setReferrer(String referrer) {
        mReferrer = referrer;
    }

    private void hit(String what) {
        Log.i(TAG, what + (mCampaign != null ? " campaign=" + mCampaign : "")
                + (mReferrer != null ? " referrer=" + mReferrer : ""));
    }
}
