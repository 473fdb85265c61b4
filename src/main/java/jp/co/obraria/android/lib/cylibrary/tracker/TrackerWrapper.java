package jp.co.obraria.android.lib.cylibrary.tracker;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import com.weltenia.commons.tracker.WelteniaTrackerWrapper;
import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * WelteniaTrackerWrapper と Firebase Analytics の呼び出しWrapper.
 */
public class TrackerWrapper {
    /**
     * Set by init(). sendEvent, setUserId and sendTransaction pass it to FirebaseAnalytics, so
     * init() must run before them.
     */
    static Context mContext;

    public static void init(Context context) {
        WelteniaTrackerWrapper.init(context);
        mContext = context;
    }

    @SuppressLint("MissingPermission")
    public static void sendEvent(String category, String action, String label, long value) {
        WelteniaTrackerWrapper.sendEvent(category, action, label, value);
        Bundle b = new Bundle();
        // action becomes the Bundle key, label its value, and category the Firebase event name.
        // For ("menu", "tap", "help", 1), Firebase logs "menu" with {tap: "help"}. value goes only
        // to Weltenia.
        b.putString(action, label);
        FirebaseAnalytics.getInstance(mContext).logEvent(category, b);
    }

    public static void setView(String path) {
        WelteniaTrackerWrapper.setView(path);
    }

    public static void sendView() {
        WelteniaTrackerWrapper.sendView();
    }

    public static void sendView(String path) {
        WelteniaTrackerWrapper.sendView(path);
    }

    public static void autoActivityStart(Activity activity) {
        WelteniaTrackerWrapper.autoActivityStart(activity);
    }

    public static void autoActivityStop(Activity activity) {
        WelteniaTrackerWrapper.autoActivityStop(activity);
    }

    public static void setCampaign(Uri data) {
        WelteniaTrackerWrapper.setCampaign(data);
    }

    @SuppressLint("MissingPermission")
    public static void setUserId(String userId) {
        // The user id goes only to Firebase; Weltenia is not told.
        FirebaseAnalytics.getInstance(mContext).setUserId(userId);
    }

    public static void sendTransaction(
            String orderId,
            double price,
            String affiliation,
            double tax,
            double shipping,
            String sku,
            String itemName,
            long quantity,
            String category,
            String currencyCode) {
        WelteniaTrackerWrapper.sendTransaction(
                orderId,
                price,
                affiliation,
                tax,
                shipping,
                sku,
                itemName,
                quantity,
                category,
                currencyCode);
        // sku is sent only to Weltenia; it is not put in the Firebase bundle.
        Bundle b = new Bundle();
        b.putString(FirebaseAnalytics.Param.TRANSACTION_ID, orderId); // String型
        b.putDouble(FirebaseAnalytics.Param.PRICE, price);
        b.putString(FirebaseAnalytics.Param.AFFILIATION, affiliation); // String型
        b.putDouble(FirebaseAnalytics.Param.TAX, tax);
        b.putDouble(FirebaseAnalytics.Param.SHIPPING, shipping);
        b.putString(FirebaseAnalytics.Param.ITEM_NAME, itemName); // String型
        b.putLong(FirebaseAnalytics.Param.QUANTITY, quantity); // long型
        b.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, category); // String型
        b.putString(FirebaseAnalytics.Param.CURRENCY, currencyCode); // String型
        FirebaseAnalytics.getInstance(mContext).logEvent(FirebaseAnalytics.Event.ADD_PAYMENT_INFO, b);
    }

    /**
     * Reports only the Weltenia opt-out; Firebase logging in this class is not gated by it.
     */
    public static boolean isAppOptOut() {
        return WelteniaTrackerWrapper.isAppOptOut();
    }

    public static void setAppOptOut(boolean optOut) {
        WelteniaTrackerWrapper.setAppOptOut(optOut);
    }
}
