package jp.co.obraria.android.ls.round;

/**
 * The ls3-Users-for-android uses this class to configure options.
 */
public class Settings {

    // Return status code
    public static final int SUCCESS        = 0;    // Success
    /**
     * These codes reach LsidHandler.onEndGenerateIdentify, and only the last one set survives.
     */
    public static final int AD_ID_FETCH_FAILED = 100; // AD IDの取得に失敗
    public static final int DECRYPT_FAILED     = 101; // 保存されたDevice IDの復号に失敗
    public static final int ENCRYPT_FAILED     = 102; // デバイスIDの暗号化に失敗
    public static final int JSON_FAILED        = 103; // JSONの取り扱いに失敗
    public static final int TIME_OUT_FAILED    = 104; // ls3サーバーのレスポンスなし

    // Save Device Id
    public static final String KEY_LSID       = "lsid_key_20160907_firstcommit";
    /**
     * Storage key names. Renaming any of them orphans values already saved on devices.
     */
    public static final String KEY_ADID       = "advertisingid_key_20170411_firstcommit";
    public static final String KEY_ADID_FLAG  = "advertisingid_flag_key_20170411_firstcommit";
    public static final String DEVICE_ID_SAVE = "lsid_store_20160907_firstcommit";
    public static final String KEY_ANDROIDID   = "androidid_ket_20170321_firstcommit";
    public static final String KEY_LSID_V2     = "lsid_key_v2_20170321_firstcommit";

    // REST domain
    public static boolean DEBUG = false;
    /**
     * DEBUG selects the staging host and also makes Http send Basic auth. It is a mutable static,
     * so set it before generating an ID. API_URL, when set, replaces either host.
     */
    public static String API_URL = null;

    public static String getApiUrl() {
        if(API_URL != null) {
            return API_URL;
        } else if(DEBUG) {
            return "https://staging-api.example";
        } else {
            return "https://api.example";
        }
    }

    /**
     * This is sent as a Basic Authorization header only when DEBUG is set.
     */
    public static final String BASIC_AUTH_PASSWORD = "user:PASSWORD_PLACEHOLDER";


}
