/*
 * Stand-in for CyberAgent's CAMP conversion-tracking SDK (no jar to be had). Only the members
 * the older social library calls. Conversions are written to the Android log (tag "CAMP"),
 * nothing is sent; getAplIdQuery has no CAMP id to give, so it gives an empty query.
 */
package jp.co.cyberagent.camp.tracking;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public final class CampCvTracking {
    private CampCvTracking() {
    }

    public static void sendConversion(Context context, int cvId) {
        Log.i("CAMP", "conversion " + cvId + " of " + context.getPackageName());
    }

    public static void sendConversionWithOptions(Context context, int cvId, Map<String, String> options) {
        Log.i("CAMP", "conversion " + cvId + " of " + context.getPackageName() + " " + options);
    }

    public static String getAplIdQuery(Context context) {
        return "";
    }
}
