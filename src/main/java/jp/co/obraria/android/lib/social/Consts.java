/*
 * Holds the social library's process-wide settings as static fields. As an Application subclass,
 * it turns those settings into absolute URLs and global-menu models when the process starts. The
 * host app sets the domain, path suffixes, debug mode and sound options through the static setters
 * before onCreate runs. onCreate then picks the http and https prefixes, joins prefix, domain and
 * suffix into each link field, preloads two sound effects, and builds one menu model per
 * GLOBALMENU_NUMBER constant. Later setter calls change only the stored suffixes, except
 * setGlobalMenuLinkAndPlaySound, which rewrites the menu models directly.
 */
package jp.co.obraria.android.lib.social;

import android.app.Application;
import android.graphics.BitmapFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import jp.co.obraria.android.lib.cylibrary.log.DLog;
import jp.co.obraria.android.lib.cylibrary.notification.NotificationUtilities;
import jp.co.obraria.android.lib.social.globalmenu.GlobalMenuModel;
import jp.co.obraria.android.lib.social.sound.ClientSeManager;
import jp.co.obraria.android.lib.social.sound.SoundUtility;

/**
 * ソーシャルライブラリの設定を行う他、
 * ライブラリの機能の有効化/無効化のためのフラグを持つクラス。<br>
 * <br>
 * このクラスはApplicationのサブクラスなので、
 * アプリ起動時にアプリの情報を初期化する事ができます。<br>
 * 利用する場合には、AndroidManifest.xmlのapplication要素にandroid:nameを宣言してください。<br>
 */
public class Consts extends Application {
    /** Prefix to differentiate the use of logcat getting log */
    public static String TAG = "SocialLib";
    /** Prefix to differentiate the use of InAppBilling log */
    public static String TAG_IAB = "iab";

    // Const Values
    private static boolean DEBUG;
    /**
     * Defaults to false. It is only stored and returned here and takes no part in building URLs.
     */
    private static boolean USE_BILLING_V2;
    /**
     * Read only when onCreate builds URL_PREFIX, and only in debug mode for packages other than
     * the two special-cased ones. Changing it after onCreate does not alter any composed link.
     */
    private static boolean USE_ORIGINAL_DOMAIN = false;

    // URL
    private static String URL_PREFIX = "http://" + ((isDebugable()) ? ((isUseOriginalDamain()) ? "t." : "t-") : "");
    /**
     * Domain placed between the prefix and every http path suffix. It must be assigned before
     * onCreate. If it is still null there, onCreate logs an error and carries on, and Java string
     * concatenation writes the text "null" into each link.
     */
    public static String URL_FQDN = null;
    /**
     * GLリクエストを行わない(GLの購入履歴に残さない場合はtrue
     */
    public static boolean WITHOUT_USING_GL_PURCHASE = false;

    // Main URL
    private static String SUFFIX_INIT_LINK = "/sp/index.php";

    // Main Global menu URL
    private static String SUFFIX_GLOBALMENU_00_LINK = "/sp/index.php";
    private static String SUFFIX_GLOBALMENU_01_LINK = "/sp/mypage/mypageTop.php";
    private static String SUFFIX_GLOBALMENU_02_LINK = "/sp/shop/avatarShop.php";
    private static String SUFFIX_GLOBALMENU_03_LINK = "/sp/shop/itemShop.php";
    private static String SUFFIX_GLOBALMENU_04_LINK = "/sp/other/helpFaq.php";
    /**
     * Empty by default. If it starts with "javascript:", onCreate uses it without a prefix, as it
     * does for menus 01, 02 and 04. No menu model receives this link, because GLOBALMENU_NUMBER
     * stops at GLOBALMENU_04.
     */
    private static String SUFFIX_GLOBALMENU_05_LINK = "";

    // Billing/Log URL
    private static String SUFFIX_BILLING_API = "/sp/shop/pointBuyEndApi.php";
    private static String SUFFIX_CANCEL_API = "/sp/shop/pointBuyCancelApi.php";
    private static String SUFFIX_LOG_API = "/sp/applog_output.php";
    /**
     * Empty until onCreate sets it to prefix plus domain plus a trailing slash.
     */
    static String PUSH_LINK = "";

    // Recovery/Facebook URL
    private static String SUFFIX_RECOVERY_LINK = "";
    private static String SUFFIX_FACEBOOK_LINK = "";
    /**
     * Empty until onCreate builds it from URL_PREFIX and a fixed host path; it never uses
     * URL_FQDN.
     */
    public static String RES_CHECK_LATEST_VERSION_URL="";

    // API URL
    private static String API_URL_PREFIX = "https://"
            + ((isDebugable()) ? "t-" : "");
    /**
     * Domain used only for the https API links; the http links use URL_FQDN.
     */
    public static String API_URL_FQDN = "";

    /**
     * These suffixes have no leading slash, and the concatenation adds none. Any separator must
     * therefore come at the end of API_URL_FQDN.
     */
    private static String SUFFIX_GET_API = "api/get/data";
    private static String SUFFIX_SET_API = "api/set/data";
    private static String SUFFIX_CHECK_API = "api/check/data";
    private static String SUFFIX_SHOW_API = "api/show/view";

    public static final String BILLING_PLATFORM_MYCARD = "MyCard";

    // Other Resource
    private static String PARAM_ENCRYPT_KEY = "";

