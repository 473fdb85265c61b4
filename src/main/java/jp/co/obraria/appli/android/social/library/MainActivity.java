/*
 * Hosts a WebView social screen and drives Google Play in-app billing for it. onCreate builds the
 * reload views and the WebView, loads the top or recovery page with an identity header, then
 * creates the billing helper; the helper's setup callback queries inventory and consumes any owned
 * item listed in Consts.itemIdPrice. A purchase starts when handler receives a Message whose obj
 * is a map of request parameters: it stores the map and the payload, then launches the purchase
 * flow. onActivityResult forwards the result to the helper, which calls mPurchaseFinishedListener;
 * a matching purchase is recorded, consumed, and reported by posting an encoded result to the
 * page's result URL and by analytics. mBillingRequestParams and mDeveloperPayload carry a request
 * through to its result, and setResultPage clears the parameters once used.
 */
package jp.co.obraria.appli.android.social.library;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Tracker;
import com.google.analytics.tracking.android.Transaction;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import jp.co.obraria.android.lib.cylibrary.notification.NotificationUtilities;
import jp.co.obraria.android.lib.cylibrary.log.ApplicationLogManager;
import jp.co.obraria.android.lib.cylibrary.log.DLog;
import jp.co.obraria.app.android.lib.commons.security.popgate.Codec;
import jp.co.obraria.app.android.lib.cybirdid.ObrariaCommonUserId;
import jp.co.obraria.app.android.lib.iab.v3.util.IabHelper;
import jp.co.obraria.app.android.lib.iab.v3.util.IabResult;
import jp.co.obraria.app.android.lib.iab.v3.util.Inventory;
import jp.co.obraria.app.android.lib.iab.v3.util.Purchase;
import jp.co.obraria.app.android.lib.iab.v3.util.PurchaseManager;
import jp.co.obraria.app.android.lib.iabilling.v3.util.PurchaseState;

public class MainActivity extends Activity {
	/**
	 * Request code passed to both launchPurchaseFlow calls in handler; onActivityResult gives
	 * every result to mHelper first, and only results it declines go to the superclass.
	 */
	static final int RC_REQUEST = 10001;

	/** The helper object for sending purchase requests to Google Play */
	private IabHelper mHelper;

	/** The WebView object for using social library */
	private WebView mWebView;

	/**
	 * The progress bar, reload layout and reload button are looked up in setUpReloadButton;
	 * setReloadLayoutVisibility and onClickReloadButton switch between them and the WebView.
	 */
	private ProgressBar mProgressBar;
	private RelativeLayout mReloadLayout;
	private Button mReloadButton;
	/**
	 * Set in onCreate and used by onButtonClick and setResultPage, so those rely on onCreate
	 * having run first.
	 */
	private Tracker tracker;

	/**
	 * Runs after the initial inventory query started by the setup callback in setUpWebView. For
	 * each SKU key in Consts.itemIdPrice that the inventory reports as owned, it starts a separate
	 * consume whose outcome arrives in mConsumeFinishedListener, which records the transaction.
	 */
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			DLog.d(Consts.TAG, "Query inventory finished.");
			// Is it a failure?
			if (result.isFailure()) {
				// A failed query is only logged; nothing retries it, and the re-setup in handler
				// does not query inventory.
				ApplicationLogManager.addLog(MainActivity.this, Consts.TAG_IAB, "Failed to query inventory: " + result);
				ApplicationLogManager.addLog(MainActivity.this, Consts.TAG_IAB, "result.getMessage(): " + result.getMessage());
				ApplicationLogManager.addLog(MainActivity.this, Consts.TAG_IAB, "result.getResponse(): " + result.getResponse());
				DLog.d(Consts.TAG, "Failed to query inventory: " + result);
				return;
			}
			DLog.d(Consts.TAG, "Query inventory was successful.");

			/*
			 * Check for items we are consuming. 
			 */
			String key;

			// Only the keys are used here; the prices in the map matter only in setResultPage.
			Set<Map.Entry<String, Integer>> set = Consts.itemIdPrice.entrySet();
			Iterator<Map.Entry<String, Integer>> s = set.iterator();
			while(s.hasNext()){
				Map.Entry<String,Integer> entry = s.next();

				key = entry.getKey();
				DLog.d(Consts.TAG, "key: " + key);

				if (inventory.hasPurchase(key)) {
					ApplicationLogManager.addLog(MainActivity.this, Consts.TAG_IAB, "inventory.hasPurchase(key): " + key);
					// One consumeAsync call per owned key, so two owned SKUs give two separate
					// callbacks to mConsumeFinishedListener.
					mHelper.consumeAsync(inventory.getPurchase(key), mConsumeFinishedListener);
				}
			}

