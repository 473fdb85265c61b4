/*
 * Shared constants and a few mutable settings for the tracking client: request hosts and endpoint
 * URLs, request parameter names, purchase and custom tracking keys, and shared-preference names.
 * The endpoint URLs are derived from REQUEST_FQDN once at class initialization and again whenever
 * setRequestFqdn runs, so the host must be changed through that method for the URLs to follow.
 * USER_AGENT is a plain static held here for other code to set and read.
 */
package com.weltenia.track;

public class Consts {
    /**
     * A compile-time constant, so code guarded by it is fixed when compiled rather than at run
     * time.
     */
    public static final boolean DEBUGGABLE = false;

    public static final String TAG = "WelteniaTrack";
    public static final String SHARED_PREF_NAME = "weltenia_trac_info";
    public static final String SHARED_PREF_KEY_FIRST_RUN = "first_run";

    /**
     * Null until setUserAgent is called; getUserAgent returns it as is.
     */
    public static String USER_AGENT;

    public static String getUserAgent() {
        return USER_AGENT;
    }
    public static void setUserAgent(String userAgent) {
        USER_AGENT = userAgent;
    }

    public static final String T_PROD_PK = "ahceiP5egh.der";
    public static final String T_DEV_PK = "ahceiP5egh_dev.der";
    /**
     * Bound to the production name at compile time; T_DEV_PK is not selected anywhere in this
     * class.
     */
    public static final String T_PK = T_PROD_PK;
    public static final String O_JA = "j32}i6jW3#<Y.Nj3";
    public static final String O_NIN = "qYYSj6?}3IYY1YVjjuj3lYYFjjpjj).s";

    public static final String S_PK = "KkHpaHXowW.der";
    public static final String REQUEST_FQDN_REL = "https://app.track.example/";
    public static final String REQUEST_FQDN_DEV = "https://test.app.track.example/";
    /**
     * Switches every REQUEST_URL_* between the release and test hosts. setRequestFqdn changes it
     * at run time (for example to a stand-in server) and rebuilds the REQUEST_URL_* values.
     */
    public static String REQUEST_FQDN = REQUEST_FQDN_REL;
    /**
     * Computed once from REQUEST_FQDN when the class loads; assigning REQUEST_FQDN directly
     * afterwards leaves these four on the old host.
     */
    public static String REQUEST_URL_INIT_DATA                       = REQUEST_FQDN + "init";
    public static String REQUEST_URL_INIT_ID_DATA                    = REQUEST_FQDN + "id";
    public static String REQUEST_URL_TRACK                           = REQUEST_FQDN + "track";
    public static String REQUEST_URL_SCHEME_DATA                     = REQUEST_FQDN + "scheme";

    /**
     * Replaces the host and rebuilds all four endpoint URLs by plain concatenation, so fqdn needs
     * its trailing slash: with a host ending in /, REQUEST_URL_TRACK becomes that host followed by
     * track.
     */
    public static void setRequestFqdn(String fqdn) {
        REQUEST_FQDN = fqdn;
        REQUEST_URL_INIT_DATA = REQUEST_FQDN + "init";
        REQUEST_URL_INIT_ID_DATA = REQUEST_FQDN + "id";
        REQUEST_URL_TRACK = REQUEST_FQDN + "track";
        REQUEST_URL_SCHEME_DATA = REQUEST_FQDN + "scheme";
    }

    public static final String REQUEST_PARAM_AUUID                   = "auuid";
    public static final String REQUEST_PARAM_DUUID                   = "duuid";
    public static final String REQUEST_PARAM_UUID                    = "uuid";
    public static final String REQUEST_PARAM_GENERAL                 = "q";
    public static final String REQUEST_PARAM_APPVERSION              = "appversion";
    public static final String REQUEST_PARAM_MODEL                   = "devicename";
    public static final String REQUEST_PARAM_OS                      = "os";
    public static final String REQUEST_PARAM_OS_VER                  = "osversion";
    public static final String REQUEST_PARAM_TIMEZONE                = "timezone";
    public static final String REQUEST_PARAM_JA                      = "ja";
    public static final String REQUEST_PARAM_PID                     = "pid";
    public static final String REQUEST_PARAM_NIN                     = "nin";
    public static final String REQUEST_PARAM_LANGUAGE                = "language";
    public static final String REQUEST_PARAM_REFFERER                = "referrer";
    public static final String REQUEST_PARAM_BUILDVERSION            = "buildversion";
    /**
     * A value, not a key: the content of the os parameter for this platform.
     */
    public static final String REQUEST_PARAM_OS_ANDROID              = "Android";
    public static final String REQUEST_PARAM_CUSTOM                  = "custom";
    public static final String REQUEST_PARAM_KEY_VALUE               = "value";
    public static final String REQUEST_PARAM_KEY_TIME                = "time";
    public static final String REQUEST_PARAM_VALUES                  = "values";
    /**
     * Has the same value as REQUEST_PARAM_UUID, so putting both into one map keeps only the later
     * value; REQUEST_PARAM_CUSTOM and REQUEST_PARAM_TYPE_CUSTOM share custom in the same way.
     */
    public static final String REQUEST_PARAM_CATEGORY                = "uuid";
    public static final String REQUEST_PARAM_SCHEME_APIVERSION       = "v";