    public static String INIT_LINK = URL_PREFIX + URL_FQDN + getInitLink();
    static String GLOBALMENU_00_LINK = URL_PREFIX + URL_FQDN
            + getGlobalMenu00Link();
    static String GLOBALMENU_01_LINK = URL_PREFIX + URL_FQDN
            + getGlobalMenu01Link();
    static String GLOBALMENU_02_LINK = URL_PREFIX + URL_FQDN
            + getGlobalMenu02Link();
    static String GLOBALMENU_03_LINK = URL_PREFIX + URL_FQDN
            + getGlobalMenu03Link();
    static String GLOBALMENU_04_LINK = URL_PREFIX + URL_FQDN
            + getGlobalMenu04Link();
    static String GLOBALMENU_05_LINK = URL_PREFIX + URL_FQDN
            + getGlobalMenu05Link();
    static String BILLING_API = URL_PREFIX + URL_FQDN + getBillingApi();
    static String LOG_API = URL_PREFIX + URL_FQDN + getLogApi();
    static String CANCEL_API = URL_PREFIX + URL_FQDN + getCancelApi();

    static String RECOVERY_LINK = URL_PREFIX + URL_FQDN + getRecoveryLink();
    static String FACEBOOK_LINK = URL_PREFIX + URL_FQDN + getFacebookLink();

    static String API_GET_URL = API_URL_PREFIX + API_URL_FQDN + getGetApiUrl();
    public static String API_SET_URL = API_URL_PREFIX + API_URL_FQDN
            + getSetApiUrl();
    static String API_CHECK_URL = API_URL_PREFIX + API_URL_FQDN
            + getCheckApiUrl();
    static String API_SHOW_URL = API_URL_PREFIX + API_URL_FQDN
            + getShowApiUrl();
    /**
     * At class load this is " -cyapp-" because DEBUG is still false. setDebugMode keeps it in step
     * with the flag afterwards.
     */
    static String UA_SUFFIX = (isDebugable()) ? " -cydebug-" : " -cyapp-";

    /**
     * Null until something assigns it; nothing in this class fills it.
     */
    public static HashMap<String, Integer> itemIdPrice = null;

    public static String base64EncodedPublicKey = null;

    static String GA_NORMAL_URL_LABEL = "";
    static String GA_NORMAL_URL_ACTION = "ゲームを続ける";

    // video skip
    private static boolean IS_MOVIE_SKIP = false;

    /**
     * Fixed value with no setter; exposed only through getContentCode.
     */
    private static String contentCode = "oqs";

    private static String SECRET_KEY ="";

    /**
     * Application class will run it at the first time.
     * start to init some value.
     */
    @Override
    public void onCreate() {
        // Sound setup runs first, so the pool is ready before any activity of the process is
        // created.
        SoundUtility.getInstance();
        SoundUtility.initialize(getApplicationContext());
        // Preloads only the game-start and menu sound files named at this moment.
        // setGameStartSoundFileName and setMenuSoundFileName must therefore be called before
        // onCreate; names set later are not loaded here.
        ClientSeManager.getInstance().initSoundPoolForAssets(new String[]{getGameStartSoundFileName(), getMenuSoundFileName()});

        // Only logs; there is no early return, so every link below is still built with the current
        // value.
        if (URL_FQDN == null) {
            DLog.e("SocialLibraryError", "Consts.URL_FQDN is null");
        }

        //　アプリ毎にURL_PREFIXが異なる場合の処理
        if (this.getClass().getPackage().getName().equals("jp.co.obraria.appli.android.ooku") ||
                this.getClass().getPackage().getName().equals("jp.co.obraria.appli.android.trs")) {
            URL_PREFIX = "http://" + ((isDebugable()) ? "t.n." : "");
        } else {
            // Other packages in debug mode get "t-" when the original-domain flag is set and "t."
            // otherwise. isDebugable is read now, so setDebugMode must run before onCreate.
            URL_PREFIX = "http://" + ((isDebugable()) ? ((isUseOriginalDamain()) ? "t-" : "t." ) : "");
        }

        // Uses URL_PREFIX with a fixed host path instead of URL_FQDN, so only the debug prefix
        // varies between builds.
        RES_CHECK_LATEST_VERSION_URL = URL_PREFIX + "oqs.gl.vendor.example/contents/resourceapi/get_version";
        // Each link is rebuilt from the current prefix, domain and suffix, replacing the
        // class-load value. Suffix setters called after this point leave these fields unchanged.
        INIT_LINK = URL_PREFIX + URL_FQDN + getInitLink();
        GLOBALMENU_00_LINK = URL_PREFIX + URL_FQDN
                + getGlobalMenu00Link();
        // A suffix beginning with "javascript:" is stored as is, because putting the http prefix
        // in front would break the scheme. Menus 01, 02, 04 and 05 get this check; menus 00 and 03
        // are always prefixed.
        if(getGlobalMenu01Link().startsWith("javascript:")) {
            GLOBALMENU_01_LINK = getGlobalMenu01Link();
        } else {
            GLOBALMENU_01_LINK = URL_PREFIX + URL_FQDN
                    + getGlobalMenu01Link();
        }
        if(getGlobalMenu02Link().startsWith("javascript:")) {
            GLOBALMENU_02_LINK = getGlobalMenu02Link();
        } else {
            GLOBALMENU_02_LINK = URL_PREFIX + URL_FQDN
                    + getGlobalMenu02Link();
        }
        GLOBALMENU_03_LINK = URL_PREFIX + URL_FQDN
                + getGlobalMenu03Link();
        if(getGlobalMenu04Link().startsWith("javascript:")) {
            GLOBALMENU_04_LINK = getGlobalMenu04Link();
        } else {
            GLOBALMENU_04_LINK = URL_PREFIX + URL_FQDN
                    + getGlobalMenu04Link();
        }
        if(getGlobalMenu05Link().startsWith("javascript:")) {
            GLOBALMENU_05_LINK = getGlobalMenu05Link();
        } else {
            GLOBALMENU_05_LINK = URL_PREFIX + URL_FQDN
                    + getGlobalMenu05Link();
        }
        BILLING_API = URL_PREFIX + URL_FQDN + getBillingApi();
        LOG_API = URL_PREFIX + URL_FQDN + getLogApi();
        CANCEL_API = URL_PREFIX + URL_FQDN + getCancelApi();
        // Unlike the other links, this one has no suffix getter; it is always prefix plus domain
        // plus "/".
        PUSH_LINK = URL_PREFIX + URL_FQDN + "/";

        RECOVERY_LINK = URL_PREFIX + URL_FQDN + getRecoveryLink();
        FACEBOOK_LINK = URL_PREFIX + URL_FQDN + getFacebookLink();

        // Recomputed with the now-current debug flag. Unlike the http prefix, it has no package or
        // original-domain branch.
        API_URL_PREFIX = "https://" + ((isDebugable()) ? "t-" : "");

        API_GET_URL = API_URL_PREFIX + API_URL_FQDN + getGetApiUrl();
        API_SET_URL = API_URL_PREFIX + API_URL_FQDN + getSetApiUrl();
        API_CHECK_URL = API_URL_PREFIX + API_URL_FQDN + getCheckApiUrl();
        API_SHOW_URL = API_URL_PREFIX + API_URL_FQDN + getShowApiUrl();

        // values() returns constants in declaration order. Index i of the model array,
        // RESOURCE_ID_ARRAY and RESOURCE_IMAGE_ARRAY therefore all belong to the i-th constant.
        // Both arrays must have at least as many entries as the enum (five now), or the lookups
        // throw ArrayIndexOutOfBoundsException.
        final GLOBALMENU_NUMBER[] GLOBALMENU_ARRAY = GLOBALMENU_NUMBER.values();
        mGLOBALMenuModelArray = new GlobalMenuModel[getGlobalmenuButtonNum()];
        // Declared outside the loop, so a constant reaching the default branch would reuse the
        // previous iteration's label and link. Every current constant has its own case.
        String linkLabel = null;
        String link = null;
        for(int i=0; i < getGlobalmenuButtonNum(); i++) {
            mGLOBALMenuModelArray[i] = new GlobalMenuModel();
            switch (GLOBALMENU_ARRAY[i]) {
                case GLOBALMENU_00:
                    linkLabel = GA_GLOBALMENU_00_LINK_LABEL;
                    link = GLOBALMENU_00_LINK;
                    break;
                case GLOBALMENU_01:
                    linkLabel = GA_GLOBALMENU_01_LINK_LABEL;
                    link = GLOBALMENU_01_LINK;
                    break;
                case GLOBALMENU_02:
                    linkLabel = GA_GLOBALMENU_02_LINK_LABEL;
                    link = GLOBALMENU_02_LINK;
                    break;
                case GLOBALMENU_03:
                    linkLabel = GA_GLOBALMENU_03_LINK_LABEL;
                    link = GLOBALMENU_03_LINK;
                    break;
                case GLOBALMENU_04:
                    linkLabel = GA_GLOBALMENU_04_LINK_LABEL;
                    link = GLOBALMENU_04_LINK;
                    break;
                default:
                    break;
            }
            // The enum id stored here is what setGlobalMenuLinkAndPlaySound matches on later.
            mGLOBALMenuModelArray[i].setManagementId(GLOBALMENU_ARRAY[i]);
            mGLOBALMenuModelArray[i].setResourceId(RESOURCE_ID_ARRAY[i]);
            mGLOBALMenuModelArray[i].setImageId(RESOURCE_IMAGE_ARRAY[i]);
            mGLOBALMenuModelArray[i].setGlobalMenuLinkLabel(linkLabel);
            mGLOBALMenuModelArray[i].setGlobalMenuLink(link);
        }
        // Runs after the menu models exist; super.onCreate is called last.
        NotificationUtilities.takeOverSettingsFromGcmToFcm(this);
        super.onCreate();
    }

