/*
 * Keeps the library's process-wide settings as mutable statics: the server host, path suffixes and
 * the full URLs joined from them, billing request keys and result codes, analytics labels, and
 * in-app billing key data. Full URLs are joined from URL_PREFIX, URL_FQDN and a suffix twice, at
 * class initialization and again in onCreate. The host, the suffix setters and setDebugMode
 * therefore reach the links only if they run before this Application's onCreate. setConfiguration
 * loads billing data from a raw JSON resource through IabConfiguration and copies its public key
 * into base64EncodedPublicKey.
 */
package jp.co.obraria.appli.android.social.library;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

import jp.co.obraria.android.lib.cylibrary.log.ApplicationLogManager;
import jp.co.obraria.app.android.lib.iabilling.v3.util.IabConfiguration;

import org.json.JSONException;

public class Consts extends Application {
	public static String		TAG_IAB						= "iab";
	public static String		TAG							= "SocialLib";
	private static boolean		DEBUG						= false;

	private static String		URL_PREFIX					= "https://" + (isDebugable() ? "t." : "");
	public static String		URL_FQDN					= null;

	private static String		SUFFIX_TOP_LINK				= "/sp/index.php";
	private static String		SUFFIX_MYPAGE_LINK			= "/sp/mypage/mypageTop.php";
	private static String		SUFFIX_AVATAR_LINK			= "/sp/shop/avatarShop.php";
	private static String		SUFFIX_SHOP_LINK			= "/sp/shop/itemShop.php";
	private static String		SUFFIX_HELP_LINK			= "/sp/other/helpFaq.php";
	private static String		SUFFIX_BILLING_API			= "/sp/shop/pointBuyEndApi.php";
	private static String		SUFFIX_LOG_API				= "/sp/applog_output.php";
	/**
	 * Empty until onCreate sets it to prefix plus host plus a slash.
	 */
	static String				PUSH_LINK					= "";
	private static String		SUFFIX_RECOVERY_LINK		= "";


	static String				TOP_LINK					= URL_PREFIX + URL_FQDN + getTopLink();
	static String				MYPAGE_LINK					= URL_PREFIX + URL_FQDN + getMyPageLink();
	static String				AVATAR_LINK					= URL_PREFIX + URL_FQDN + getAvatarLink();
	static String				SHOP_LINK					= URL_PREFIX + URL_FQDN + getShopLink();
	static String				HELP_LINK					= URL_PREFIX + URL_FQDN + getHelpLink();
	static String				BILLING_API					= URL_PREFIX + URL_FQDN + getBillingApi();
	static String				LOG_API						= URL_PREFIX + URL_FQDN + getLogApi();
	final static String			CY_IDENTIFY					= "X-CY-IDENTIFY";
	static String				RECOVERY_LINK				= URL_PREFIX + URL_FQDN + getRecoveryLink();

	final static String			RESULT_CODE_SUCCESS			= "0";
	final static String			RESULT_CODE_CANCELL			= "500";
	final static String			RESULT_CODE_PURCHASE_FAILED	= "501";
	final static String			RESULT_CODE_RESTORE_FAILED	= "502";
	/**
	 * Three %s slots in bid, receipt, result order: formatting with b1, r1 and RESULT_CODE_SUCCESS
	 * gives bid=b1&receipt=r1&result=0.
	 */
	static final String			RESULT_PARAMS				= "bid=%s&receipt=%s&result=%s";
	/**
	 * リクエストURLつけるパラメータ
	 */
	static final String			BILLING_REQUEST_USERID		= "oid";
	static final String			BILLING_REQUEST_BIDID		= "bid";
	static final String			BILLING_REQUEST_RECEIPT		= "receipt";
	static final String			BILLING_REQUEST_PRICE		= "price";
	static final String			BILLING_REQUEST_FUNC		= "point";
	static final String			BILLING_REQUEST_ITEM		= "inapp";
	static final String			BILLING_REQUEST_RESULT		= "result";
	static final String			BILLING_REQUEST_RESULT_URL	= "url";

	/**
	 * Set again by setDebugMode, so it follows the debug mode.
	 */
	static String				UA_SUFFIX					= isDebugable() ? " -cydebug-" : " -cyapp-";

	/**
	 * Must be assigned by the host application; onCreate only logs when it is still null.
	 */
	public static HashMap<String, Integer>	itemIdPrice					= null;
	/**
	 * Either assigned directly or filled by setConfiguration from the JSON pub_key entry.
	 */
	public static String		base64EncodedPublicKey		= null;
	/**
	 * Non-null only after a successful load, which makes setConfiguration load once. A failed load
	 * leaves it null, so a later call tries again.
	 */
	private static IabConfiguration configuration			= null;


	static String				GA_BUTTON_ACTION			= "ボタンを押す";
	static String				GA_MAIN_ACTIVITY_BUTTON_CATEGORY	= "メニューバー";
	static String				GA_TOP_LINK_LABEL			= "TOPリンク";
	static String				GA_MYPAGE_LINK_LABEL		= "マイページリンク";
	static String				GA_AVATAR_LINK_LABEL		= "アバターリンク";
	static String				GA_SHOP_LINK_LABEL			= "アイテムリンク";
	static String				GA_HELP_LINK_LABEL			= "ヘルプリンク";

	static String				GA_SPLASH_ACTIVITY_BUTTON_CATEGORY	= "起動画面";
	static String				GA_START_BUTTON_LABEL		= "スタートボタン";
	static String				GA_START_LAUNCHER_LABEL		= "ランチャーを起動";

