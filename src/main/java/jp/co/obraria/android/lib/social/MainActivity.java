/*
 * Hosts a WebView that loads the app's pages with identity headers. It exposes several JavaScript
 * bridges to those pages and draws a bottom menu scaled to the screen width, which can be
 * restyled, swapped or animated in and out. Purchases start when a Message carrying a String map
 * reaches `handler`: in billing v2 mode a payment token is fetched first, otherwise the map's
 * "bid" becomes the developer payload, and `IabUtilities.buyItem` launches the flow. Results come
 * back through the listener set in `initIab`, which confirms the payment in v2 mode or reports it
 * to the billing API or result page; it then logs the transaction to the tracker and notifies
 * `MessageSender`. `mBillingRequestParams`, `mDeveloperPayload`, `mWebView` and `mHeaders` are
 * shared across these steps. `onResume` lazily builds the reload views and the WebView, then
 * handles push links, pre-registration links and the opening video.
 */
package jp.co.obraria.android.lib.social;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Point;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.fragment.app.FragmentActivity;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import jp.co.obraria.android.lib.cylibrary.codec.Popgate;
import jp.co.obraria.android.lib.cylibrary.http.AsyncHttpClient;
import jp.co.obraria.android.lib.cylibrary.http.AsyncHttpResponseHandler;
import jp.co.obraria.android.lib.cylibrary.http.RequestParams;
import jp.co.obraria.android.lib.cylibrary.id.UserId;
import jp.co.obraria.android.lib.cylibrary.launcher.CyLauncherManager;
import jp.co.obraria.android.lib.cylibrary.log.DLog;
import jp.co.obraria.android.lib.cylibrary.notification.NotificationUtilities;
import jp.co.obraria.android.lib.cylibrary.tracker.TrackerWrapper;
import jp.co.obraria.android.lib.social.globalmenu.GlobalMenuModel;
import jp.co.obraria.android.lib.social.globalmenu.JSBridgeGlobalMenu;
import jp.co.obraria.android.lib.social.javascript.JSBridge;
import jp.co.obraria.android.lib.social.javascript.JSBridgeCrypt;
import jp.co.obraria.android.lib.social.notification.JsBridgeNotification;
import jp.co.obraria.android.lib.social.sendToAppDriver.JSBridgeSendToAppDriver;
import jp.co.obraria.android.lib.social.sendToGA.JSBridgeSendToGA;
import jp.co.obraria.android.lib.social.sendToParty.JSBridgeSendToParty;
import jp.co.obraria.android.lib.social.sendToSdk.JSBridgeSendToSdk;
import jp.co.obraria.android.lib.social.sound.ClientSeManager;
import jp.co.obraria.android.lib.social.youtube.JSBridgeYouTube;
import jp.co.obraria.android.ls.round.id.Encoder;
import jp.co.obraria.android.ls.round.storage.Reader;
import jp.co.obraria.app.android.lib.iab.v3.util.IabUtilities;
import jp.co.obraria.app.android.lib.iab.v3.util.Purchase;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends FragmentActivity {
	/**
	 * Null until the first `onResume` runs `setUpWebView`; callers such as `onKeyDown` and
	 * `onClickReloadButton` check for null, while the billing callbacks and the menu code use it
	 * directly.
	 */
	private WebView mWebView;
	/**
	 * Backs the saved menu character info, the "back_key_state_key" back-key lock and the
	 * "played_movie_key" flag for the opening video.
	 */
	private SharedPreferences sPrefs;
    /**
     * Created only when `Consts.isPlaySound()` holds; in the crypt-sound case the bridge object is
     * built inline and not kept in this field.
     */
    private JSBridge mJSBridge = null;
    private JSBridgeGlobalMenu mJSBridgeGlobalMenu = null;
    private JSBridgeYouTube mJSBridgeYouTube = null;
    private JSBridgeSendToGA mJSBridgeSendToGA = null;
    private JSBridgeSendToAppDriver mJSBridgeSendToAppDriver = null;
    private JSBridgeSendToParty mJSBridgeSendToParty = null;
    private JSBridgeSendToSdk mJSBridgeSendToSdk = null;
    private JsBridgeNotification mJsBridgeNotification = null;
    private RelativeLayout mReloadLayout;
    private Button mReloadButton;
    /**
     * Selects between the two menu layouts: "globalmenu_old" maps to the old ids and layout, and
     * any other value maps to the default ones. It changes only at the end of
     * `selectGlobalMenuName`.
     */
    private String mCurrentGlobalMenu = "globalmenu";
    /**
     * Set true by `appearGlobalMenu` and false by `hideGlobalMenu`; `updateWebViewSize` reads it
     * to decide whether the WebView leaves room for the menu.
     */
    private boolean mGlobalMenuAppearEvent = false;
    /**
     * Screen width in pixels divided by the configured icon width, used to scale the icon height.
     * For example, width 1080 and icon width 720 give 1.5, so an icon height of 120 becomes 180
     * px.
     */
    private float mGlobalMenuRatio = 0;
    /**
     * Screen width in pixels, read once in `onCreate` and reused when a menu layout is swapped in.
     */
    private float mDeviceWidth = 0;
    private ProgressBar mProgressBar;

    private final MainActivitySoundManager mSoundManager = new MainActivitySoundManager();

    // Billing
    final Handler mHandler = new Handler();
    /**
     * Map from the latest billing Message. The purchase listener later reads its "url" and "bid",
     * so a result that arrives before any Message finds it null.
     */
    HashMap<String,String> mBillingRequestParams = null;
    /**
     * Identity headers built once in `setUpWebView`. Most page loads send them, and their being
     * non-null is half of the check that makes WebView setup run only once.
     */
    private HashMap<String, String> mHeaders;
    /**
     * Payload handed to `buyItem`: the server payment token in v2 mode, or the "bid" value
     * otherwise. A failed token request resets it to null.
     */
    private String mDeveloperPayload;

    /**
     * Created during activity construction, so with the no-argument constructor it posts to the
     * main looper and `handleMessage` runs on the UI thread. A null Message is ignored; any other
     * must carry a HashMap<String,String> in `obj`.
     */
    public Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {

            if (msg == null) return;

            // Unchecked cast that replaces the previous request's map, so later purchase callbacks
            // see only the most recent request.
            mBillingRequestParams = (HashMap<String,String>)msg.obj;

            // v2 path: "pointId" must parse as an int. A payment token is requested from
            // `API_SET_URL`, and the purchase is launched only once a non-empty token comes back.
            if (Consts.isUseBillingV2()) {
                String pointId = mBillingRequestParams.get("pointId");

                DLog.d(Consts.TAG, "pointId = " + pointId);

                JSONObject payment_token_json = JsonUtils.createPaymentTokenJson(MainActivity.this, Integer.parseInt(pointId));

                AsyncHttpResponseHandler jsonHandler = new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int status, Header[] headers, byte[] content) {
                        DLog.d(Consts.TAG, "Getting payment token is success");

                        try {
                            String stringContent = new String(content);
                            // Expected reply shape is
                            // {"response":[{"data":{"payment_token":...}}]}; only the first
                            // element is read, and an empty array only logs.
                            JSONArray response = new JSONObject(stringContent).getJSONArray("response");
                            if (response.length() > 0) {

                                JSONObject data = response.getJSONObject(0).getJSONObject("data");
                                mDeveloperPayload = data.getString("payment_token");

                                if (!TextUtils.isEmpty(mDeveloperPayload)) {
                                    DLog.d(Consts.TAG, "payment_token = " + mDeveloperPayload);

                                    // skuList.json in assets maps each pointId string to a store
                                    // SKU; for example pointId "3" is looked up as key "3".
                                    JSONObject skuListJson = new JSONObject(Utilities.getAssetsFile(MainActivity.this, "skuList.json"));
                                    String skuId = skuListJson.getString(String.valueOf(pointId));

                                    IabUtilities.getUtilitiesObj().buyItem(MainActivity.this, skuId, mDeveloperPayload);
                                } else {
                                    DLog.d(Consts.TAG, "payment_token is empty");
                                }
                            } else {
                                DLog.d(Consts.TAG, "Can't get payment token response");
                            }
                        } catch (JSONException e) {
                            Consts.saveException(e);
                        }
                    }

                    @Override
                    public void onFailure(int status, Header[] headers, byte[] content, Throwable error) {
                        DLog.d(Consts.TAG, "Getting payment token is failure");

                        // Clears the payload so no stale token lingers, then tells the user
                        // through a dialog whose OK button only logs.
                        mDeveloperPayload = null;

                        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                        builder.setTitle(getString(R.string.failed_payment_dialog_title));
                        builder.setMessage(getString(R.string.failed_payment_dialog_message));

                        builder.setPositiveButton("OK",new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                DLog.d(Consts.TAG, "Click alertdialog OK button");
                            }
                        });

                        AlertDialog alert = builder.create();
                        alert.show();
                    }
                };

                JsonUtils.postJson(MainActivity.this, Consts.API_SET_URL, payment_token_json, jsonHandler);

            } else if (mBillingRequestParams.containsKey("inapp")) {

				DLog.d(Consts.TAG, "handler#handleMessage() inapp: " + mBillingRequestParams.get("inapp"));
				DLog.d(Consts.TAG, "mDeveloperPlay = " + mDeveloperPayload);

                String itemID = mBillingRequestParams.get("inapp");

                if (TextUtils.isEmpty(itemID)) return;

                DLog.d(Consts.TAG, "itemID: " + itemID);

                if (!mBillingRequestParams.containsKey("bid")) return;

                mDeveloperPayload = mBillingRequestParams.get("bid");

                DLog.d(Consts.TAG, "BIDID: " + mDeveloperPayload);

                DLog.d(Consts.TAG, "handler#handleMessage() launchPurchaseFlow()");
                IabUtilities.getUtilitiesObj().buyItem(MainActivity.this, itemID, mDeveloperPayload);
            }
        }
    };

    @Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		setContentView(R.layout.lib_social_activity_main);
        // API levels below 13 only have the width getter; from 13 on `getSize` fills a Point.
        Display display = getWindowManager().getDefaultDisplay(); 
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2) {
            mDeviceWidth = display.getWidth();
        }else {
            Point point = new Point();
            display.getSize(point);
            mDeviceWidth = point.x;
        }
		sPrefs = getSharedPreferences(Consts.SP_FILE_NAME, MODE_PRIVATE);
        // `mCurrentGlobalMenu` still holds its initial "globalmenu" here, so this resolves the
        // default menu id.
        LinearLayout globalmenu = (LinearLayout)findViewById(getGlobalMenuIdFromString(mCurrentGlobalMenu));
        float globalMenuHeight = Consts.getGlobalMenuIconHeight();
        float globalMenuWidth = Consts.getGlobalMenuIconWidth();
        float globalMenuWidthPx = mDeviceWidth;
        mGlobalMenuRatio = globalMenuWidthPx / (globalMenuWidth);

        // The menu spans the full screen width and is anchored to the bottom, with its height
        // scaled by the same ratio as its width.
        RelativeLayout.LayoutParams globalMenuParam = new RelativeLayout.LayoutParams((int)globalMenuWidthPx, (int)(globalMenuHeight*mGlobalMenuRatio));
        globalMenuParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

        globalmenu.setLayoutParams(globalMenuParam);

        if (!Consts.isWebViewOverlapGlobalMenu()) {
            // These new params carry no RelativeLayout rules, so any positioning rules the layout
            // XML gave the WebView are replaced by a full-size fill.
            RelativeLayout.LayoutParams webViewParam = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            ((WebView) findViewById(R.id.lib_social_webview)).setLayoutParams(webViewParam);

        }

        sPrefs = getSharedPreferences(Consts.SP_FILE_NAME, MODE_PRIVATE);

        // Saved character info has the form "idN,M". An empty value or "id0" keeps the layout's
        // images and only attaches the touch effect; any other value reapplies the saved images.
        String currentCharacter = sPrefs.getString(Consts.GLOBALMENU_CHARACTER_INFO, "");
        if ("".equals(currentCharacter) || "id0".equals(currentCharacter)) {
            // デフォルトの場合は読み込むだけ
            for (int i = 0; i < Consts.getGlobalmenuButtonNum(); i++) {
                ImageButton button = (ImageButton) findViewById(Consts.RESOURCE_ID_ARRAY[i]);
                // アニメーションの処理のため、読み込んだボタンのxml定義にOnTouchListenerをtrueになってない場合はイベントセット
                dentGlobalMenu(button);
            }
        } else {
            // Also writes the same value back to preferences and attaches the touch effect to
            // every menu button.
            changeGlobalMenuImage(currentCharacter);
        }

        if (Consts.hideGlobalMenuAtAppLaunch()) {
            globalmenu.setVisibility(View.GONE);
        }

        DLog.setDebuggable(Consts.isDebugable());

		NotificationUtilities.initAndRunNotification(this);

        // The launch Intent's data URI is given to the tracker as campaign info.
        Uri startUri = getIntent().getData();
        TrackerWrapper.init(getApplicationContext());
        TrackerWrapper.setCampaign(startUri);

        if (Consts.isPlaySound()) {
            // Lets the hardware volume keys control the music stream while this activity is in
            // front.
            setVolumeControlStream(AudioManager.STREAM_MUSIC);
        }
        // Registers the purchase-result listener and starts the billing helper unless purchases
        // through it are switched off.
        if (!Consts.WITHOUT_USING_GL_PURCHASE) {
            initIab();
        }

        // Send to CYLauncher server find under age
        MinorsDialogAccessor.getInstance(this).sendToCYLauncherServer();
    }



    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onPause() {

        // Sound is paused before `super.onPause()`, then the app is flagged inactive and
        // `MessageSender` handlers get ADJUST_ON_PAUSE.
        if (Consts.isPlaySound()) {
			getSoundManager().pauseActivity();
		}

        super.onPause();
    	Consts.isAppNotActive = true;
        MessageSender.getInstance().notifyHandlers(this, MessageSender.ADJUST_ON_PAUSE, null);
	}

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onResume() {
        // Both setup calls return at once after their first run, so only the first resume looks up
        // the views, builds the headers and loads the start page.
        hideToast();
        setUpReloadButton();
        setUpWebView();
    	Consts.isAppNotActive = false;

        String param = NotificationUtilities.parseParametersString(getIntent());
        // A notification intent that carries parameters loads `PUSH_LINK` plus those parameters
        // with the headers; it comes after `setUpWebView`, so it replaces the start page being
        // loaded.
        if (!param.isEmpty()) {
            String newUrl = Consts.PUSH_LINK + param;

            DLog.e(Consts.TAG, "the new url is " + newUrl);
            DLog.e(Consts.TAG, "the top url is " + Consts.GLOBALMENU_00_LINK);

            mWebView.loadUrl(newUrl, mHeaders);
        }

        if (Consts.isPlaySound()) {
			getSoundManager().resumeActivity();
		}
        super.onResume();

        // Pre-registration deep link: a VIEW intent whose URI has a non-empty "prereg" query
        // parameter posts that value to the API. The outcome is only logged.
        if (Intent.ACTION_VIEW.equals(getIntent().getAction())) {

            Uri uri = getIntent().getData();

            if (uri != null && !TextUtils.isEmpty(uri.getQueryParameter("prereg"))) {
                JSONObject json = JsonUtils.createPreRegistrationJson(this, uri.getQueryParameter("prereg"));

                AsyncHttpResponseHandler jsonHandler = new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int status, Header[] headers, byte[] content) {
                        DLog.d(Consts.TAG, "Pre-registration post is success");
                    }

                    @Override
                    public void onFailure(int status, Header[] headers, byte[] content, Throwable error) {
                        DLog.d(Consts.TAG, "Pre-registration post is failure");
                    }
                };

                JsonUtils.postJson(MainActivity.this, Consts.API_SET_URL, json, jsonHandler);
                // posted once per link, not again at the next resume
                getIntent().setAction(null);
            }
        }

        // The opening video is shown only when enabled, not yet marked as played and not launched
        // from the recovery button. Otherwise handlers get ADJUST_ON_RESUME right away.
        boolean playedMovie = sPrefs.getBoolean("played_movie_key", false);
        if (Consts.isPlayingVideo() && !playedMovie && !getIntent().getBooleanExtra("isRecoveryButton", false)) {
            Intent intent = new Intent(this, VideoPlayerActivity.class);
            intent.putExtra("videofilepath", "opening.mp4");
            intent.setAction(Intent.ACTION_VIEW);
            // The request code comes from resources so `onActivityResult` can tell the video
            // result apart from billing results.
            this.startActivityForResult(intent, getResources().getInteger(R.integer.request_id_video_activity));
        } else {
            MessageSender.getInstance().notifyHandlers(this, MessageSender.ADJUST_ON_RESUME, null);
        }
    }

    /**
     * The listener is set before `initiation` so no result can arrive without a receiver. Debug
     * mode is passed on to the billing library when this app is debuggable.
     */
    private void initIab() {
    	if(Consts.isDebugable()){
    		jp.co.obraria.app.android.lib.iab.v3.util.Consts.setDebugMode(true);
    	}
        IabUtilities.getUtilitiesObj().setResultReturnedListener(new IabUtilities.OnResultReturnedListener() {
			
			// Subscription and non-consumable results are received with empty bodies; only
			// consumable items are handled below.
			@Override
			public void OnSubscriptionReturned(ArrayList<String> skuList, ArrayList<String> consumedPurchaseDataList, ArrayList<String> continuationTokenList, ArrayList<String> consumedPurchaseSignatureList) {
				
			}
			
			@Override
			public void OnNonConsumableItemsReturned(Purchase purchase, String sku) {
										
			}
			
			@Override
            public void OnItemsReturned(Purchase purchase, String sku) {

                DLog.d(Consts.TAG, "#OnItemsReturned" + " purchase: " + purchase);
                DLog.d(Consts.TAG, "#OnItemsReturned" + " purchase.getOrderId(): " + purchase.getOrderId());

                String orderId;
                // Purchases with an empty order id, such as test purchases, get a synthetic id of
                // the test string, "__" and the purchase token. For example, token "abc" gives the
                // test string followed by "__abc".
                orderId = (!purchase.getOrderId().equals("") ? purchase.getOrderId() :
                        Consts.getTestPurchaseString() + "__" + purchase.getToken());

                // v2 confirms with the server JSON API; the legacy path below builds an unencoded
                // query string that is later encoded with `Popgate`.
                if (Consts.isUseBillingV2()) {
                    postConfirmPaymentJson(purchase, orderId);
                } else {
                    // Field order is bid, receipt, result, purchaseData, signature, with result
                    // always "0". For example, bid "b1" and orderId "o1" start the string as
                    // "bid=b1&receipt=o1&result=0&...".
                    String queryParam = String.format("bid=%s&receipt=%s&result=%s&purchaseData=%s&signature=%s"
                            , purchase.getDeveloperPayload(), orderId, "0", purchase.getOriginalJson(), purchase.getSignature());

                    DLog.d(Consts.TAG, "#OnItemsReturned" + " params: " + queryParam);
                    DLog.d(Consts.TAG, "#OnItemsReturned" + " encoded: " + Popgate.encode(queryParam));

                    //check if purchase(=consume) is actually finished
                    if (sku.equals(IabUtilities.PURCHASE_FINISHED)) {
                        //Show the shop result page
                        if (mBillingRequestParams == null) {
                            IabUtilities.error(purchase + " did not call postUrl() because mBillingRequestParams is null.");
                            return;
                        }
                        if (mBillingRequestParams.containsKey("url")) {
                            setResultPage(purchase, orderId, queryParam);
                        } else {
                            IabUtilities.error("result url not set. developer payload = " + mBillingRequestParams.get("bid"));
                        }
                        //call the API request
                    } else {
                        // The billing library's preferences hold a boolean keyed by orderId; when
                        // it is true the order was already reported and no request is sent. Any
                        // other sku value reaches this branch.
                        boolean oldToken = getSharedPreferences(jp.co.obraria.app.android.lib.iab.v3.util.Consts.SP_FILE_NAME,
                                MODE_PRIVATE).getBoolean(orderId, false);
                        if (oldToken) {
                            DLog.d(Consts.TAG, "#sendBillingLog() handled orderId = " + orderId + "no need to send to server");
                        } else {

                            sendBillingApi(purchase, orderId, queryParam, sku);
                        }
                    }
                }
            }
        });
        
    	IabUtilities.getUtilitiesObj().initiation(this);
    }

    /**
     * Posts the encoded query as form field "q" to `BILLING_API`, with a user agent and
     * X-CY-IDENTIFY header built the same way as the WebView's. Status "OK" marks the order,
     * tracks revenue and notifies SEND_TRANSACTION; "NOTICE" only marks it, and any other status
     * sends an unexpected-result event. On HTTP failure the order is not marked.
     */
    private void sendBillingApi(final Purchase purchase, final String orderId, final String queryParam, final String sku) {
        //build request params using https with encoded query params
        RequestParams httpParams = new RequestParams();
        httpParams.put("q", Popgate.encode(queryParam));
        AsyncHttpClient httpClient = new AsyncHttpClient();
        // User agent is the launcher's agent plus `UA_SUFFIX` plus the app version name, the same
        // suffix that `setUpWebView` appends to the WebView's agent.
        httpClient.setUserAgent(CyLauncherManager.getInstance().getUserAgent() + Consts.UA_SUFFIX + Utilities.getVersionName(MainActivity.this));
        httpClient.addHeader("X-CY-IDENTIFY", UserId.getAppIdWithPopGate(MainActivity.this));

        DLog.d(Consts.TAG, "Consts.BILLING_API: " + Consts.BILLING_API);
        DLog.d(Consts.TAG, "send params: " + queryParam);


        // Two tracker events are sent before the request so every attempt is counted, whatever the
        // outcome.
        TrackerWrapper.sendEvent(IabUtilities.GA_CATOGORY
                , IabUtilities.GA_VERIFICATION_SITUATION
                , "sent when billing api " + queryParam, 1L);

        TrackerWrapper.sendEvent(IabUtilities.GA_CATOGORY
                , "\u5168\u3066BillingAPI request"
                , "sent when billing api " + queryParam + " extra = " + sku, 1L);

        httpClient.post(Consts.BILLING_API, httpParams, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int status, Header[] headers, byte[] content) {
                try {
                    DLog.d(Consts.TAG, "#sendBillingLog() httpClient.onSuccess() status = " + status + ", content = " + new String(content));

                    JSONObject json = new JSONObject(new String(content));
                    String apiStatus = json.getString("status");
                    if (apiStatus.equalsIgnoreCase("OK")) {
                        IabUtilities.getUtilitiesObj().updateSharedPref(orderId);
                        TrackerWrapper.sendEvent(IabUtilities.GA_CATOGORY, "\u6709\u52b9\u306aBillingAPI request", "[response OK] " + queryParam + " extra = " + sku, 1L);

                        // Defaults used when the SKU price lookup throws: price "0" and currency
                        // "JPY".
                        String itemPrice = "0";
                        String currencyCode = "JPY";
                        try {
                            // リストから購入商品の価格を取得
                            Map<String, String> map = IabUtilities.getUtilitiesObj().getSkuPrice(purchase.getSku());
                            itemPrice = map.get("price");
                            String shopCurrencyCode = map.get("currency_code");
                            // An empty currency code from the store keeps the "JPY" default.
                            if (!shopCurrencyCode.equals("")) currencyCode = shopCurrencyCode;
                        } catch (Exception e) {
                            StringWriter sw = new StringWriter();
                            PrintWriter pw = new PrintWriter(sw);
                            e.printStackTrace(pw);

                            Consts.saveException(e);

                            IabUtilities.error("#setResultPage() unable to get itemPrice e = " + sw.toString());
                        }

                        // Strips everything except digits, '.' and '|' before parsing: for example
                        // "¥1,200" becomes "1200" and "$0.99" becomes "0.99".
                        String gaPrice = itemPrice.replaceAll("[^0-9|.]","");

                        DLog.d(Consts.TAG, "#setResultPage itemPrice = " + gaPrice + ", productName = " + itemPrice);
                        DLog.d(Consts.TAG, "price = " + gaPrice + ", currency_code = " + currencyCode);

                        TrackerWrapper.sendTransaction(orderId, Double.valueOf(gaPrice),
                                Consts.GA_TRANSACTION_AFFILIATION, 0, 0, purchase.getSku(),
                                itemPrice, 1, "\u30a2\u30d7\u30ea\u5185\u8ab2\u91d1", currencyCode);
                        // Fetched a second time so extra keys can go into the map sent to
                        // handlers. If the lookup throws one of the caught exceptions, handlers
                        // receive a null map.
                        Map<String, String> productInfo = null;
                        try {
                            productInfo = IabUtilities.getUtilitiesObj().getSkuPrice(purchase.getSku());
                            productInfo.put("sku", purchase.getSku());
                        } catch (RemoteException e) {
                            Consts.saveException(e);
                            DLog.e(Consts.TAG, e.getMessage());
                        } catch (JSONException e) {
                            Consts.saveException(e);
                            DLog.e(Consts.TAG, e.getMessage());
                        }
                        MessageSender.getInstance().notifyHandlers(MainActivity.this, MessageSender.SEND_TRANSACTION, productInfo);
                    } else if (apiStatus.equalsIgnoreCase("NOTICE")) {
                        IabUtilities.getUtilitiesObj().updateSharedPref(orderId);
                        return;
                    } else {
                        TrackerWrapper.sendEvent(IabUtilities.GA_CATOGORY, IabUtilities.GA_UNEXPECTED_SITUATION
                                , "unexpected result from billing API content = " + new String(content), 1L);
                    }

                } catch (Exception e) {
                    Consts.saveException(e);
                }
            }

            @Override
            public void onFailure(int status, Header[] headers, byte[] content, Throwable error) {
            }
        });
    }

    /**
     * Runs once the billing library reports the consume as finished. It POSTs "q=" plus the
     * encoded query to the request's "url" inside the WebView, so the page shows the purchase
     * result; revenue is then tracked.
     */
    private void setResultPage(final Purchase purchase, final String orderId, final String q) {
        String resultURL = mBillingRequestParams.get("url");

        DLog.d(Consts.TAG, "#setResultPage resultURL:" + resultURL);

        String encodeParams = Popgate.encode(q);
        DLog.d(Consts.TAG, "#setResultPage postUrl() encodeParams = " + encodeParams);
        String postData = "q=" + encodeParams;

        TrackerWrapper.sendEvent(IabUtilities.GA_CATOGORY, "IabResultPage", "sent when PURCHASE_FINISHED " + q, 1L);
        DLog.d(Consts.TAG, "#setResultPage postUrl() postData = " + postData);
        mWebView.postUrl(resultURL, postData.getBytes());
        DLog.d(Consts.TAG, "#setResultPage postUrl() resultUrl = " + resultURL + ", q = " + q);
        
        String sku = purchase.getSku();
        String itemPrice = "";
        String currencyCode = "";
        try {
        	// リストから購入商品の価格を取得
            Map<String, String> map = IabUtilities.getUtilitiesObj().getSkuPrice(sku);
            itemPrice = map.get("price");
            currencyCode = map.get("currency_code");
            // Unlike the billing API path, there is no default price here: tracking stops when
            // price or currency is empty, but the result page has already been requested.
            if(TextUtils.isEmpty(itemPrice) || TextUtils.isEmpty(currencyCode)) return;
        } catch (Exception e) {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            e.printStackTrace(pw);

            Consts.saveException(e);

            IabUtilities.error("#setResultPage() unable to get itemPrice e = " + sw.toString());
            return;
        }
        
        String gaPrice = itemPrice.replaceAll("[^0-9|.]","");
        
        DLog.d(Consts.TAG, "#setResultPage itemPrice = " + gaPrice + ", productName = " + itemPrice);
        DLog.d(Consts.TAG, "price = " + gaPrice + ", currency_code = " + currencyCode);
        
        TrackerWrapper.sendTransaction(orderId, Double.valueOf(gaPrice),
                Consts.GA_TRANSACTION_AFFILIATION, 0, 0, sku,
                itemPrice, 1, "\u30a2\u30d7\u30ea\u5185\u8ab2\u91d1", currencyCode);

        Map<String, String> productInfo = null;
        try {
            productInfo = IabUtilities.getUtilitiesObj().getSkuPrice(sku);
            productInfo.put("sku", sku);
            // Stores the same currency code that was read a few lines above, so handlers get it
            // alongside "sku" and the store's price data.
            productInfo.put("currency_code", currencyCode);
        } catch (RemoteException e) {
            Consts.saveException(e);
            DLog.e(Consts.TAG, e.getMessage());
            return;
        } catch (JSONException e) {
            Consts.saveException(e);
            DLog.e(Consts.TAG, e.getMessage());
            return;
        }
        MessageSender.getInstance().notifyHandlers(MainActivity.this, MessageSender.SEND_TRANSACTION, productInfo);
    }

    /**
     * Sends the raw purchase fields to the JSON API, using the purchase's own order id rather than
     * the derived one. The reply's header.status and the first response element's data.price
     * decide the outcome.
     */
    private void postConfirmPaymentJson(final Purchase purchase, final String orderId) {
        JSONObject json = JsonUtils.createConfirmPaymentJson(this,
                purchase.getToken(),
                purchase.getPurchaseState(),
                purchase.getDeveloperPayload(),
                purchase.getOriginalJson(),
                purchase.getSignature(),
                purchase.getOrderId()
        );

        AsyncHttpResponseHandler jsonHandler = new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int status, Header[] headers, byte[] content) {
                DLog.d(Consts.TAG, "postConfirmPaymentJson() is success");
                String stringContent = new String(content);

                DLog.d(Consts.TAG, "status = " + status + ", content = " + stringContent);

                try {
                    JSONObject json = new JSONObject(stringContent);
                    String apiStatus = json.getJSONObject("header").getString("status");

                    JSONArray response = json.getJSONArray("response");
                    JSONObject data = response.getJSONObject(0).getJSONObject("data");
                    String price = data.getString("price");
                    // A price of "-1" returns before the order is marked and before the WebView is
                    // sent back to the shop page.
                    if (price.equals("-1")) {
                        return;
                    }

                    // Status "200" marks the order, tracks the transaction and notifies handlers;
                    // any other status only marks the order so it is not reported again.
                    if (apiStatus.equalsIgnoreCase("200")) {
                        IabUtilities.getUtilitiesObj().updateSharedPref(orderId);
                        TrackerWrapper.sendEvent(IabUtilities.GA_CATOGORY, "\u6709\u52b9\u306aBillingAPI request", "", 1L);

                        String itemPrice = "0";
                        String currencyCode = "JPY";
                        try {
                            // リストから購入商品の価格を取得
                            Map<String, String> map = IabUtilities.getUtilitiesObj().getSkuPrice(purchase.getSku());
                            itemPrice = map.get("price");
                            String shopCurrencyCode = map.get("currency_code");
                            if (!shopCurrencyCode.equals("")) currencyCode = shopCurrencyCode;
                        } catch (Exception e) {
                            StringWriter sw = new StringWriter();
                            PrintWriter pw = new PrintWriter(sw);
                            e.printStackTrace(pw);

                            Consts.saveException(e);

                            IabUtilities.error("unable to get itemPrice e = " + sw.toString());
                        }

                        String gaPrice = itemPrice.replaceAll("[^0-9|.]","");

                        DLog.d(Consts.TAG, "itemPrice = " + gaPrice + ", productName = " + itemPrice + ", currency_code = " + currencyCode);
                        TrackerWrapper.sendTransaction(orderId, Double.valueOf(gaPrice),
                                Consts.GA_TRANSACTION_AFFILIATION, 0, 0, purchase.getSku(),
                                itemPrice, 1, "\u30a2\u30d7\u30ea\u5185\u8ab2\u91d1", currencyCode);
                        Map<String, String> productInfo = null;
                        try {
                            productInfo = IabUtilities.getUtilitiesObj().getSkuPrice(purchase.getSku());
                            productInfo.put("sku", purchase.getSku());
                        } catch (RemoteException e) {
                            Consts.saveException(e);
                            DLog.e(Consts.TAG, e.getMessage());
                        } catch (JSONException e) {
                            Consts.saveException(e);
                            DLog.e(Consts.TAG, e.getMessage());
                        }
                        MessageSender.getInstance().notifyHandlers(MainActivity.this, MessageSender.SEND_TRANSACTION, productInfo);
                    } else {
                        IabUtilities.getUtilitiesObj().updateSharedPref(orderId);
                    }

                } catch (Exception e) {
                    Consts.saveException(e);
                }

                // Reached after any handled reply or parse exception, except the "-1" case; it
                // returns the page to the "#point" anchor of the request's url.
                mWebView.loadUrl(mBillingRequestParams.get("url") + "#point");
            }

            @Override
            public void onFailure(int status, Header[] headers, byte[] content, Throwable error) {
                DLog.d(Consts.TAG, "postConfirmPaymentJson() is failure");

                mWebView.loadUrl(mBillingRequestParams.get("url") + "#point");
            }
        };

        JsonUtils.postJson(this, Consts.API_SET_URL, json, jsonHandler);
    }
    
    private void setUpReloadButton() {
    	// Views are looked up only once; later calls return as soon as all three are held.
    	if (mReloadLayout != null && mReloadButton != null && mProgressBar != null)  return;
    	mReloadLayout = (RelativeLayout)findViewById(R.id.lib_social_reload_layout);
        mReloadButton = (Button)findViewById(R.id.lib_social_reload_button);
        mProgressBar = (ProgressBar)findViewById(R.id.lib_social_progress_bar);
    }

    @Override
    public void onDestroy() {

        DLog.d(Consts.TAG, "Destroying helper.");
        // The billing helper is released before the activity itself is torn down.
        IabUtilities.getUtilitiesObj().destory();  
        super.onDestroy();
     }

    @SuppressLint("SetJavaScriptEnabled")
	private void setUpWebView() {
    	// Runs its body once per activity instance: after the first pass both the WebView and the
    	// headers are set, and every later call returns here.
    	if (mWebView != null && mHeaders != null) return;
    	
    	mWebView = (WebView) findViewById(R.id.lib_social_webview);
        mWebView.setVerticalScrollbarOverlay(true);
        if (Consts.getWebViewPermeation()) {
            // Fully transparent background, so whatever lies behind the WebView shows through.
            mWebView.setBackgroundColor(0x00000000);
        }
        WebSettings webSettings = mWebView.getSettings();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // From KitKat on, pages use their viewport tag, start zoomed out to fit and show no
            // zoom controls.
            webSettings.setUseWideViewPort(true);
            webSettings.setLoadWithOverviewMode(true);
            webSettings.setBuiltInZoomControls(false);
            webSettings.setDisplayZoomControls(false);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            // Fixes text at 100% so the system font-size setting does not rescale page text.
            webSettings.setTextZoom(100);
        }

        // No caching by default. The block at the end of this method switches to `LOAD_DEFAULT`
        // when the WebView cache flag is on.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setSaveFormData(true);

        // v2 mode also enables the database API and stores its data in a separate "localstorage"
        // app directory; otherwise only DOM storage is enabled and the files directory is used.
        if (Consts.isUseBillingV2()) {
            webSettings.setDomStorageEnabled(true);
            webSettings.setDatabaseEnabled(true);

            webSettings.setDatabasePath(
                    getApplicationContext()
                            .getDir("localstorage", Context.MODE_PRIVATE)
                            .getPath());
        } else {
            webSettings.setDomStorageEnabled(true);
            webSettings.setDatabasePath(getFilesDir().getAbsolutePath());
        }

        webSettings.setAppCacheEnabled(true);

        webSettings.setJavaScriptEnabled(true);

        // The suffix and version are appended only if not already present, so the agent does not
        // grow each time this runs. For example, version "1.2.3" is appended once as `UA_SUFFIX`
        // plus "1.2.3".
        if (!webSettings.getUserAgentString().contains(Consts.UA_SUFFIX + Utilities.getVersionName(this))) {
        	webSettings.setUserAgentString(webSettings.getUserAgentString() + Consts.UA_SUFFIX + Utilities.getVersionName(this));
        }
        // The composed agent is shared with the notification code so its requests identify the
        // same way.
        NotificationUtilities.setUserAgent(webSettings.getUserAgentString());

        DLog.d(Consts.TAG, webSettings.getUserAgentString());
        
        CyWebViewClient webViewClient = new CyWebViewClient(this);
        mWebView.setWebViewClient(webViewClient);
        // The "android" name is bound to the plain bridge when sound is on, to the crypt bridge
        // when only crypt sound is on, and to neither otherwise.
        if (Consts.isPlaySound()) {
            mJSBridge = new JSBridge(this, mWebView);
            mWebView.addJavascriptInterface(mJSBridge, "android");
        } else if (Consts.isPlaySoundCrypt()) {
			mWebView.addJavascriptInterface(new JSBridgeCrypt(this, mWebView), "android");
		}
        // Each bridge is reachable from page script under its own global name, for example
        // `window.android_gm` for the menu bridge.
        mJSBridgeGlobalMenu = new JSBridgeGlobalMenu(this, mWebView);
        mWebView.addJavascriptInterface(mJSBridgeGlobalMenu, "android_gm");
        mJSBridgeYouTube = new JSBridgeYouTube(this, mWebView);
        mWebView.addJavascriptInterface(mJSBridgeYouTube, "android_youtube");
        mJSBridgeSendToGA = new JSBridgeSendToGA();
        mWebView.addJavascriptInterface(mJSBridgeSendToGA, "android_sendtoga");
        mJSBridgeSendToAppDriver = new JSBridgeSendToAppDriver(this);
        mWebView.addJavascriptInterface(mJSBridgeSendToAppDriver, "android_appdrive");
        mJSBridgeSendToParty = new JSBridgeSendToParty(this);
        mWebView.addJavascriptInterface(mJSBridgeSendToParty, "android_party");
        mJSBridgeSendToSdk = new JSBridgeSendToSdk(this);
        mWebView.addJavascriptInterface(mJSBridgeSendToSdk, "android_sdk");
        mJsBridgeNotification = new JsBridgeNotification(this, MessageSender.getInstance());
        mWebView.addJavascriptInterface(mJsBridgeNotification, "android_notification");
        
        mHeaders = new HashMap<String, String>();
        // Two app identifiers go under separate header names, both produced by `UserId` helpers.
        mHeaders.put("X-CY-IDENTIFY", UserId.getAppIdWithPopGate(this));
        mHeaders.put("X-CY-OLD-IDENTIFY", UserId.getUuidWithPopGate(this));

        String lsId = Reader.getLsIdentify(this, new Encoder(Consts.getSecretKeyForLsRound())).toString();
        DLog.d(Consts.TAG, "LSID = " + lsId);
        mHeaders.put("X-LS-ROUND-IDENTIFY", lsId);

        String lsIdV2 = Reader.getLsIdentifyV2(this).toString();
        try {
            // Decryption here only feeds the debug log; a failure is saved and the header is still
            // sent with the stored value.
            DLog.d(Consts.TAG, "LSID_v2 = " + new Encoder(Consts.getSecretKeyForLsRound()).decrypt(lsIdV2));
        } catch (Exception e) {
            Consts.saveException(e);
        }
        mHeaders.put("X-LS-ROUND-IDENTIFY-V2", lsIdV2);

        // Stays an empty header value if reading, encrypting or URL-encoding the ad id info
        // throws.
        String customDimension = "";
        try {
            String advertisingIdInfo = Reader.getAdIdInfo(this).toString();
            customDimension = URLEncoder.encode(
                    new Encoder(Consts.getSecretKeyForLsRound()).encrypt(advertisingIdInfo)
                    , "UTF-8"
            );
        } catch (Exception e) {
            Consts.saveException(e);
        }

        mHeaders.put("X-ADVERTISING-IDENTIFY", customDimension);

        // The same map is published through `Consts` so code outside this activity can send the
        // same headers.
        Consts.setExtraHeaders(mHeaders);

        String load_link;
        // Start page by launch extras: "isRecoveryButton" wins over "isFacebookButton", and with
        // neither the initial link is used.
        if (getIntent().getBooleanExtra("isRecoveryButton", false)) {
            load_link = Consts.RECOVERY_LINK;
        } else if (getIntent().getBooleanExtra("isFacebookButton", false)) {
        	load_link = Consts.FACEBOOK_LINK;
        } else {
        	load_link = Consts.INIT_LINK;
        }

        mWebView.loadUrl(load_link, mHeaders);

        // Applied after the first load starts: the app cache gets 8 MiB (1024 * 1024 * 8 =
        // 8,388,608 bytes) in the cache directory, and the cache mode becomes `LOAD_DEFAULT`.
        if (Consts.DOSE_USE_WEBVIEW_CACHE) {
            mWebView.getSettings().setDomStorageEnabled(true);
            mWebView.getSettings().setAppCacheMaxSize(1024 * 1024 * 8);
            String appCachePath = getApplicationContext().getCacheDir().getAbsolutePath();
            mWebView.getSettings().setAppCachePath(appCachePath);
            mWebView.getSettings().setAllowFileAccess(true);
            mWebView.getSettings().setAppCacheEnabled(true);
            mWebView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        }
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back key: when the WebView exists, a set "back_key_state_key" flag swallows the key and
        // history is walked back. With no history, sound is stopped and the activity finishes,
        // after which the key still reaches `super`.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
        	DLog.d(Consts.TAG, "onKeyDown() Click back key");
            if (mWebView != null) {

                if (sPrefs.getBoolean("back_key_state_key", false)) {
                	DLog.d(Consts.TAG, "onKeyDown() Disable back key");
                    return true;
                }

                if (mWebView.canGoBack()) {
                	DLog.d(Consts.TAG, "onKeyDown() Go back");
                    mWebView.goBack(); 
                    DLog.d(Consts.TAG, mWebView.getUrl() + "");
                    try {
                        // Blocks the calling thread for 100 ms after starting the back navigation;
                        // an interrupt is only saved.
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        Consts.saveException(e);
                    }
                    return true;
                } else {
                	DLog.d(Consts.TAG, "onKeyDown() Finish app");

                    getSoundManager().stopBgm();
                    getSoundManager().stopVoice();
                    getSoundManager().releaseSE();

                    // Marked inactive before `finish()` so other code sees the app as not active
                    // while it closes.
                    Consts.isAppNotActive = true;
                    finish();
                }
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Compares the clicked view's id with every menu model. A match either reloads the page
     * (special reload link) or loads its link with the headers, and sends a button event labelled
     * with the model's label.
     */
    public void onButtonClick(View view) {
	     boolean isPlayedMenuSound = false;
	     for (GlobalMenuModel btnModel : Consts.mGLOBALMenuModelArray) {
            if (view.getId() ==  btnModel.getResourceId()) {
            String link = btnModel.getGlobalMenuLink();
                if (link.equals(Consts.GLOBALMENU_RELOAD_WEBVIEW)) {
                    mWebView.reload();
                } else {
                    mWebView.loadUrl(link, mHeaders);
                }
				TrackerWrapper.sendEvent(Consts.GA_MAIN_ACTIVITY_BUTTON_CATEGORY, Consts.GA_BUTTON_ACTION, btnModel.getGlobalMenuLinkLabel(), 1L);
				// If several models matched, the last match decides whether the menu sound plays.
				isPlayedMenuSound = btnModel.getPlaySoundMode();
            }
	    }
		// Sound plays only when menu sound is enabled, a file name is set and the matched model
		// asks for it.
		if (Consts.isPlayedMenuSound() && !Consts.getMenuSoundFileName().equals("") && isPlayedMenuSound) {
            ClientSeManager.getInstance().play(Consts.getMenuSoundFileName());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// A video result marks the movie as played only when it comes back as RESULT_CANCELED, so
    	// other result codes leave the video to run again on the next resume.
    	if (requestCode == getResources().getInteger(R.integer.request_id_video_activity)) {
    		if (resultCode == RESULT_CANCELED) {
        		sPrefs.edit().putBoolean("played_movie_key", true).commit();
    		}
    	} else {
            // Any other request code is treated as a store purchase result: the raw purchase data
            // and signature are logged to the tracker when present, then the result goes to the
            // billing library.
            if (data != null) {
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd HH:mm:ss");
                String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
                String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
                if (purchaseData != null || dataSignature != null) {
                    TrackerWrapper.sendEvent("CYIabLibrary", "all data from Google Play", dateFormat.format(new Date()) + " purchaseData is " + purchaseData + " dataSignature is " + dataSignature, 1L);
                }
            }
            IabUtilities.getUtilitiesObj().handleInAppResult(requestCode, resultCode, data);
        }
    }

    /**
     * Needs the views from `setUpReloadButton` and `setUpWebView`, both first run in `onResume`.
     * Showing either loads the bundled error.html into the WebView without headers, or swaps the
     * WebView for the native reload layout with the button shown; hiding always restores the
     * WebView.
     */
    public void setReloadLayoutVisibility(boolean isVisible) {
    	if (isVisible) {
            if (Consts.isUseReloadHtml()) {
                String url = "file:///android_asset/error.html";
                mWebView.loadUrl(url);
            } else {
                mReloadButton.setVisibility(View.VISIBLE);
                mProgressBar.setVisibility(View.GONE);

                mReloadLayout.setVisibility(View.VISIBLE);
                mWebView.setVisibility(View.GONE);
            }
		} else {
    		mReloadLayout.setVisibility(View.GONE);
    		mWebView.setVisibility(View.VISIBLE);
    	}
    }

    /**
     * Reloads the current URL with the headers, or the initial link if the WebView has none, and
     * replaces the button with the progress bar until the layout is hidden again.
     */
    public void onClickReloadButton(View view) {
    	int id = view.getId();
    	if (id == R.id.lib_social_reload_button) {
    		if (mWebView != null) {
    			String url = mWebView.getUrl();
    			if (TextUtils.isEmpty(url)) {
    				mWebView.loadUrl(Consts.INIT_LINK, mHeaders);
    			} else {
    				mWebView.loadUrl(url, mHeaders);
    			}
    			mReloadButton.setVisibility(View.GONE);
    			mProgressBar.setVisibility(View.VISIBLE);
    		}
    	}
    }

    public void inAppToast(String purchased) {
    	// Has an empty body; callers get no visible effect.
    	return;
    }

    @Override
    public void onUserLeaveHint() {
    	return;
    }

	public void hideToast() {
		return;
	}

    public void notifyAppDriverHandler() {
        // Forwards an APPDRIVER event to the registered `MessageSender` handlers.
        MessageSender.getInstance().notifyHandlers(MainActivity.this, MessageSender.APPDRIVER, null);
    }

    /**
     * Reports a purchase made outside the store flow: the price is stripped to digits and dots and
     * parsed, as in the other paths, and an order id is built from a fixed prefix, the app id and
     * the current time.
     */
    public void notifyBillingResult(String sku, String price, String currencyCode){
        String gaPrice = price.replaceAll("[^0-9|.]", "");

        DLog.d(Consts.TAG, "#notifyPartyHandler gaPrice = " + gaPrice + ", productName = " + price + ", currency_code = " + currencyCode);

        // The timestamp has one-second resolution, so two reports from the same app within one
        // second share an order id.
        String orderId = "MyCard_" + UserId.getAppId(this) + "_" + getNowDateAndTime();
        TrackerWrapper.sendTransaction(orderId, Double.valueOf(gaPrice),
                Consts.GA_TRANSACTION_AFFILIATION, 0, 0, sku,
                price, 1, "\u30a2\u30d7\u30ea\u5185\u8ab2\u91d1", currencyCode);

        // Unlike the store paths, this map holds only the three given values rather than the
        // store's SKU details.
        Map<String, String> productInfo = new HashMap<String, String>();
        productInfo.put("sku", sku);
        productInfo.put("price", price);
        productInfo.put("currency_code", currencyCode);
        MessageSender.getInstance().notifyHandlers(MainActivity.this, MessageSender.SEND_TRANSACTION, productInfo);
    }

    public static String getNowDateAndTime(){
        // 14-digit local time stamp in the form yyyyMMddHHmmss.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
        Date date = new Date(System.currentTimeMillis());
        return dateFormat.format(date);
    }

    public void notifyTutorialClear(){
        // Forwards a URL_TRACK event to the registered handlers with no payload.
        MessageSender.getInstance().notifyHandlers(
                MainActivity.this
                , MessageSender.URL_TRACK
                , null);
    }

    public MainActivitySoundManager getSoundManager() {
        return mSoundManager;
    }

    /**
     * Input has the form "idN,M". N 0 uses the default image array and ignores M. Any other N
     * needs M equal to 1; then entry N-1 of the character array names a further array of images.
     * For example "id3,1" reads entry 2. Any other M logs and returns with nothing changed or
     * saved.
     */
    public void changeGlobalMenuImage(String characterInfo){
        String[] infoListData = characterInfo.split(",");
        // Removes the first "id" and parses the rest, so "id3" gives 3; a part without a number
        // makes `parseInt` throw.
        int number = Integer.parseInt(Pattern.compile("id").matcher(infoListData[0]).replaceFirst(""));

        TypedArray array = null;
        if (number == 0) {
            array = getResources().obtainTypedArray(R.array.id0_globalmenu_items);
        } else {
            if (Integer.parseInt(infoListData[1]) == 1) {
                array = getResources().obtainTypedArray(R.array.character_globalmenu_1);
            } else {
                DLog.d("globalmenu", "引数が不正なもの");
            }

            if (array == null) return;

            // N starts at 1 for characters, hence the index N-1; the outer array is recycled once
            // its entry is read.
            int resource = array.getResourceId(number-1, 0);
            array.recycle();
            array = getResources().obtainTypedArray(resource);
        }

        // The i-th menu model's button gets the i-th image, resource 0 if the array is shorter,
        // and the touch effect is attached again.
        for (int i = 0; i < Consts.mGLOBALMenuModelArray.length; i++ ) {
            ImageButton button = (ImageButton) findViewById(Consts.mGLOBALMenuModelArray[i].getResourceId());
            button.setBackgroundResource(array.getResourceId(i, 0));
            // キャラ変更があった後に再びイベントをセットするので、キャラ変後にボタンを付けしたらイベントセット
            dentGlobalMenu(button);
        }
        array.recycle();

        // Saved only after the images were applied, and it is the value `onCreate` reads back at
        // the next launch.
        SharedPreferences.Editor prefsEditor = getSharedPreferences(Consts.SP_FILE_NAME
                , Context.MODE_PRIVATE).edit();
        prefsEditor.putString(Consts.GLOBALMENU_CHARACTER_INFO, characterInfo);
        prefsEditor.commit();
    }

    public void dentGlobalMenu(ImageButton button) {
        // 押している間だけボタンを拡大表示する
        if (Consts.isGlobalmenuButtonAnimation()) {
            // The scale animation is built lazily on the first touch, so it uses the button's
            // measured size, scaling from its center.
            button.setOnTouchListener(new View.OnTouchListener() {
                ScaleAnimation scaleAnim = null;

                @Override
                public boolean onTouch(View v, MotionEvent pushed) {
                    ImageButton imageButton = (ImageButton) v;
                    if (scaleAnim == null) {
                        scaleAnim = new ScaleAnimation(
                                1.f, Consts.getGlobalmenuButtonAnimScale()
                                , 1.f, Consts.getGlobalmenuButtonAnimScale()
                                , imageButton.getMeasuredWidth()/2, imageButton.getMeasuredHeight()/2);
                    }

                    if (pushed.getAction() == MotionEvent.ACTION_DOWN) {

                        // Fill-after keeps the button enlarged until ACTION_UP clears the
                        // animation.
                        scaleAnim.setFillAfter(true);
                        imageButton.startAnimation(scaleAnim);

                    } else if (pushed.getAction() == MotionEvent.ACTION_UP) {

                        imageButton.clearAnimation();

                    }
                    // Returning false leaves the event unconsumed, so the normal click handling
                    // that calls `onButtonClick` still happens.
                    return false;
                }
            });
        }
    }

    public void hideGlobalMenu() {
        // Cleared before the animation so that `updateWebViewSize`, run at animation start, gives
        // the WebView the full height.
        mGlobalMenuAppearEvent = false;
        final LinearLayout globalmenu = (LinearLayout)findViewById(getGlobalMenuIdFromString(mCurrentGlobalMenu));
        if (globalmenu.getVisibility() == View.VISIBLE) {
            Animation hide_animation = AnimationUtils.loadAnimation(this, R.anim.hide_animation);
            hide_animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    updateWebViewSize();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Set GONE only when the animation ends; until then the menu stays visible
                    // while it slides out.
                    globalmenu.setVisibility(View.GONE);
                }
            });
            // アニメーション開始
            globalmenu.startAnimation(hide_animation);
        }
    }
    
    public void appearGlobalMenu() {
        // Set first so that the resize at the end of the animation reserves room for the menu.
        mGlobalMenuAppearEvent = true;
        LinearLayout globalmenu = (LinearLayout)findViewById(getGlobalMenuIdFromString(mCurrentGlobalMenu));
        if (globalmenu.getVisibility() == View.GONE) {
            Animation appear_animation = AnimationUtils.loadAnimation(this, R.anim.appear_animation);
            appear_animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }
                @Override
                public void onAnimationRepeat(Animation animation) {
                }
                @Override
                public void onAnimationEnd(Animation animation) {
                    updateWebViewSize();
                }
            });
            // アニメーション開始
            globalmenu.startAnimation(appear_animation);
            // Made VISIBLE right after the animation starts so it is drawn during it; the GONE
            // check above makes repeat calls do nothing while it is shown.
            globalmenu.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Resizes the WebView after menu changes. The old menu always subtracts its full height.
     * Otherwise the WebView fills the parent while the menu is hidden, or subtracts 77% of the
     * menu height while it is shown, so it overlaps the top 23% of the menu.
     */
    private void updateWebViewSize() {
        LinearLayout globalmenu = (LinearLayout)findViewById(getGlobalMenuIdFromString(mCurrentGlobalMenu));
        WebView webView = (WebView)findViewById(R.id.lib_social_webview);
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) webView.getLayoutParams();
        View parent = findViewById(R.id.lib_social_activity_root_view);
        View globalMenuContainer = globalmenu.getChildAt(0);
        
        int globalMenuHeight = globalMenuContainer.getHeight();

        double ratio = 0.77;

        if ("globalmenu_old".equals(mCurrentGlobalMenu)) {
            lp.height = parent.getHeight() - globalmenu.getHeight();
        } else {
            if (!mGlobalMenuAppearEvent) {
                lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
            } else {
                // For example, a 1920 px parent and a 300 px menu give 1920 - 231 = 1689 px.
                lp.height = (int)(parent.getHeight() - globalmenu.getHeight() * ratio);
            }
        }
        
        webView.setLayoutParams(lp);
    }

    public void selectGlobalMenuName(final String globalMenuName) {
        // Asking for the menu already in use does nothing.
        if (mCurrentGlobalMenu.equals(globalMenuName)) {
            return;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The swap runs on the UI thread because it edits the view tree, which lets
                // page-script bridges call this method directly.
                RelativeLayout parentLayout = (RelativeLayout) findViewById(R.id.webview_footer_layout);

                LinearLayout globalMenu = (LinearLayout) findViewById(getGlobalMenuIdFromString(mCurrentGlobalMenu));

                // 削除
                parentLayout.removeView(globalMenu);

                LayoutInflater inflater = LayoutInflater.from(MainActivity.this);

                // Inflated without a parent and added first, so the parent supplies layout params;
                // these are then set to full width and the height for this menu name.
                LinearLayout globalMenuView = (LinearLayout) inflater.inflate(getGlobalMenuLayoutFileFromString(globalMenuName), null);
                parentLayout.addView(globalMenuView);
                ViewGroup.LayoutParams param = globalMenuView.getLayoutParams();
                param.width = ViewGroup.LayoutParams.MATCH_PARENT;
                param.height = (int) getGlobalMenuHeightWithRatioFromString(globalMenuName);
                globalMenuView.setLayoutParams(param);

                // レイアウト完了後に一度隠してから表示アニメーションを行う
                final LinearLayout newGlobalMenu = globalMenuView;
                // Fires once after layout and removes itself. It hides the new menu and clears the
                // flag so `appearGlobalMenu` sees it as GONE and animates it in. By then
                // `mCurrentGlobalMenu` already holds the new name, so the menu is found by its own
                // id.
                ViewTreeObserver.OnGlobalLayoutListener listener = new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        newGlobalMenu.setVisibility(View.GONE);
                        mGlobalMenuAppearEvent = false;
                        appearGlobalMenu();
                        newGlobalMenu.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                };
                newGlobalMenu.getViewTreeObserver().addOnGlobalLayoutListener(listener);
                // INVISIBLE keeps the view in the layout pass, so the layout listener fires, but
                // it is not drawn until it is animated in.
                globalMenuView.setVisibility(View.INVISIBLE);
                updateGlobalMenuLink(globalMenuName);
                mCurrentGlobalMenu = globalMenuName;
            }
        });
    }

    /**
     * GlobalMenuの文字列からGlobalMenuの横の長さを取得します。
     *
     * @param globalMenuName 操作したいGlobalMenu名
     * @return GlobalMenuの幅
     */
    private float getGlobalMenuWidthFromString(String globalMenuName) {
        // The old menu has a fixed design width of 1200; any other name uses the configured icon
        // width.
        if ("globalmenu_old".equals(globalMenuName)) {
            return 1200.f;
        } else {
            return Consts.getGlobalMenuIconWidth();
        }
    }

    /**
     * GlobalMenuの文字列からGlobalMenuの高さを取得します。
     *
     * @param globalMenuName 操作したいGlobalMenu名
     * @return GlobalMenuの高さ
     */
    private float getGlobalMenuHeightWithRatioFromString(String globalMenuName) {
        // The old menu scales its fixed 195 height by screen width over 1200. For example, a width
        // of 1080 gives 0.9 * 195 = 175.5, which the caller truncates to 175 px.
        if ("globalmenu_old".equals(globalMenuName)) {
            float w = getGlobalMenuWidthFromString(globalMenuName);
            float h = 195.f;
            return mDeviceWidth / w * h;
        } else {
            // The default menu reuses the ratio computed in `onCreate`.
            return Consts.getGlobalMenuIconHeight() * mGlobalMenuRatio;
        }
    }

    private int getGlobalMenuIdFromString(String globalMenuName) {
        // Any name other than "globalmenu_old", including unknown names, maps to the default menu
        // id.
        if ("globalmenu_old".equals(globalMenuName)) {
            return R.id.globalmenu_old;
        } else {
            return R.id.globalmenu;
        }
    }
    
    private int getGlobalMenuLayoutFileFromString(String globalMenuName) {
        // Follows the same name rule as the id lookup, so the inflated layout and the id used to
        // find it stay paired.
        if ("globalmenu_old".equals(globalMenuName)) {
            return R.layout.lib_social_activity_globalmenu_old;
        } else {
            return R.layout.lib_social_activity_globalmenu;
        }
    }
    
    /**
     * Only the links of buttons 03 and 04 differ between the two menus. The old menu points them
     * at gacha and help pages; the default one uses the shop page and a page-script popup call.
     * All four keep the sound enabled.
     */
    private void updateGlobalMenuLink(String globalMenuName) {
        if ("globalmenu_old".equals(globalMenuName)) {
            Consts.setGlobalMenuLinkAndPlaySound(Consts.GLOBALMENU_NUMBER.GLOBALMENU_03, "/contents/gacha/panel", true);
            Consts.setGlobalMenuLinkAndPlaySound(Consts.GLOBALMENU_NUMBER.GLOBALMENU_04, "/contents/help", true);
        } else {
            Consts.setGlobalMenuLinkAndPlaySound(Consts.GLOBALMENU_NUMBER.GLOBALMENU_03, "/contents/shop/choose", true);
            Consts.setGlobalMenuLinkAndPlaySound(Consts.GLOBALMENU_NUMBER.GLOBALMENU_04, "javascript:global_popup_menu();", true);
        }        
    }
}