    @Override
    public void onTerminate() {
        // Android calls onTerminate only in emulated process environments, so on devices this
        // release may never run.
        ClientSeManager.getInstance().releaseSoundPool();
        super.onTerminate();
    }

    /**
     * It returns a boolean value whether or not the program is in debug mode.
     *
     * @return Return the debug mode.
     */
    public static boolean isDebugable() {
        return DEBUG;
    }

    /**
     * Set the debug mode. It is also applied to DLog and to the user agent's suffix.
     *
     * @param setMode true to start debug. false to stop debugging.
     */
    public static void setDebugMode(boolean setMode) {
        // Updates the logger, then the flag, then UA_SUFFIX from the new flag. The composed URLs
        // are not recomputed; they pick up the mode only when onCreate runs.
        DLog.setDebuggable(setMode);
        DEBUG = setMode;
        UA_SUFFIX = (isDebugable()) ? " -cydebug-" : " -cyapp-";
    }

    /**
     * It returns a boolean value whether or not to use Billing version.2.
     *
     * false : Billing version.2 not Use
     * true  : Billing version.2 Use
     * @return whether Billing version.2 is used
     */
    public static boolean isUseBillingV2() {
        return USE_BILLING_V2;
    }

    /**
     * It set a boolean value whether or not to use Billing version.2.
     *
     * false : Billing version.2 not Use this program
     * true  : Billing version.2 Use this program
     * @param setMode　setting value
     */
    public static void setUseBillingV2(boolean setMode) {
        USE_BILLING_V2 = setMode;
    }

    /**
     * It returns a boolean value whether or not to use DOMAIN.
     *
     * false : DOMAIN not Use
     * true  : DOMAIN Use
     * @return whether the original domain is used
     */
    public static boolean isUseOriginalDamain() {
        return USE_ORIGINAL_DOMAIN;
    }

    /**
     * It set a boolean value whether or not to use DOMAIN.
     *
     * false : DOMAIN not Use this program
     * true  : DOMAIN Use this program
     * @param setMode　setting value
     */
    public static void setUseOriginalDomain(boolean setMode) {
        // Takes effect only through the URL_PREFIX that onCreate computes, so it must be set
        // before onCreate.
        USE_ORIGINAL_DOMAIN = setMode;
    }