			DLog.d(Consts.TAG, "Initial inventory query finished; enabling main UI.");
		}
	};

	// Called when consumption is complete
	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		// Records the purchase when the consume succeeded, or when the purchase object is non-null
		// even if the result failed or is null. Example: result failure with a purchase present
		// takes the hasPurchased branch, so the transaction is still saved and the billing log
		// sent. Only a null purchase with a null or failed result reaches the error branch.
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			ApplicationLogManager.addLog(MainActivity.this, Consts.TAG_IAB, "Consumption finished. Purchase: " + purchase + ", result: " + result);
			DLog.d(Consts.TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);

			// Called before the result check because its return value, true for any non-null
			// purchase, decides the second branch.
			boolean hasPurchased = addPurchaseLog(purchase, "onConsumeFinished");
			if (result != null && result.isSuccess()) {
				ApplicationLogManager.addLog(MainActivity.this, Consts.TAG_IAB, "isSuccess) Consumption successful. Provisioning.");
				DLog.d(Consts.TAG, "Consumption successful. Provisioning.");

				// save to DB
				ApplicationLogManager.addLog(MainActivity.this, Consts.TAG_IAB, "isSuccess) Save to db(onConsumeFinished)");
				// A purchase made through handler reaches addTransaction twice when its consume
				// succeeds: once in mPurchaseFinishedListener before consuming, and again here.
				PurchaseManager.addTransaction(MainActivity.this, purchase);
				ApplicationLogManager.addLog(MainActivity.this, Consts.TAG_IAB, "isSuccess) Utils.sendBillingLog()");
				Utils.sendBillingLog(MainActivity.this,
						purchase.getDeveloperPayload(), purchase.getOrderId());
			} else if(hasPurchased){
				ApplicationLogManager.addLog(MainActivity.this, Consts.TAG_IAB, "hasPurchased) Consumption successful. Provisioning.");
				DLog.d(Consts.TAG, "Consumption successful. Provisioning.");

				// save to DB
				ApplicationLogManager.addLog(MainActivity.this, Consts.TAG_IAB, "hasPurchased) Save to db(onConsumeFinished)");
				PurchaseManager.addTransaction(MainActivity.this, purchase);
				ApplicationLogManager.addLog(MainActivity.this, Consts.TAG_IAB, "hasPurchased) Utils.sendBillingLog()");
				Utils.sendBillingLog(MainActivity.this,
						purchase.getDeveloperPayload(), purchase.getOrderId());
			} else{
				// Reached only when purchase is null and the result is null or failed; the two
				// cases are logged differently because getMessage and getResponse need a non-null
				// result.
				if(result == null){
					ApplicationLogManager.addLog(MainActivity.this, Consts.TAG_IAB, "Error while consuming: " + result);
					DLog.d(Consts.TAG, "Error while consuming: result is null");
				} else{
					ApplicationLogManager.addLog(MainActivity.this, Consts.TAG_IAB, "Error while consuming: " + result);
					ApplicationLogManager.addLog(MainActivity.this, Consts.TAG_IAB, "result.getMessage(): " + result.getMessage());
					ApplicationLogManager.addLog(MainActivity.this, Consts.TAG_IAB, "result.getResponse(): " + result.getResponse());
					DLog.d(Consts.TAG, "Error while consuming: " + result);
				}
			}
			ApplicationLogManager.addLog(MainActivity.this, Consts.TAG_IAB, "End consumption flow.");
			DLog.d(Consts.TAG, "End consumption flow.");
		}
	};

	// Callback for when a purchase is finished
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		// Failures return right after logging. On success, the purchase is acted on only when its
		// state is PURCHASED and its payload equals mDeveloperPayload set by handler. Only then is
		// it saved, consumed and reported through setResultPage. Otherwise each failing check is
		// logged, no result page is posted, and mBillingRequestParams stays set.
		public void onIabPurchaseFinished(IabResult result, Purchase purchase){

			DLog.d(Consts.TAG, "Purchase finished: " + result + ", purchase: " + purchase);
			ApplicationLogManager.addLog(MainActivity.this, Consts.TAG_IAB, "Purchase finished: " + result + ", purchase: " + purchase);

			if (result.isFailure()) {
				ApplicationLogManager.addLog(MainActivity.this, Consts.TAG_IAB, "Error purchasing: " + result);
				ApplicationLogManager.addLog(MainActivity.this, Consts.TAG_IAB, "result.getMessage(): " + result.getMessage());
				ApplicationLogManager.addLog(MainActivity.this, Consts.TAG_IAB, "result.getResponse(): " + result.getResponse());
				DLog.d(Consts.TAG, "Error purchasing: " + result);
				return;
			} 

			// The return value is ignored here; the call only logs the purchase fields.
			addPurchaseLog(purchase, "onIabPurchaseFinished");
			DLog.d(Consts.TAG, "Purchase successful.");
			ApplicationLogManager.addLog(MainActivity.this, Consts.TAG_IAB, "Purchase successful.");

			// purchased and requested by this user, so consume it using consumeAsync
			if (PurchaseState.valueOf(purchase.getPurchaseState()) == PurchaseState.PURCHASED && purchase.getDeveloperPayload().equals(mDeveloperPayload)) {
				// resCode is always the success constant on this path, because failures and
				// mismatches never call setResultPage.
				String resCode = Consts.RESULT_CODE_SUCCESS;
				ApplicationLogManager.addLog(MainActivity.this, Consts.TAG_IAB, "resCode: " + resCode);
				ApplicationLogManager.addLog(MainActivity.this, Consts.TAG_IAB, "Save to db(onIabPurchaseFinished)");
				PurchaseManager.addTransaction(MainActivity.this, purchase);
				ApplicationLogManager.addLog(MainActivity.this, Consts.TAG_IAB, "consumeAsync()");
				// setResultPage runs right after the consume is started, without waiting for
				// mConsumeFinishedListener.
				mHelper.consumeAsync(purchase, mConsumeFinishedListener);
				// set result page
				ApplicationLogManager.addLog(MainActivity.this, Consts.TAG_IAB, "setResultPage()");
				setResultPage(resCode, purchase.getOrderId(), purchase.getSku());
			} else{
				// Both checks run independently, so a purchase that fails both gets both sets of
				// log lines.
				if(PurchaseState.valueOf(purchase.getPurchaseState()) != PurchaseState.PURCHASED){
					ApplicationLogManager.addLog(MainActivity.this, Consts.TAG_IAB, "purchase.getPurchaseState() != PurchaseState.PURCHASED");
					ApplicationLogManager.addLog(MainActivity.this, Consts.TAG_IAB, "purchase.getPurchaseState(): " + purchase.getPurchaseState());
				}
				if(!purchase.getDeveloperPayload().equals(mDeveloperPayload)){
					ApplicationLogManager.addLog(MainActivity.this, Consts.TAG_IAB, "purchase.getDeveloperPayload() != mDeveloperPayload");
					ApplicationLogManager.addLog(MainActivity.this, Consts.TAG_IAB, "purchase.getDeveloperPayload(): " + purchase.getDeveloperPayload());
					ApplicationLogManager.addLog(MainActivity.this, Consts.TAG_IAB, "mDeveloperPayload: " + mDeveloperPayload);
				}
			}
		}
	};

	/**
	 * Taken from the bid parameter in handler before launch, passed to launchPurchaseFlow, and
	 * compared with the returned purchase's payload.
	 */
	private String mDeveloperPayload; // to keep track the user request
	/**
	 * The most recent request map from handler; setResultPage reads it for the bid and result URL
	 * and then sets it to null.
	 */
	HashMap<String, String> mBillingRequestParams = null;

	/**
	 * Casts msg.obj to HashMap<String, String> without a check. A purchase launches only when the
	 * item value is non-empty and the bid key is present; every other case is just logged. A
	 * launch exception disposes mHelper, builds a fresh one, and retries the launch once from its
	 * setup callback.
	 */
	public Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg){
			if(msg != null){
				ApplicationLogManager.addLog(MainActivity.this, Consts.TAG_IAB, "handler.handleMessage(): has message");
				// Stored before any validation, so a request rejected below still replaces the
				// previous map that setResultPage would read.
				mBillingRequestParams = (HashMap<String, String>) msg.obj;
				String itemId;

				if(mBillingRequestParams.containsKey(Consts.BILLING_REQUEST_ITEM)){
					ApplicationLogManager.addLog(MainActivity.this, Consts.TAG_IAB, " inapp: " + mBillingRequestParams.get(Consts.BILLING_REQUEST_ITEM));
					itemId = mBillingRequestParams.get(Consts.BILLING_REQUEST_ITEM);
					// Three outcomes: a non-empty id proceeds, null logs "itemId: null", and an
					// empty string logs "itemId: none".
					if(itemId != null && itemId.length() > 0){
						DLog.d("IAB", "itemID: " + itemId);
						ApplicationLogManager.addLog(MainActivity.this, Consts.TAG_IAB, " itemId: " + itemId);
						// get BIDID
						if(mBillingRequestParams.containsKey(Consts.BILLING_REQUEST_BIDID)){
							mDeveloperPayload = mBillingRequestParams.get(Consts.BILLING_REQUEST_BIDID);
							DLog.d("IAB", "BIDID: " + mDeveloperPayload);
							ApplicationLogManager.addLog(MainActivity.this, Consts.TAG_IAB, " bid: " + mDeveloperPayload);

							// purchase start
							try{
								ApplicationLogManager.addLog(MainActivity.this, Consts.TAG_IAB, " launchPurchaseFlow(): before");
								// The result comes back through onActivityResult with RC_REQUEST
								// and then reaches mPurchaseFinishedListener.
								mHelper.launchPurchaseFlow(MainActivity.this, itemId, RC_REQUEST, mPurchaseFinishedListener, mDeveloperPayload);
								ApplicationLogManager.addLog(MainActivity.this, Consts.TAG_IAB, " launchPurchaseFlow(): after");
							} catch(Exception e){
								ApplicationLogManager.addLog(MainActivity.this, Consts.TAG_IAB, " catch Exception: " + e.getMessage());
								e.printStackTrace();
								// dispose
								ApplicationLogManager.addLog(MainActivity.this, Consts.TAG_IAB, " dispose()");
								// After any launch exception, the helper is disposed and replaced
								// before retrying, instead of being reused.
								mHelper.dispose();

								// re-setup
								ApplicationLogManager.addLog(MainActivity.this, Consts.TAG_IAB, " new IabHelper()");
								// The replacement helper's setup retries the same itemId and
								// payload once; a second exception is only logged. Unlike the
								// setup in setUpWebView, it does not query inventory.
								mHelper = new IabHelper(MainActivity.this, Consts.base64EncodedPublicKey);
								ApplicationLogManager.addLog(MainActivity.this, Consts.TAG_IAB, " startSetup");
								mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener(){
									public void onIabSetupFinished(IabResult result){
										DLog.d(Consts.TAG, "Setup finished.");
										ApplicationLogManager.addLog(MainActivity.this, Consts.TAG_IAB, " Re-Setup finished");
										if(result == null || !result.isSuccess()){
											ApplicationLogManager.addLog(MainActivity.this, Consts.TAG_IAB, " Problem re setting up in-app billing: " + result);
											DLog.d(Consts.TAG, " Problem re setting up in-app billing: " + result);
										} else{
											ApplicationLogManager.addLog(MainActivity.this, Consts.TAG_IAB, "R e Setup successful. Querying inventory.");
											DLog.d(Consts.TAG, " Re Setup successful. Querying inventory.");
											ApplicationLogManager.addLog(MainActivity.this, Consts.TAG_IAB, " launchPurchaseFlow()");
											try{
												mHelper.launchPurchaseFlow(MainActivity.this, itemId, RC_REQUEST, mPurchaseFinishedListener, mDeveloperPayload);
											} catch(Exception e){
												ApplicationLogManager.addLog(MainActivity.this, Consts.TAG_IAB, " Exception: Fail to re setting up in-app billing");
												ApplicationLogManager.addLog(MainActivity.this, Consts.TAG_IAB, " catch Exception: " + e.getMessage());
												e.printStackTrace();
											}
										}
									}});
								return;
							}
						} else{
							ApplicationLogManager.addLog(MainActivity.this, Consts.TAG_IAB, " bid: none");
						}
					} else if(itemId == null){
						ApplicationLogManager.addLog(MainActivity.this, Consts.TAG_IAB, " itemId: null");
					} else{
						ApplicationLogManager.addLog(MainActivity.this, Consts.TAG_IAB, " itemId: none");
					}
				} else{
					ApplicationLogManager.addLog(MainActivity.this, Consts.TAG_IAB, " inapp: none");
				}
			} else{
				ApplicationLogManager.addLog(MainActivity.this, Consts.TAG_IAB, "do not have message");
			}
		};
	};

	/** 
	 * Called when the activity is created.
	 * 
	 * It creates WebView object for social library, set settings of WebView and initialize of GA
	 */
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.lib_social_activity_main);
		// the layout, shared with the newer game screen, shows the newer menu: this version's footer instead
		findViewById(R.id.webview_footer_layout).setVisibility(View.GONE);
		findViewById(R.id.lib_social_footer).setVisibility(View.VISIBLE);
		// Looks up the reload views before setUpWebView installs CyWebViewClient and starts
		// loading the first page.
		setUpReloadButton();
		setUpWebView();
		NotificationUtilities.initAndRunNotification(this);

		Intent intent = getIntent();
		Uri launchUri = intent.getData();
		// The context is set before getTracker, and the tracker is kept in a field for button and
		// transaction events.
		EasyTracker.getInstance().setContext(getApplicationContext());
		tracker = EasyTracker.getTracker();
		// utm_source takes precedence: a launch URI carrying both utm_source and referrer sets
		// only the campaign, from the whole URI string. Otherwise the referrer parameter value
		// alone is set.
		if( launchUri != null ){
			if( launchUri.getQueryParameter("utm_source") != null){
				EasyTracker.getTracker().setCampaign(launchUri.toString());
			}else if( launchUri.getQueryParameter("referrer") != null){
				EasyTracker.getTracker().setReferrer(launchUri.getQueryParameter("referrer"));
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Paired with activityStop in onStop, so analytics sees each visible period of this
		// activity.
		EasyTracker.getInstance().activityStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
	}

	/**
	 * Loads the page given by a push notification's parameters, if any.
	 */
	@Override
	public void onResume() {
		// Reads the launch intent on every resume, so while the intent stays the same each resume
		// loads the same push URL again. An empty result loads nothing. The URL is PUSH_LINK with
		// the parsed part appended, loaded without the CY_IDENTIFY header used in setUpWebView.
		String webSubUrl = NotificationUtilities.parseParametersString(getIntent());
		if (!"".equals(webSubUrl))  {
			String newUrl = Consts.PUSH_LINK+webSubUrl;
			DLog.e(Consts.TAG, "the new url is " + newUrl);
			DLog.e(Consts.TAG, "the top url is " + Consts.TOP_LINK);
			mWebView.loadUrl(newUrl);
		}
		super.onResume();
	}

	/**
	 * Only looks up the three views; their visibility is switched later by
	 * setReloadLayoutVisibility and onClickReloadButton.
	 */
	private void setUpReloadButton() {
		mReloadLayout = (RelativeLayout) findViewById(R.id.lib_social_reload_layout);
		mReloadButton = (Button) findViewById(R.id.lib_social_reload_button);
		mProgressBar = (ProgressBar) findViewById(R.id.lib_social_progress_bar);
	}

	@Override
    public void onDestroy() {
		// Disposes the billing helper and clears the field so the helper is released with the
		// activity.
		DLog.d(Consts.TAG, "Destroying helper.");
		if (mHelper != null) mHelper.dispose();
		mHelper = null;
    	super.onDestroy();
    }
    
    /*
     * Set up WebView for social library
     */
	private void setUpWebView() {
		// Configures and loads the WebView, then creates the billing helper. Because mHelper is
		// created here, handler messages and onActivityResult depend on onCreate having run this
		// method.
		mWebView = (WebView) findViewById(R.id.lib_social_webview);
		mWebView.setVerticalScrollbarOverlay(true);

		WebSettings webviewSettings = mWebView.getSettings();
		// Pages are fetched without the HTTP cache, while DOM storage, app cache and a database
		// path are still enabled.
		webviewSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		webviewSettings.setSaveFormData(true);
		webviewSettings.setDomStorageEnabled(true);
		// Databases for the page are kept under the app's private files directory.
		webviewSettings.setDatabasePath(getFilesDir().getAbsolutePath());
		webviewSettings.setAppCacheEnabled(true);
		webviewSettings.setJavaScriptEnabled(true);
		// The user agent becomes the default string plus UA_SUFFIX and the app's version name. The
		// final string is also handed to NotificationUtilities.
		webviewSettings.setUserAgentString(webviewSettings.getUserAgentString()
				+ Consts.UA_SUFFIX + Utils.getVersionName(this));
		NotificationUtilities.setUserAgent(webviewSettings.getUserAgentString());
		if (Consts.isDebugable()) {
			DLog.d(Consts.TAG, webviewSettings.getUserAgentString());
		}

		CyWebViewClient webViewClient = new CyWebViewClient(this);
		mWebView.setWebViewClient(webViewClient);

		// The CY_IDENTIFY header is built from the common user id through Utils.formatCyIdentify.
		// It is sent only on this first load; footer and push loads pass no headers.
		String cyId = ObrariaCommonUserId.get(this);
		Map<String, String> headerMap = new HashMap<String, String>();
		headerMap.put(Consts.CY_IDENTIFY, Utils.formatCyIdentify(cyId));
		// A true isRecoveryButton extra opens RECOVERY_LINK; a missing extra defaults to false and
		// opens TOP_LINK.
		if (getIntent().getBooleanExtra("isRecoveryButton", false)) {
			mWebView.loadUrl(Consts.RECOVERY_LINK, headerMap);
		} else {
			mWebView.loadUrl(Consts.TOP_LINK, headerMap);
		}

		DLog.d(Consts.TAG, "Creating IAB helper.");
		DLog.d(Consts.TAG, "Consts.base64EncodedPublicKey: "+Consts.base64EncodedPublicKey);

		mHelper = new IabHelper(this, Consts.base64EncodedPublicKey);

		mHelper.enableDebugLogging(false);

		// Start setup. This is asynchronous and the specified listener
		// will be called once setup completes.
		DLog.d(Consts.TAG, "Starting setup.");
		// Setup completes asynchronously. A null or failed result is logged and nothing else
		// happens. On success, inventory is queried and handled by mGotInventoryListener. An
		// IllegalStateException from the query is caught and logged so it does not escape the
		// callback.
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				DLog.d(Consts.TAG, "Setup finished.");
				if(result == null){
					ApplicationLogManager.addLog(MainActivity.this, Consts.TAG_IAB, "Problem setting up in-app billing: " + result);
					DLog.d(Consts.TAG, "Problem setting up in-app billing: " + result);
				} else if (!result.isSuccess()) {
					ApplicationLogManager.addLog(MainActivity.this, Consts.TAG_IAB, "Problem setting up in-app billing: " + result);
					ApplicationLogManager.addLog(MainActivity.this, Consts.TAG_IAB, "result.getMessage(): " + result.getMessage());
					ApplicationLogManager.addLog(MainActivity.this, Consts.TAG_IAB, "result.getResponse(): " + result.getResponse());
					DLog.d(Consts.TAG, "Problem setting up in-app billing: " + result);
					return;
				} else {
					DLog.d(Consts.TAG, "Setup successful. Querying inventory.");

					try{
						if (mGotInventoryListener != null) mHelper.queryInventoryAsync(mGotInventoryListener);
					} catch (IllegalStateException e) {
						ApplicationLogManager.addLog(MainActivity.this, Consts.TAG_IAB, "IllegalStateException: " + e.getMessage());
					}
				}
			}
		});
	}

	/**
	 * when the back button pressed, if it can goback webView address, goback it. 
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Back steps back in WebView history when it can, pauses 100 ms and consumes the key. With
		// no history it calls finish() and still passes the event to the superclass. With a null
		// WebView, default handling applies.
		if( keyCode	== KeyEvent.KEYCODE_BACK ) {
			if (Consts.isDebugable()) {
				DLog.d(Consts.TAG, "Click Back");
			}

			if( mWebView != null ) {
				if( mWebView.canGoBack() != false ) {
					mWebView.goBack();
					if (Consts.isDebugable()) {
						DLog.d(Consts.TAG, "" + mWebView.getUrl());
					}

					try {
						// Pauses the calling thread for 100 ms before reporting the key as
						// handled.
						Thread.sleep(100);
					} catch (InterruptedException e) {
						// nothing
					}
					return true;
				}else {
					finish();	// finish app
				}
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * method to execute when the button in footer buttons clicked, and load url.
	 * Top, MyPage, Avatar, Shop, Help
	 */
	public void onButtonClick(View v) {

		// Each footer id loads its link constant without headers and sends an analytics event with
		// value 1; a view with any other id does nothing.
		if (v.getId()==R.id.lib_social_top ) {
			mWebView.loadUrl(Consts.TOP_LINK);
			tracker.sendEvent(Consts.GA_MAIN_ACTIVITY_BUTTON_CATEGORY, Consts.GA_BUTTON_ACTION, Consts.GA_TOP_LINK_LABEL, 1L);

		} else if (v.getId()==R.id.lib_social_mypage ) {
			mWebView.loadUrl(Consts.MYPAGE_LINK);
			tracker.sendEvent(Consts.GA_MAIN_ACTIVITY_BUTTON_CATEGORY, Consts.GA_BUTTON_ACTION, Consts.GA_MYPAGE_LINK_LABEL, 1L);

		} else if (v.getId()==R.id.lib_social_avatar ) {
			mWebView.loadUrl(Consts.AVATAR_LINK);
			tracker.sendEvent(Consts.GA_MAIN_ACTIVITY_BUTTON_CATEGORY, Consts.GA_BUTTON_ACTION, Consts.GA_AVATAR_LINK_LABEL, 1L);

		} else if (v.getId()==R.id.lib_social_shop ) {
			mWebView.loadUrl(Consts.SHOP_LINK);
			tracker.sendEvent(Consts.GA_MAIN_ACTIVITY_BUTTON_CATEGORY, Consts.GA_BUTTON_ACTION, Consts.GA_SHOP_LINK_LABEL, 1L);

		} else if (v.getId()==R.id.lib_social_help ) {
			mWebView.loadUrl(Consts.HELP_LINK);
			tracker.sendEvent(Consts.GA_MAIN_ACTIVITY_BUTTON_CATEGORY, Consts.GA_BUTTON_ACTION, Consts.GA_HELP_LINK_LABEL, 1L);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results the helper accepts are handled there and reach mPurchaseFinishedListener; any
		// other result goes to the superclass.
		ApplicationLogManager.addLog(this, Consts.TAG_IAB, "onActivityResult(" + requestCode + "," + resultCode + "," + data);
		DLog.d(Consts.TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);

		// Pass on the activity result to the helper for handling
		if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
			ApplicationLogManager.addLog(this, Consts.TAG_IAB, "not related to in-app billing...");
			// not handled, so handle it ourselves
			super.onActivityResult(requestCode, resultCode, data);
		}
		else {
			ApplicationLogManager.addLog(this, Consts.TAG_IAB, "onActivityResult handled by IABUtil.");			
			DLog.d(Consts.TAG, "onActivityResult handled by IABUtil.");
		}
	}

	/**
	 * set result page. If getting billing response success, write result in webview.
	 * Call tracking tag if everything is OK.  
	 * @param resultCode  0 : okay
	 * @param receiptCode receipt ID
	 */
	private void setResultPage(String resultCode, String receiptCode, String itemId) {
		// Does nothing but log when no request map is stored, for example after a previous call
		// cleared it. Otherwise it formats Consts.RESULT_PARAMS with the bid, the receipt (or ""
		// when null) and the result code, in that order. Codec.encode encodes the string, and it
		// is posted as "q=<encoded>" to the request's result URL. Tracking runs only for an itemId
		// that is a key of Consts.itemIdPrice.
		ApplicationLogManager.addLog(this, Consts.TAG_IAB, "setResultPage(): resultCode:" + resultCode + " orderId:" + receiptCode);
		DLog.d("setResultPage", "resultCode:" + resultCode +" orderId:" + receiptCode);
		if (mBillingRequestParams != null) {
			ApplicationLogManager.addLog(this, Consts.TAG_IAB, "mBillingRequestParams is not null");
			DLog.d("setResultPage", "mBillingRequestParams != null");
			// requires param
			// bid
			// resultURL
			// result, receipt(if result==0)
			String params = String.format(Consts.RESULT_PARAMS,
					mBillingRequestParams.get(Consts.BILLING_REQUEST_BIDID),
					(receiptCode != null) ? receiptCode : "", resultCode);
			ApplicationLogManager.addLog(this, Consts.TAG_IAB, "params: " + params);
			DLog.d("setResultPage", "params: " + params);

			// The post happens only when the request map has a result URL; without one, tracking
			// below still runs.
			if(mBillingRequestParams.containsKey(Consts.BILLING_REQUEST_RESULT_URL)){
				String resultUrl = mBillingRequestParams.get(Consts.BILLING_REQUEST_RESULT_URL);
				DLog.d("setResultPage", "resultURL:" + resultUrl);
				String encodeParams = Codec.encode(params);
				ApplicationLogManager.addLog(this, Consts.TAG_IAB, "encodeParams: " + encodeParams);
				String postData = "q=" + encodeParams;
				ApplicationLogManager.addLog(this, Consts.TAG_IAB, "postUrl: " + resultUrl + " postData: " + postData);
				mWebView.postUrl(resultUrl, postData.getBytes());
			} else{
				ApplicationLogManager.addLog(this, Consts.TAG_IAB, "mBillingRequestParams: none");
			}

			// tracking tag call
			if(itemId != null && Consts.itemIdPrice.containsKey(itemId)){
				// Campaign conversion is reported with the item's price from Consts.itemIdPrice.
				Camp.track(this, Camp.CVID_BILLINGCOMP, Consts.itemIdPrice.get(itemId));
				// GA tracking
				long itemPrice = Consts.itemIdPrice.get(itemId) * 1000000L;
				String productName = String.valueOf(Consts.itemIdPrice.get(itemId));
				// order id and price are mandatory; tax and shipping are set to 0.
				Transaction myTrans = new Transaction.Builder(receiptCode, itemPrice)
				.setAffiliation(Consts.GA_TRANSACTION_AFFILIATION)
				.setTotalTaxInMicros(0)
				.setShippingCostInMicros(0)
				.build();
				// The transaction uses the order id as its id and holds one item with quantity 1,
				// priced at the same micros value as the total.
				myTrans.addItem(new Transaction.Item
						.Builder(itemId, productName, itemPrice, 1)
						.setProductCategory("アプリ内課金")
						.build());

				// Sends the transaction first, then an event labeled with productName, then a view
				// hit under the transaction category.
				tracker.sendTransaction(myTrans);
				/**
				 * send event
				 * category : Category
				 * action   : Action to send . "transaction" is recommended.
				 * label    : Label to set. product name  is recommended.
				 * value    : Value to send.
				 */
				tracker.sendEvent(Consts.GA_TRANSACTION_CATEGORY, Consts.GA_TRANSACTION_ACTION, productName, 1L); 
				tracker.sendView(Consts.GA_TRANSACTION_CATEGORY);
			}

			ApplicationLogManager.addLog(this, Consts.TAG_IAB, "--------BiilingRequest free--------");
			DLog.d("SocialLib", "--------BiilingRequest free--------");
			// Cleared so any later call without a new request from handler only logs.
			mBillingRequestParams = null;
		} else {
			ApplicationLogManager.addLog(this, Consts.TAG_IAB, "mBillingRequestParams is null");
			DLog.d("setResultPage", "mBillingRequestParams is null");
		}
	}

	/**
	 * Returns true exactly when purchase is non-null, after logging each of its fields prefixed
	 * with the caller's name; a null purchase logs nothing and returns false.
	 */
	private boolean addPurchaseLog(Purchase purchase, String method){
		boolean hasPurchased = false;
		if(purchase == null){

		} else{
			hasPurchased = true;
			ApplicationLogManager.addLog(MainActivity.this, Consts.TAG_IAB, method + " purchase.getOriginalJson(): " + purchase.getOriginalJson());
			ApplicationLogManager.addLog(MainActivity.this, Consts.TAG_IAB, method + " purchase.getOrderId(): " + purchase.getOrderId());
			ApplicationLogManager.addLog(MainActivity.this, Consts.TAG_IAB, method + " purchase.getPackageName(): " + purchase.getPackageName());
			ApplicationLogManager.addLog(MainActivity.this, Consts.TAG_IAB, method + " purchase.getPurchaseState(): " + purchase.getPurchaseState());
			ApplicationLogManager.addLog(MainActivity.this, Consts.TAG_IAB, method + " purchase.getPurchaseTime(): " + purchase.getPurchaseTime());
			ApplicationLogManager.addLog(MainActivity.this, Consts.TAG_IAB, method + " purchase.getSku(): " + purchase.getSku());
			ApplicationLogManager.addLog(MainActivity.this, Consts.TAG_IAB, method + " purchase.getToken(): " + purchase.getToken());
			ApplicationLogManager.addLog(MainActivity.this, Consts.TAG_IAB, method + " purchase.getDeveloperPayload(): " + purchase.getDeveloperPayload());
			ApplicationLogManager.addLog(MainActivity.this, Consts.TAG_IAB, method + " purchase.getSignature(): " + purchase.getSignature());
		}
		return hasPurchased;
	}

	/**
	 * true shows the reload layout with the button visible and the progress bar hidden, and hides
	 * the WebView. false hides the reload layout and shows the WebView without changing the button
	 * or progress bar.
	 */
	public void setReloadLayoutVisibility(boolean isReloadVisible) {
		if (isReloadVisible) {
			mReloadButton.setVisibility(View.VISIBLE);
			mProgressBar.setVisibility(View.GONE);
			mReloadLayout.setVisibility(View.VISIBLE);
			mWebView.setVisibility(View.GONE);
		} else {
			mReloadLayout.setVisibility(View.GONE);
			mWebView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Only the reload button's id triggers a reload: the button is hidden and the progress bar
	 * shown while the page reloads.
	 */
	public void onClickReloadButton(View view) {
		if (view.getId() == R.id.lib_social_reload_button) {
			if (mWebView != null) {
				mWebView.reload();
				mReloadButton.setVisibility(View.GONE);
				mProgressBar.setVisibility(View.VISIBLE);
			}
		}
	}
}
