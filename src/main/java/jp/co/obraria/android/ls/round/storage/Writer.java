package jp.co.obraria.android.ls.round.storage;

import android.content.Context;
import android.content.SharedPreferences;

import jp.co.obraria.android.ls.round.Device;
import jp.co.obraria.android.ls.round.Settings;
import jp.co.obraria.android.ls.round.id.LsIdentify;

/**
 * Saves what the ls server issued, and the device values it was issued for, in the
 * preferences named Settings.DEVICE_ID_SAVE.
 */
public class Writer {

    static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(Settings.DEVICE_ID_SAVE, Context.MODE_PRIVATE);
    }

    public static void writeLsIdentifyV2(Context context, LsIdentify lsIdentify) {
        getPreferences(context).edit().putString(Settings.KEY_LSID_V2, lsIdentify.toString()).commit();
    }

    /**
     * The android id is stored encrypted by the device's encoder; Reader hands it back as stored.
     */
    public static void WriteDeviceId(Context context, Device device) {
        try {
            String encrypted = device.getEncoder().encrypt(device.getAndroidid());
            getPreferences(context).edit().putString(Settings.KEY_ANDROIDID, encrypted).commit();
        } catch (Exception e) {
            device.setStatusCode(Settings.ENCRYPT_FAILED);
        }
    }

    /** The limit-ad-tracking flag is stored as 0 (off) or 1 (on). */
    public static void writeAdIdInfo(Context context, String adId, boolean isLimitAdTracking) {
        getPreferences(context).edit()
                .putString(Settings.KEY_ADID, adId)
                .putInt(Settings.KEY_ADID_FLAG, isLimitAdTracking ? 1 : 0)
                .commit();
    }
}