    // Facebook Token
    public static final String REQUEST_TOKI_FQDN_PRATFORM_FB_V1      = "fb_token/v1/";
    public static final String REQUEST_TOKI_FQDN_DEV                 = "dev/";
    public static final String REQUEST_TOKI_FQDN_REL                 = "prod/";

    /**
     * Final and assembled at compile time from the REL segment and the v1 platform path;
     * setRequestFqdn does not change it, and REQUEST_TOKI_FQDN_DEV is not part of it.
     */
    public static final String REQUEST_TOKI_FQDN                     = "https://token-api.track.example/" + REQUEST_TOKI_FQDN_REL + REQUEST_TOKI_FQDN_PRATFORM_FB_V1;

    public static final String REQUEST_TOKI_PARAM_OS                 = "os";
    public static final String REQUEST_TOKI_PARAM_CALLBACK_URL       = "callback_url";
    public static final String REQUEST_TOKI_PARAM_PRATFORM           = "platform";
    public static final String REQUEST_TOKI_PARAM_ACCESS_TOKEN       = "access_token";

    // purchase
    public static final String REQUEST_PARAM_PURCHASE                = "purchase";
    public static final String REQUEST_PARAM_PURCHASE_STATE          = "purchaseState";
    public static final String REQUEST_PARAM_PURCHASE_TIME           = "purchaseTime";
    public static final String REQUEST_PARAM_PRODUCTID               = "productId";
    public static final String REQUEST_PARAM_ORDERID                 = "orderId";
    public static final String REQUEST_PARAM_PRODUCT_TYPE            = "producttype";
    public static final String REQUEST_PARAM_PRICE                   = "price";
    /**
     * Key for the price in micro units, which ProductBuilder.addPriceAmountMicros fills with a
     * caller-supplied string.
     */
    public static final String REQUEST_PARAM_PRICE_AMOUNT_MICROS     = "price_amount_micros";
    public static final String REQUEST_PARAM_PRICE_CURRENCY_CODE     = "price_currency_code";
    public static final String REQUEST_PARAM_PURCHASE_TAX            = "tax";
    /**
     * Key for the test flag that ProductBuilder always sets, as the string true or false.
     */
    public static final String REQUEST_PARAM_PURCHASE_TEST           = "test";

    public static final String REQUEST_PARAM_TID                     = "tid";

    /**
     * A value for the type parameter rather than a key, like the REQUEST_PARAM_TYPE_* constants
     * below it.
     */
    public static final String REQUEST_PARAM_TYPE_PURCHASE           = "In-app Billing";
    public static final String REQUEST_PARAM_TYPE                    = "type";
    public static final String REQUEST_PARAM_TYPE_ID                 = "id";
    public static final String REQUEST_PARAM_TYPE_BANNER             = "banner";
    public static final String REQUEST_PARAM_TYPE_MULTI              = "multi";
    public static final String REQUEST_PARAM_TYPE_LIST               = "list";
    public static final String REQUEST_PARAM_TYPE_CUSTOM             = "custom";

    public static final String REQUEST_PARAM_START_SESSION_ID        = "startsession";
    public static final String REQUEST_PARAM_END_SESSION_ID          = "endsession";
    public static final String REQUEST_PARAM_END_SESSION_TIME        = "endtime";


    // CustomTrack
    public static final String WelteniaTrackingCustom1 = "custom01";
    /**
     * These ten values, custom01 through custom10, are the keys under which
     * CustomTrackBuilder.setCustom1Value to setCustom10Value store.
     */
    public static final String WelteniaTrackingCustom2 = "custom02";
    public static final String WelteniaTrackingCustom3 = "custom03";
    public static final String WelteniaTrackingCustom4 = "custom04";
    public static final String WelteniaTrackingCustom5 = "custom05";
    public static final String WelteniaTrackingCustom6 = "custom06";
    public static final String WelteniaTrackingCustom7 = "custom07";
    public static final String WelteniaTrackingCustom8 = "custom08";
    public static final String WelteniaTrackingCustom9 = "custom09";
    public static final String WelteniaTrackingCustom10 = "custom10";

    /**
     * NA is declared first, so its ordinal is 0 and VERSION1 to VERSION5 take ordinals 1 to 5.
     */
    public enum SCALP_POST_VERSION {
                NA,
        VERSION1,
        VERSION2,
        VERSION3,
        VERSION4,
        VERSION5
        }
}