    public static void setWebViewCacheOn() {
        // One-way switch: no method here turns the flag off again, although the field is
        // package-visible.
        DOSE_USE_WEBVIEW_CACHE = true;
    }

    /**
     * Defaults to false; only stored and returned by the pair of methods below.
     */
    private static boolean WEBVIEW_OVERLAP_GLOBALMENU = false;

    public static boolean isWebViewOverlapGlobalMenu() {
        return WEBVIEW_OVERLAP_GLOBALMENU;
    }

    public static void setWebViewOverlapGlobalMenu(boolean setValue) {
        WEBVIEW_OVERLAP_GLOBALMENU = setValue;
    }

    /**
     * Getters return the raw suffix. The absolute links are the separate fields assembled in
     * onCreate.
     */
    public static String getInitLink() {
        return SUFFIX_INIT_LINK;
    }

    /**
     * Suffix setters only store the value. Call them before onCreate, or the composed link keeps
     * the old suffix.
     */
    public static void setInitLink(String initLink) {
        SUFFIX_INIT_LINK = initLink;
    }

    public static String getGlobalMenu00Link() {
        return SUFFIX_GLOBALMENU_00_LINK;
    }

    public static void setGlobalMenu00Link(String globalMenu00Link) {
        SUFFIX_GLOBALMENU_00_LINK = globalMenu00Link;
    }

    public static String getGlobalMenu01Link() {
        return SUFFIX_GLOBALMENU_01_LINK;
    }

    public static void setGlobalMenu01Link(String globalMenu01Link) {
        SUFFIX_GLOBALMENU_01_LINK = globalMenu01Link;
    }

    public static String getGlobalMenu02Link() {
        return SUFFIX_GLOBALMENU_02_LINK;
    }

    public static void setGlobalMenu02Link(String globalMenu02Link) {
        SUFFIX_GLOBALMENU_02_LINK = globalMenu02Link;
    }

    public static String getGlobalMenu03Link() {
        return SUFFIX_GLOBALMENU_03_LINK;
    }

    public static void setGlobalMenu03Link(String globalMenu03Link) {
        SUFFIX_GLOBALMENU_03_LINK = globalMenu03Link;
    }

    public static String getGlobalMenu04Link() {
        return SUFFIX_GLOBALMENU_04_LINK;
    }

    public static void setGlobalMenu04Link(String globalMenu04Link) {
        SUFFIX_GLOBALMENU_04_LINK = globalMenu04Link;
    }

    public static String getGlobalMenu05Link() {
        return SUFFIX_GLOBALMENU_05_LINK;
    }

    public static void setGlobalMenu05Link(String globalMenu05Link) {
        SUFFIX_GLOBALMENU_05_LINK = globalMenu05Link;
    }

    /**
     * Equal to the enum size, currently 5. onCreate uses it both as the model array length and as
     * the loop bound.
     */
    public static int getGlobalmenuButtonNum() {
        return GLOBALMENU_NUMBER.values().length;
    }

    public static String getBillingApi() {
        return SUFFIX_BILLING_API;
    }

    public static String getCancelApi() {
        return SUFFIX_CANCEL_API;
    }

    /**
     * Stored only; BILLING_API reflects it after the next onCreate.
     */
    public static void setBillingApi(String billingApi) {
        SUFFIX_BILLING_API = billingApi;
    }

    public static void setCancelApi(String cancelApi) {
        SUFFIX_CANCEL_API = cancelApi;
    }

    public static String getLogApi() {
        return SUFFIX_LOG_API;
    }

    public static void setLogApi(String log2Api) {
        SUFFIX_LOG_API = log2Api;
    }

    public static void setRecoveryLink(String recoveryLink) {
        SUFFIX_RECOVERY_LINK = recoveryLink;
    }

    public static String getRecoveryLink() {
        return SUFFIX_RECOVERY_LINK;
    }
    public static void setFacebookLink(String facebookLink) {
        SUFFIX_FACEBOOK_LINK = facebookLink;
    }

    public static String getFacebookLink() {
        return SUFFIX_FACEBOOK_LINK;
    }

    /**
     * Declaration order fixes each menu's index into the resource arrays and the model array.
     * There is no GLOBALMENU_05 constant, so the fifth link suffix never becomes a model.
     */
    public enum GLOBALMENU_NUMBER {
        GLOBALMENU_00,
        GLOBALMENU_01,
        GLOBALMENU_02,
        GLOBALMENU_03,
        GLOBALMENU_04
    };

    // set Global menu resource id
    public static int[] RESOURCE_ID_ARRAY = {
            R.id.lib_social_00,
            R.id.lib_social_01,
            R.id.lib_social_02,
            R.id.lib_social_03,
            R.id.lib_social_04
    };

    /**
     * Parallel to RESOURCE_ID_ARRAY and the enum by index. setGlobalMenuLImageSize decodes these
     * drawables through the ids copied into the models.
     */
    public static int[] RESOURCE_IMAGE_ARRAY = {
            R.drawable.lib_social_btn_00_on,
            R.drawable.lib_social_btn_01_on,
            R.drawable.lib_social_btn_02_on,
            R.drawable.lib_social_btn_03_on,
            R.drawable.lib_social_btn_04_on
    };

    /**
     * Stored by reference, not copied. The getter returns the same map, or null until
     * setExtraHeaders is called.
     */
    private static Map<String, String> EXTRA_HEADERS = null;
    private static String APP_VERSION_INFO = "";
    private static String APP_VERSION_NAME = "";
    private static String APP_VERSION_CODE = "";

    /**
     * Defaults to false; only stored and returned here.
     */
    private static boolean USE_RELOAD_HTML = false;
    /** check whether video is playing or not **/
    private static boolean IS_PLAYING_VIDEO = false;

