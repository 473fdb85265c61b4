package jp.co.obraria.android.ls.round.storage;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

import jp.co.obraria.android.ls.round.Settings;
import jp.co.obraria.android.ls.round.id.AdvertisingIdentify;
import jp.co.obraria.android.ls.round.id.Encoder;
import jp.co.obraria.android.ls.round.id.LsIdentify;

/**
 * Reads back what Writer saved. A value never saved reads as empty.
 */
public class Reader {

    private static SharedPreferences getPreferences(Context context) {
        return Writer.getPreferences(context);
    }

    /** The first-version id, stored encrypted; empty when absent or undecryptable. */
    public static LsIdentify getLsIdentify(Context context, Encoder encoder) {
        String stored = getPreferences(context).getString(Settings.KEY_LSID, null);
        if (stored == null) {
            return new LsIdentify(LsIdentify.NOT_FOUND);
        }
        try {
            return new LsIdentify(encoder.decrypt(stored));
        } catch (Exception e) {
            return new LsIdentify(LsIdentify.NOT_FOUND);
        }
    }

    public static LsIdentify getLsIdentifyV2(Context context) {
        return new LsIdentify(getPreferences(context).getString(Settings.KEY_LSID_V2, LsIdentify.NOT_FOUND));
    }

    /** The android id as stored, encrypted by the encoder that WriteDeviceId used. */
    public static String getAndroidid(Context context) {
        return getPreferences(context).getString(Settings.KEY_ANDROIDID, "");
    }

    public static String getAdvertisingIdentify(Context context) {
        return getPreferences(context).getString(Settings.KEY_ADID, "");
    }

    public static boolean getLimitAdTracking(Context context) {
        return getPreferences(context).getInt(Settings.KEY_ADID_FLAG, 0) == 1;
    }

    /** The stored ad id and its flag, under the header names the server reads. */
    public static JSONObject getAdIdInfo(Context context) throws JSONException {
        JSONObject info = new JSONObject();
        info.put(AdvertisingIdentify.HTTP_HEADER_KEY_ADID, getAdvertisingIdentify(context));
        info.put(AdvertisingIdentify.HTTP_HEADER_KEY_ADID_FLAG, getLimitAdTracking(context));
        return info;
    }
}