	static String				GA_WEBVIEW_BUTTON_CATEGORY	= "ウェブビューのリンク";
	static String				GA_POINT_LABEL				= "ポイントリンク";
	static String				GA_MAIL_LABEL				= "メールリンク";
	static String				GA_BROWSER_LABEL			= "ブラウザリンク";
	static String				GA_COPY_LABEL				= "コピーリンク";
	static String				GA_PUSH_LABEL				= "プッシュリンク";

	static String				GA_NORMAL_URL_CATEGORY		= "ゲーム画面";
	static String				GA_NORMAL_URL_ACTION		= "ゲームを続ける";
	static String				GA_NORMAL_URL_LABEL			= "";

	static String				GA_TRANSACTION_AFFILIATION	= "In-App Store";
	static String				GA_TRANSACTION_PRODUCT_NAME	= "";
	static String				GA_TRANSACTION_CATEGORY		= "課金";
	static String				GA_TRANSACTION_ACTION		= "課金完了";
	public static List<Pattern> urlPatternToSendList = new ArrayList<Pattern>();

	@Override
	public void onCreate() {
		// Missing values are only logged; the links below are still rebuilt, with the text null in
		// place of a missing host.
		if (null == URL_FQDN) {
			Log.e("SocialLibraryError", "Consts.URL_FQDN is null");
		}
		if (null == itemIdPrice) {
			Log.e("SocialLibraryError", "Consts.itemIdPrice is null");
		}
		if (null == base64EncodedPublicKey) {
			Log.e("SocialLibraryError", "Consts.base64EncodedPublicKey is null");
		}

		URL_PREFIX = "https://" + (isDebugable() ? "t." : "");
                
		TOP_LINK = URL_PREFIX + URL_FQDN + getTopLink();
		MYPAGE_LINK = URL_PREFIX + URL_FQDN + getMyPageLink();
		AVATAR_LINK = URL_PREFIX + URL_FQDN + getAvatarLink();
		SHOP_LINK = URL_PREFIX + URL_FQDN + getShopLink();
		HELP_LINK = URL_PREFIX + URL_FQDN + getHelpLink();
		BILLING_API = URL_PREFIX + URL_FQDN + getBillingApi();
		LOG_API = URL_PREFIX + URL_FQDN + getLogApi();

		PUSH_LINK = URL_PREFIX + URL_FQDN + "/";
		RECOVERY_LINK = URL_PREFIX + URL_FQDN + getRecoveryLink();
		super.onCreate();
	}

	/**
	 * JSONからIAB関連の情報を取得し、セットします。
	 * 
	 * @param congfigFileResId Resourceファイルからの呼び出しで使用する　R.raw.XXXXXX
	 */
	public static void setConfiguration(Context context, int congfigFileResId)
	{
	    if (null == configuration)
	    {
		    try
		    {
		    	configuration = new IabConfiguration(context, congfigFileResId);
		        // Only reached when construction succeeded, so a failure leaves any earlier
		        // base64EncodedPublicKey value untouched.
		        base64EncodedPublicKey = configuration.getEncodedPublicKey();
		    }
		    catch (IOException e)
		    {
		    	// Failures are written through ApplicationLogManager and not rethrown, so callers
		    	// see them only as base64EncodedPublicKey staying unchanged.
		    	ApplicationLogManager.addLog(context, TAG_IAB, "Consts#setConfiguration() IOException: " + e.getMessage());
		    }
		    catch (JSONException e)
		    {
		    	ApplicationLogManager.addLog(context, TAG_IAB, "Consts#setConfiguration() JSONException: " + e.getMessage());
		    }
		    catch (Exception e)
		    {
		    	ApplicationLogManager.addLog(context, TAG_IAB, "Consts#setConfiguration() Exception: " + e.getMessage());
		    }
	    }
	}
	
	public static boolean isDebugable() {
		return DEBUG;
	}

	public static void setDebugMode(boolean debug) {
		DEBUG = debug;
		// Updates the user-agent suffix at once, but URL_PREFIX and the links change only when
		// onCreate next runs.
		UA_SUFFIX = isDebugable() ? " -cydebug-" : " -cyapp-";
	}

	public static String getTopLink() {
		return SUFFIX_TOP_LINK;
	}

	public static void setTopLink(String link_url) {
		// Changes only the suffix; TOP_LINK and the other full links pick it up when onCreate
		// recomputes them, so every setter here has to be called before that.
		SUFFIX_TOP_LINK = link_url;
	}

	public static String getMyPageLink() {
		return SUFFIX_MYPAGE_LINK;
	}

	public static void setMyPageLink(String link_url) {
		SUFFIX_MYPAGE_LINK = link_url;
	}

	public static String getAvatarLink() {
		return SUFFIX_AVATAR_LINK;
	}

	public static void setAvatarLink(String link_url) {
		SUFFIX_AVATAR_LINK = link_url;
	}
	
	public static String getShopLink()
	{
	    return SUFFIX_SHOP_LINK;
	}
	
	public static void setShopLink (String link_url)
	{
	    SUFFIX_SHOP_LINK = link_url;
	}
	
	public static String getHelpLink() {
		return SUFFIX_HELP_LINK;
	}

	public static void setHelpLink(String link_url) {
		SUFFIX_HELP_LINK = link_url;
	}

	public static String getBillingApi() {
		return SUFFIX_BILLING_API;
	}

	public static void setBillingApi(String link_url) {
		SUFFIX_BILLING_API = link_url;
	}
	
	public static String getLogApi() {
		return SUFFIX_LOG_API;
	}

	public static void setLogApi(String link_url) {
		SUFFIX_LOG_API = link_url;
	}

	public static void setRecoveryLink(String link_url) {
		SUFFIX_RECOVERY_LINK = link_url;
	}

	public static String getRecoveryLink() {
		return SUFFIX_RECOVERY_LINK;
	}
}