    /**
     * setter of video status
     * @param isPlaying
     */
    public static void setPlayingVideo(boolean isPlaying) {
        IS_PLAYING_VIDEO = isPlaying;
    }


    /**
     * getter of video status
     */
    public static boolean isPlayingVideo(){
        return IS_PLAYING_VIDEO;
    }

    public static void setUseReloadHtml(boolean setValue) {
        USE_RELOAD_HTML = setValue;
    }

    public static boolean isUseReloadHtml() {
        return USE_RELOAD_HTML;
    }

    /**
     * API suffix setters only store the value; API_GET_URL and the other three API links are
     * rebuilt from it in onCreate.
     */
    public static void setGetApiUrl(String getApiUrl) {
        SUFFIX_GET_API = getApiUrl;
    }

    public static String getGetApiUrl() {
        return SUFFIX_GET_API;
    }

    public static void setSetApiUrl(String setApiUrl) {
        SUFFIX_SET_API = setApiUrl;
    }

    public static String getSetApiUrl() {
        return SUFFIX_SET_API;
    }

    public static void setCheckApiUrl(String checkApiUrl) {
        SUFFIX_CHECK_API = checkApiUrl;
    }

    public static String getCheckApiUrl() {
        return SUFFIX_CHECK_API;
    }

    public static void setShowApiUrl(String showApiUrl) {
        SUFFIX_SHOW_API = showApiUrl;
    }

    public static String getShowApiUrl() {
        return SUFFIX_SHOW_API;
    }

    /**
     * to set the encryption key for the parameters
     * @param paramKey
     */
    public static void setParamEncryptKey(String paramKey){
        PARAM_ENCRYPT_KEY = paramKey;
    }

    /**
     * to get the encryption key for the parameters
     * @return the encryption key
     */
    public static String getParamEncryptKey(){
        return PARAM_ENCRYPT_KEY;
    }

    // Preference value String
    public static final String SOUNDSETTING_FILE_NAME = "sound_setting";
    public static final String APP_SETTING_FILE_NAME = "app_setting";
    public static final String DOWNLOAD_SETTING_FILE_NAME = "download_setting";
    public static final String KEY_PLAYED_MOVIE = "played_movie_key";
    public static final String KEY_VOICE_SETTING = "voice_setting_key";
    public static final String KEY_SOUND_SETTING = "sound_setting_key";
    public static final String KEY_BACK_KEY_STATE = "back_key_state_key";

    // Intent value String
    public static final String INTENT_KEY_RESOURCE_HASH = "resource_hash";
    public static final String INTENT_KEY_RESOURCE_URL = "resourceUrl";
    public static final String INTENT_KEY_IS_FACEBOOK_BUTTON = "isFacebookButton";
    public static final String INTENT_KEY_IS_RECOVERY_BUTTON = "isRecoveryButton";

    // HTTP Header
    public static final String HTTP_HEADER_KEY_BILLING_PLATFORM = "BillingPlatform";
    public static final String KEY_RES_DL_VOICE_HASH_VALUE = "res_dl_voice_hash_value_key";

    static final String BILLING_REQUEST_PRICE = "price";
    static final String BILLING_REQUEST_ITEM = "inapp";
    static final String BILLING_REQUEST_FUNC = "point";
    static final String BILLING_REQUEST_POIND_ID = "pointId";
    static final String BILLING_REQUEST_RECEIPT = "receipt";
    static final String BILLING_REQUEST_RESULT = "result";
    static final String BILLING_REQUEST_RESULT_URL = "url";
    static final String BILLING_REQUEST_USERID = "oid";
    static final String BILLING_REQUEST_BIDID = "bid";
    /**
     * Header names are fixed strings. Senders and readers must use the same exact spelling.
     */
    static final String CY_IDENTIFY = "X-CY-IDENTIFY";
    static final String CY_OLD_IDENTIFY = "X-CY-OLD-IDENTIFY";

    /**
     * Result codes are strings, not numbers, so compare them with equals.
     */
    static final String RESULT_CODE_SUCCESS = "0";
    static final String RESULT_CODE_CANCELL = "500";
    static final String RESULT_CODE_PURCHASE_FAILED = "501";
    static final String RESULT_CODE_RESTORE_FAILED = "502";

    /**
     * Expects five strings in this order: bid, receipt, result, purchaseData, signature.
     * String.format inserts them unchanged, so any URL encoding must be applied before formatting.
     */
    static final String RESULT_PARAMS = "bid=%s&receipt=%s&result=%s&purchaseData=%s&signature=%s";

    private static String TEST_PURCHASE_SIGNATURE = "";

    /**
     * GA連携項目
     */
    public static String GA_BUTTON_ACTION = "ボタンを押す";
    static String GA_MAIN_ACTIVITY_BUTTON_CATEGORY = "メニューバー";
    /**
     * Labels 00 to 04 are attached to models in onCreate by enum position. The 05 label is not
     * used by that loop.
     */
    static String GA_GLOBALMENU_00_LINK_LABEL = "TOPリンク";
    static String GA_GLOBALMENU_01_LINK_LABEL = "アイテムリンク";
    static String GA_GLOBALMENU_02_LINK_LABEL = "アバターリンク";
    static String GA_GLOBALMENU_03_LINK_LABEL = "マイページリンク";
    static String GA_GLOBALMENU_04_LINK_LABEL = "ヘルプリンク";
    static String GA_GLOBALMENU_05_LINK_LABEL = "サイト更新";

    static String GA_SPLASH_ACTIVITY_BUTTON_CATEGORY = "起動画面";
    static String GA_START_BUTTON_LABEL = "スタートボタン";
    static String GA_START_LAUNCHER_LABEL = "ランチャーを起動";

    static String GA_WEBVIEW_BUTTON_CATEGORY = "ウェブビューのリンク";
    public static final String GA_WEBVIEW_LINK = "Web内リンク";
    static String GA_POINT_LABEL = "ポイントリンク";
    static String GA_MAIL_LABEL = "メールリンク";
    static String GA_BROWSER_LABEL = "ブラウザリンク";
    static String GA_COPY_LABEL = "コピーリンク";
    static String GA_PUSH_LABEL = "プッシュリンク";

    static String GA_NORMAL_URL_CATEGORY = "ゲーム画面";

    static String GA_TRANSACTION_AFFILIATION = "In-App Store";
    static String GA_TRANSACTION_PRODUCT_NAME = "";
    static String GA_TRANSACTION_CATEGORY = "課金";
    static String GA_TRANSACTION_ACTION = "課金完了";
    static String GA_TRANSACTION_ACTION_ONPURCHASEFINISHED = "onIabPurchaseFinished()";
    static String GA_TRANSACTION_ACTION_ONCONSUMEFINISHED = "onConsumeFinished()";
    static String GA_TRANSACTION_ACTION_SENDBILLINGAPI = "sendBillingLog()";

    static String GA_DEBUG_CATEGORY = "debug130612";
    static String GA_DEBUG_ACTION = "unexpected situation";

    /**
     * SharedPreferenceのファイル名
     */
    public static String SP_FILE_NAME = "for_in_app";

    /**
     * 課金の現在のフロー点をSPで管理するためのKey
     */
    static String INAPP_STEP_INDEX = "inapp_step_index";
    /**
     * Keys under which purchase timestamps are stored in the SP_FILE_NAME preferences file.
     */
    static String INAPP_START_TIMESTAMP = "inapp_current_timestamp";
    static String INAPP_PURCHASE_LAUNCHED_TIMESTAMP = "inapp_puchase_launched_timestamp";
    /**
     * Step values are the strings "1" to "8". INAPP_SET_STEP_BY_SHPRE is "-1", outside that range,
     * so it cannot be mistaken for a real step.
     */
    static String INAPP_STEP1 = "1";
    static String INAPP_STEP2 = "2";
    static String INAPP_STEP3 = "3";
    static String INAPP_STEP4 = "4";
    static String INAPP_STEP5 = "5";
    static String INAPP_STEP6 = "6";
    static String INAPP_STEP7 = "7";
    static String INAPP_STEP8 = "8";
    static String INAPP_SET_STEP_BY_SHPRE = "-1";
    /**
     * In app minimum click interval
     * ３秒
     */
    static Long INAPP_MIN_CLICK_INTERVAL = (long) 3000;

    /**
     * Fixed message text; any comparison against it only matches the exact string.
     */
    static String INAPP_MULTI_PURCHASE_FLOW = "Can't start async operation (launchPurchaseFlow) because another async operation(launchPurchaseFlow) is in progress.";
    public static String GLOBALMENU_CHARACTER_INFO = "globalMenuCharacterInfo";

    static String LINE_PACKAGE_NAME = "jp.naver.line.android";
 
    /**
     *   送信対象とするURLの正規表現のリスト
     */
    public static List<Pattern> urlPatternToSendList = new ArrayList<Pattern>();

    /**
     * Defaults to false and is set to true only by setWebViewCacheOn.
     */
    static boolean DOSE_USE_WEBVIEW_CACHE = false;

    /*--------------------------------------------------*
     * GlobalMenu Property
     *--------------------------------------------------*/
    public static boolean canHelpButtonBeOff = false;

    /**
     * PLAY_SOUND and PLAY_SOUND_CRYPT are kept from both being true by their setters.
     */
    private static boolean PLAY_SOUND = false;
    private static boolean PLAY_SOUND_CRYPT = false;
    private static boolean PLAYED_MENU_SOUND = false;
    private static String GAME_START_SOUND_FILENAME = "";
    private static String MENU_SOUND_FILENAME = "";
    private static String TITLE_SOUND_FILENAME = "";
    private static String DOWNLOADING_SOUND_FILENAME = "";
    private static boolean WEBVIEW_PERMEATION = false;

    /**
     * meaning whether or not to use the GlobalMenuButton animation
     */
    private static boolean GLOBALMENU_ANIMATION = false;
    /**
     * Filled by setGlobalMenuLImageSize from decoded bitmap bounds; 0 until it runs.
     */
    private static float GLOBALMENU_ICON_HEIGHT = 0f;
    private static float GLOBALMENU_ICON_WIDTH = 0f;
    public static boolean GLOBALMENU_BUTTON_ANIMATION = false;
    /**
     * Scale factor for the button animation, defaulting to 0.9; only stored and returned here.
     */
    public static float GLOBALMENU_BUTTON_ANIM_SCALE = 0.9f;
    /**
     * Marker value that setGlobalMenuLinkAndPlaySound stores without a prefix. onCreate does not
     * treat it specially, so a suffix set to it there would be prefixed.
     */
    public static String GLOBALMENU_RELOAD_WEBVIEW = "Reload_Webview";

    private static boolean HIDE_GLOBALMENU_AT_APP_LAUNCH = true;

    /**
     * Global menu button model
     */
    public static GlobalMenuModel[] mGLOBALMenuModelArray;

    /**
     * Agreement dialog and minors dialog versions.
     * 0 means the version has not been set.
     */
    private static int AGREEMENT_DIALOG_VERSION_FOR_GOOGLEPLAY = 0;
    private static int AGREEMENT_DIALOG_VERSION_FOR_PUSH = 0;
    private static int MINORS_DIALOG_VERSION = 0;

    // title call voice
    private static String[] TITLE_CALL_VOICE_ARRAY = null;

    /**
     * true : アプリがバックグランドにある状態
     * false : foregroundにあるとき or 起動時
     */
    public static boolean isAppNotActive = false;

    // resource category and key
    public static String[] DOWNLOAD_CATEGORY_ARRAY = {
        "voice"
    };

    /**
     * Parallel to DOWNLOAD_CATEGORY_ARRAY by index: entry i here is the key for category i.
     */
    public static String[] DOWNLOAD_KEY_ARRAY = {
        "download_key_voice"
    };

    /**
     * Only logs the exception's toString through DLog; nothing is stored despite the name.
     */
    public static void saveException(Exception e) {
        DLog.e(TAG, e.toString());
    }

    /**
     * Only logs: the label, message and exception are passed straight to DLog.
     */
    public static void saveException(String label, String message, Exception e) {
        DLog.e(label, message, e);
    }

    /**
     * video skipのフラグを設定する
     * @param isMovieSkip
     */
    public static void setMovieSkip(boolean isMovieSkip) {
        IS_MOVIE_SKIP = isMovieSkip;
    }

    /**
     * video skipのフラグを取得する
     */
    public static boolean isMovieSkip() {
        return IS_MOVIE_SKIP;
    }

    /**
     * AgreementDialog version for Push is returned.
     *
     * @return AgreementDialog version
     */
    public static int getAgreementDialogVersionForPush() {
        // 0 marks the version as unset. The getter logs and throws IllegalArgumentException, so
        // the setter must run first. The setter accepts any int, including 0.
        if (AGREEMENT_DIALOG_VERSION_FOR_PUSH == 0) {
            DLog.e(TAG,
                    "AgreementDialog version for Push has not been set.");
            throw new IllegalArgumentException();
        }
        return AGREEMENT_DIALOG_VERSION_FOR_PUSH;
    }

    /**
     * AgreementDialog version for Push is set.
     *
     * @param version
     *            AgreementDialog version
     */
    public static void setAgreementDialogVersionForPush(final int version) {
        AGREEMENT_DIALOG_VERSION_FOR_PUSH = version;
    }

    /**
     * AgreementDialog version for GooglePlay is returned.
     *
     * @return AgreementDialog version
     */
    public static int getAgreementDialogVersionForGooglePlay() {
        // Same unset rule as the push version: 0 makes this getter log and throw.
        if (AGREEMENT_DIALOG_VERSION_FOR_GOOGLEPLAY == 0) {
            DLog.e(TAG,
                    "AgreementDialog version for GooglePlay has not been set.");
            throw new IllegalArgumentException();
        }
        return AGREEMENT_DIALOG_VERSION_FOR_GOOGLEPLAY;
    }

    /**
     * AgreementDialog version for GooglePlay is set.
     *
     * @param version
     *            AgreementDialog version
     */
    public static void setAgreementDialogVersionForGooglePlay(final int version) {
        AGREEMENT_DIALOG_VERSION_FOR_GOOGLEPLAY = version;
    }

    /**
     * MinorsDialog version is returned.
     *
     * @return MinorsDialog version
     */
    public static int getMinorsDialogVersion() {
        // Same unset rule: a version of 0 makes this getter log and throw
        // IllegalArgumentException.
        if (MINORS_DIALOG_VERSION == 0) {
            DLog.e(TAG,
                    "MinorsDialog version has not been set.");
            throw new IllegalArgumentException();
        }
        return MINORS_DIALOG_VERSION;
    }

    /**
     * MinorsDialog version is set.
     *
     * @param version
     *            MinorsDialog version
     */
    public static void setMinorsDialogVersion(final int version) {
        MINORS_DIALOG_VERSION = version;
    }

    /**
     * to get the test purchase signature
     * @return the test purchase signature String
     */
    public static String getTestPurchaseString(){
        return TEST_PURCHASE_SIGNATURE;
    }

    /**
     * to set the test purchase signature String
     * @param purchaseSignature
     */
    public static void setTestPurchaseSignature(String purchaseSignature) {
        // in-app purchase test
        TEST_PURCHASE_SIGNATURE = purchaseSignature;
    }
    /**
     * to set the app version name
     * @param versionName
     */
    public static void setAppVersionName(String versionName){
        APP_VERSION_NAME = versionName;
    }

    public static void setAppVersionCode(String versionCode){
        APP_VERSION_CODE = versionCode;
    }

    public static void setAppVersionInfo(String versionInfo) {
        APP_VERSION_INFO = versionInfo;
    }

    public static String getAppVersionInfo() {
        return APP_VERSION_INFO;
    }

    public static String getAppVersionName(){
        return APP_VERSION_NAME;
    }

    public static String getAppVersionCode(){
        return APP_VERSION_CODE;
    }

    public static String[] getTitleCallVoiceArray(){
        // Returns the stored array reference itself, or null until setTitleCallVoiceArray is
        // called.
        return TITLE_CALL_VOICE_ARRAY;
    }

    public static void setTitleCallVoiceArray(String[] TitleCallVoiceArray){
        TITLE_CALL_VOICE_ARRAY = TitleCallVoiceArray;
    }

    public static void setHidingGlobalMenuAtAppLaunch(boolean flag){
        HIDE_GLOBALMENU_AT_APP_LAUNCH = flag;
    }

    public static boolean hideGlobalMenuAtAppLaunch(){
        return HIDE_GLOBALMENU_AT_APP_LAUNCH;
    }

    public static void setPlaySoundCryptMode(boolean playCrypt){
        PLAY_SOUND_CRYPT = playCrypt;
        // Turning crypt mode on forces the plain-sound and menu-sound flags off; turning it off
        // leaves them as they are. The two setters call each other only with false, which skips
        // the other's branch, so there is no recursion.
        if (PLAY_SOUND_CRYPT) {
            setPlaySoundMode(false);
            setPlayedMenuSoundMode(false);
        }
    }

    public static boolean isPlaySoundCrypt(){
        return PLAY_SOUND_CRYPT;
    }


    public static void setPlaySoundMode(boolean playSound){
        PLAY_SOUND = playSound;
        // Turning plain sound on clears crypt mode. The nested call passes false, so it leaves the
        // menu-sound flag untouched.
        if (PLAY_SOUND) {
            setPlaySoundCryptMode(false);
        }
    }

    public static boolean isPlaySound(){
        return PLAY_SOUND;
    }

    public static void setPlayedMenuSoundMode(boolean playSound){
        PLAYED_MENU_SOUND = playSound;
    }


    public static boolean isPlayedMenuSound(){
        return PLAYED_MENU_SOUND;
    }

    public static void setGameStartSoundFileName(String fileName){
        GAME_START_SOUND_FILENAME = fileName;
    }

    public static String getGameStartSoundFileName(){
        return GAME_START_SOUND_FILENAME;
    }

    public static void setMenuSoundFileName(String fileName){
        MENU_SOUND_FILENAME = fileName;
    }

    /** Get the name of the menu sound file */
    public static String getMenuSoundFileName(){
        return MENU_SOUND_FILENAME;
    }

    public static void setTitleSoundFileName(String fileName){
        TITLE_SOUND_FILENAME = fileName;
    }

    public static String getTitleSoundFileName(){
        return TITLE_SOUND_FILENAME;
    }

    public static void setWebViewPermeation(boolean flag){
        WEBVIEW_PERMEATION = flag;
    }

    public static void setDownloadingSoundFileName(String fileName){
        DOWNLOADING_SOUND_FILENAME = fileName;
    }

    public static String getDownloadingSoundFileName(){
        return DOWNLOADING_SOUND_FILENAME;
    }

    public static boolean getWebViewPermeation(){
        return WEBVIEW_PERMEATION;
    }

    public static void useGlobalMenuAnimation(boolean flag){
        GLOBALMENU_ANIMATION = flag;
    }

    public static boolean isUsedGlobalMenuAnimation(){
        return GLOBALMENU_ANIMATION;
    }

    public static void setGlobalmenuButtonAnimation(boolean flag){
        GLOBALMENU_BUTTON_ANIMATION = flag;
    }

    public static boolean isGlobalmenuButtonAnimation(){
        return GLOBALMENU_BUTTON_ANIMATION;
    }

    public static void setGlobalmenuButtonAnimScale(float scale){
        GLOBALMENU_BUTTON_ANIM_SCALE = scale;
    }

    public static float getGlobalmenuButtonAnimScale(){
        return GLOBALMENU_BUTTON_ANIM_SCALE;
    }

    public static void setGlobalMenuIconHeight(float height){
        GLOBALMENU_ICON_HEIGHT = height;
    }

    public static float getGlobalMenuIconHeight(){
        return GLOBALMENU_ICON_HEIGHT;
    }

    public static void setGlobalMenuIconWidth(float width){
        GLOBALMENU_ICON_WIDTH = width;
    }

    public static float getGlobalMenuIconWidth(){
        return GLOBALMENU_ICON_WIDTH;
    }



    /**
     * Globalmenuのリンクを設定する
     * @param managementId
     * @param link
     * @param dose_play
     */
    public static void setGlobalMenuLinkAndPlaySound(final GLOBALMENU_NUMBER managementId, final String link, boolean dose_play){
        // Requires onCreate to have built the array first. Before that the field is null and
        // reading length throws NullPointerException.
        if(mGLOBALMenuModelArray.length < 1){
            return;
        }
        for(GlobalMenuModel model : mGLOBALMenuModelArray){
            // Matches by enum identity, so every model carrying that id is updated.
            if(model.getManagementId() == managementId) {
                // A link starting with "javascript:" or equal to GLOBALMENU_RELOAD_WEBVIEW is
                // stored as is. Any other link gets the current URL_PREFIX and URL_FQDN in front.
                // A null link throws at startsWith.
                model.setGlobalMenuLink(((link.startsWith("javascript:")
                        || link.equals(GLOBALMENU_RELOAD_WEBVIEW)) ? link : (URL_PREFIX + URL_FQDN + link)));
                model.setPlaySoundMode(dose_play);
            }
        }
    }

    /**
     * to set the GlobalMenu image's size
     */
    public void setGlobalMenuLImageSize(){

        // With inJustDecodeBounds set, decodeResource fills outWidth and outHeight without
        // building a bitmap. The same Options object is reused for every image.
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inJustDecodeBounds = true;

        float icon_width_sum = 0;
        for(int i=0; i < mGLOBALMenuModelArray.length; i++){
            BitmapFactory.decodeResource(getResources(), mGLOBALMenuModelArray[i].getImageId(), opt);
            // Widths are summed, but the height is taken from the last decoded image only. For
            // example, five images 120 wide and 90 tall give a width of 600 and a height of 90. An
            // empty array leaves both at the Options defaults.
            icon_width_sum += opt.outWidth;
        }
        setGlobalMenuIconHeight(opt.outHeight);
        setGlobalMenuIconWidth(icon_width_sum);
    }

    /**
     * webとの通信に付与する追加ヘッダを設定する
     */
    public static void setExtraHeaders(Map<String,String> extraHeaders) {
        EXTRA_HEADERS = extraHeaders;
    }

    public static Map<String, String> getExtraHeaders() {
        return EXTRA_HEADERS;
    }

    public static String getContentCode() {
        return contentCode;
    }

    /**
     * Returns whatever setSecretKeyForLsRound last stored; there is no default beyond the field's
     * initializer.
     */
    public static String getSecretKeyForLsRound() {
        return SECRET_KEY;
    }

    public static void setSecretKeyForLsRound(String secretKey) {
        SECRET_KEY = secretKey;
    }

}
