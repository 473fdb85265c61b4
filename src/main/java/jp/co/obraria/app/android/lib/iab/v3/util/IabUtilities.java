/*
 * Wraps an in-app billing helper in a process-wide singleton. It loads its key, request code,
 * retry delays and SKU lists from app resources, sets up the helper, and reports owned or bought
 * items to one registered listener. A purchase starts in buyItem and comes back through
 * handleInAppResult into the purchase-finished listener. Items that are neither subscriptions nor
 * non-consumables are then consumed after a delay, and the consume callback passes them on through
 * sendToBillingApi. After each activity result, inventory is queried again at three configured
 * delays, and stored purchases not yet marked as handled are replayed at a fourth delay. A step
 * marker and a start timestamp in SharedPreferences link these stages, and buying is refused until
 * a setup callback has succeeded.
 */
package jp.co.obraria.app.android.lib.iab.v3.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Handler;
import android.os.RemoteException;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

/**
 * Holds billing state in the instance fields of a lazily created singleton. The SKU arrays,
 * request code and log tag are static, so each initiation call overwrites them for every instance.
 */
public class IabUtilities {

    /**
     * Status string passed to OnItemsReturned when a consumable-type purchase first completes,
     * before it has been consumed.
     */
    public static String PURCHASE_FINISHED = "onIabPurchaseFinished()";
    /**
     * Step value that recoverFromDB hands to sendToBillingApi for each stored purchase it replays.
     */
    public static String PURCHASEDB = "purchaseDB";
    public static String GA_ERROR_SITUATION = "エラー";                            // GA-関数の使用状態 -- エラー
    public static String GA_VERIFICATION_SITUATION = "検証用";                 // GA-関数の使用状態 -- 検証用
    public static String GA_UNEXPECTED_SITUATION = "例外";                     // GA-関数の使用状態 -- 例外
    public static String GA_CATOGORY = "CYIabLibrary";                // GA-カテゴリ
    public static String GA_RESULT_ERROR = "Unexpected IabResult";
    public static String GA_BILLING_API = "Billing API";

    /**
     * Stays null until initiation reads it from resources; both log and error use it.
     */
    private static String TAG;                                          // ログ情報表示タグ
    /**
     * Cleared by destory, so the next getUtilitiesObj call builds a fresh object.
     */
    private static IabUtilities instance;

    /**
     * Passed to both purchase flows and compared in handleInAppResult to recognise a cancelled
     * purchase. It keeps its previous value if reading the configuration throws before this field
     * is reached.
     */
    private static int RC_REQUEST;                                      // 購入シーケンス番号

    // The helper object
    private IabHelper mHelper;
    private Context mContext;                                           // 上下文

    /**
     * The no-argument constructor binds this handler to the looper of the thread that first calls
     * getUtilitiesObj, so every delayed query and consume call runs on that thread.
     */
    private Handler mHandler = new Handler();        // Handler for time-delayed inventory query

    /**
     * Set true only inside setup callbacks; buyItem refuses to start a purchase while it is false.
     */
    private boolean isSetupFinished = false;                       // Inapp Billing Setup is done

    /**
     * Membership in these arrays decides which purchase flow buyItem launches and how inventory
     * and purchase results are routed.
     */
    private static String[] mConsumableSkus;                   // 消費型商品
    private static String[] mNonConsumableSkus;                // 非消費型商品
    private static String[] mSubscriptionSkus;                 // 定期購入商品

    /**
     * All four delays are in milliseconds and are measured from the same activity result, not from
     * one another, because each one is passed straight to postDelayed.
     */
    private long firstQueryInterval;                            // The first query interval
    private long secondQueryInterval;                           // The second query interval
    private long thirdQueryInterval;                            // The third query interval
    private long fourthQueryInterval;                           // The fourth query interval, after which unhandled purchases are recovered from the db
    private String mPublicKey;                                      // IAB public Key
    private String mCurrentDeveloperPayload;

    // SharedPreferences
    private SharedPreferences mPrefs;
    /**
     * Shared editor; each put made through it is committed at once, so a value is stored before
     * the next stage reads it.
     */
    private SharedPreferences.Editor mEditor;

    /**
     * The single receiver of all results; when it is null, results are logged and dropped.
     */
    private OnResultReturnedListener mResultReturnedListener;

    /**
     * OnItemsReturned receives consumable-type purchases with a step or status string.
     * OnSubscriptionReturned receives parallel lists in which the same index refers to one
     * subscription.
     */
    public interface OnResultReturnedListener {
        void OnItemsReturned(Purchase purchase, String myStatus);
        void OnSubscriptionReturned(ArrayList<String> mSubsSkuList,
                                    ArrayList<String> mSubsTokenList,
                                    ArrayList<String> mSubsDeveloperPayloadList,
                                    ArrayList<String> mSubsPurchaseStatesList);
        /**
         * After an inventory query this can be called with a null purchase and a status text
         * saying nothing was found.
         */
        void OnNonConsumableItemsReturned(Purchase purchase,
                                               String myStatus);
    }

    public void setResultReturnedListener(OnResultReturnedListener listener) {
        mResultReturnedListener = listener;
    }

    private IabUtilities() {}

    /**
     * Synchronized so that two threads cannot both create an instance.
     */
    public synchronized static IabUtilities getUtilitiesObj() {
        if (instance == null) {
            instance = new IabUtilities();
        }
        return instance;
    }

    /**
     * Returns false when no helper exists, including after destory has cleared it.
     */
    public boolean isSubscriptionSupported(){
        if(mHelper != null){
            return mHelper.mSubscriptionsSupported;
        }
        return false;
    }

    /**
     * IabUtilities 初期化
     */
    public synchronized void initiation(Context context) {
        // Stores the application context, which lives as long as the process, rather than the
        // context that was passed in.
        mContext = context.getApplicationContext();
        mPrefs = context.getSharedPreferences(Consts.SP_FILE_NAME, Context.MODE_PRIVATE);
        mEditor = mPrefs.edit();

        // Each value is looked up by resource name at run time. A missing name or a non-numeric
        // string throws, and every field after the failing line keeps its previous value.
        try {
            // Setup the existing api
            Resources resources = context.getResources();
            mPublicKey = context.getString(resources.getIdentifier("iab_base64EncodedPublicKey", "string", context.getPackageName()));
            TAG = context.getString(resources.getIdentifier("iab_TAG", "string", context.getPackageName()));
            RC_REQUEST = Integer.parseInt(context.getString(resources.getIdentifier("iab_RC_REQUEST", "string", context.getPackageName())));
            firstQueryInterval = Long.parseLong(context.getString(resources.getIdentifier("iab_first_query", "string", context.getPackageName())));
            secondQueryInterval = Long.parseLong(context.getString(resources.getIdentifier("iab_second_query", "string", context.getPackageName())));
            thirdQueryInterval = Long.parseLong(context.getString(resources.getIdentifier("iab_third_query", "string", context.getPackageName())));
            fourthQueryInterval = Long.parseLong(context.getString(resources.getIdentifier("iab_fourth_query", "string", context.getPackageName())));
            mConsumableSkus = resources.getStringArray(resources.getIdentifier("iab_consumable_items", "array", context.getPackageName()));
            mNonConsumableSkus = resources.getStringArray(resources.getIdentifier("iab_non_consumable_items", "array", context.getPackageName()));
            mSubscriptionSkus = resources.getStringArray(resources.getIdentifier("iab_subscription_items", "array", context.getPackageName()));

        } catch (Exception e) {
            error("failed to get configurations from xml. Message: " + e.getMessage());
        }
        // Setup still runs after a configuration failure, using whatever key is held at that
        // point.
        setupIabHelper();
    }

    /**
     * Builds and sets up a helper only when none exists. Unlike setupIabHelper, it does not
     * recover from the DB, record step 1 or query inventory.
     */
    public synchronized void initIfNecessary(Context context){
        if(mHelper != null){
            return;
        }
        isSetupFinished = false;
        // Falls back to the given context only when initiation has not stored one, so the helper
        // may then hold an activity context.
        if (mContext == null) {
            mContext = context;
        }

        mHelper = new IabHelper(mContext, mPublicKey);

        if (Consts.isDebugable()) {
            // Enable debug logging (for a production application, you should set this to false)
            mHelper.enableDebugLogging(true);
        }

        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                if (!result.isSuccess()) {
                    error("#initIfNecessary() Problem setting up in-app billing, result = "+ result);
                    return;
                } else {
                    // Stops here if destory cleared the helper before this callback ran.
                    if (mHelper == null) return;
                    isSetupFinished = true;
                }
            }
        });
    }

    /**
     * With a helper whose setup has finished, this only queries inventory again. Otherwise it
     * starts recovering stored purchases on a new thread and builds a new helper; a successful
     * setup of that helper records step 1 and queries inventory.
     */
    private synchronized void  setupIabHelper() {
        log("＃setupIabHelper mHelper = " + mHelper);

        if (mHelper != null && this.isSetupFinished == true) {
            startQueryInventory();
            return;
        } else {
            // Try to resend unhandled transactions
            (new Thread(new Runnable() {
                @Override
                public void run() {
                    log("#setupIabHelper call recoverFromDB()");
                    recoverFromDB(Consts.INAPP_STEP7);
                }
            })).start();
        }

        // Replaces any existing helper whose setup had not finished.
        mHelper = new IabHelper(mContext, mPublicKey);

        if (Consts.isDebugable()) {
            // Enable debug logging (for a production application, you should set this to false)
            mHelper.enableDebugLogging(true);
        }

        log("＃setupIabHelper mHelper.startSetup()");
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                log("Setup finished.");
                if (!result.isSuccess()) {
                    error("#setupIabHelper() Problem setting up in-app billing, result = "+ result);
                    return;
                } else {
                    if (mHelper == null) return;

                    log("Setup successful. Querying inventory.");

                    isSetupFinished = true;
                    // Step 1 is stored so that later stages can report how far the flow got.
                    mEditor.putString(Consts.INAPP_STEP_INDEX, Consts.INAPP_STEP1).commit();
                    startQueryInventory();
                }
            }
        });
    }

    /**
     * Hand the purchase and the current billing step over to the result listener
     */
    private synchronized void sendToBillingApi(Purchase purchase, String step) {

        // first save the purchase into db
       PurchaseManager.addTransaction(mContext, purchase);

        // Billing API parameters, only logged here
        String baseParams = String.format(Consts.RESULT_PARAMS,
                purchase.getDeveloperPayload(),
                purchase.getOrderId());

        log("#sendToBillingApi(). baseParams = " + baseParams);
        log("#sendToBillingApi() step = " + step);

        // The prefs marker means the real step is read from SharedPreferences. When the stored
        // step is step 4, the value sent becomes the seconds elapsed since the activity result.
        // For example, a stored start of 1000 and a current time of 1045 send "45".
        if(step.equals(Consts.INAPP_SET_STEP_BY_SHPRE)) {
            // The fallback text is what gets sent when no step has been stored.
            step = mPrefs.getString(Consts.INAPP_STEP_INDEX, "get_step_index_error");
            log("#sendToBillingApi() step is read_from_prefs, step = " + step);
            if(step.equals(Consts.INAPP_STEP4)) {
                Long startTimestamp = mPrefs.getLong(Consts.INAPP_START_TIMESTAMP, 0L);

                // A zero timestamp means handleInAppResult never stored a start time.
                if(startTimestamp == 0L) {
                    step = "get_start_ts_error";
                    log("#sendBillingLog()　s3: " + step);
                } else {
                    Long currentTimestamp = System.currentTimeMillis() / 1000L;
                    Long timePast = currentTimestamp - startTimestamp;
                    step = timePast.toString();
                    log("#sendToBillingApi()　time past = " + step + "s");
                }
            }
        }

        log("#sendToBillingApi() step to send : " + step);

        // Both keys are cleared once the step is resolved. A second consumption in the same query
        // therefore reads the fallback step text, unless a new flow has written the keys again.
        mPrefs.edit().remove(Consts.INAPP_STEP_INDEX).commit();
        mPrefs.edit().remove(Consts.INAPP_START_TIMESTAMP).commit();

        // The purchase has already been added to the transaction list, so it stays there even when
        // no listener exists.
        if (mResultReturnedListener == null) {
            error("#mResultReturnedListener mResultReturnedListener == null");
            return;
        }
        mResultReturnedListener.OnItemsReturned(purchase, step);
    }

    /**
     * Marks an order id as handled, and recoverFromDB skips any stored purchase whose order id
     * holds true. The order id is itself the preference key, so it shares the file with the step
     * and timestamp keys.
     */
    public void updateSharedPref(String TransactionId) {
        mEditor.putBoolean(TransactionId, true).commit();
    }

    public void buyItem(final Activity activity, final String sku, final String developerPayload) {

        log("try to buy item with sku: " + sku + " payload: " + developerPayload);

        mCurrentDeveloperPayload = developerPayload;

        // Returning here leaves the double-tap timestamp unchanged.
        if (!isSetupFinished) {
            error("#buyItem() isSetupFinished == false. Try to re setup later");
            return;
        }

        //Prevent quick double-tap purchase request
        Long currentTimeStamp = System.currentTimeMillis();
        // This value is in milliseconds, unlike the seconds that handleInAppResult stores. For
        // example, a tap at 10500 after one at 10000 is dropped because 500 < 1000. Only accepted
        // taps update the stored time.
        Long latestTimeStamp = mPrefs.getLong(Consts.INAPP_LAST_TAPPED_TIMESTAMP, 0L);

        if (currentTimeStamp - latestTimeStamp < 1000L) {
            error("#buyItem() try to buy items within 1s. Ignore the latter request");
            return;
        } else {
            mEditor.putLong(Consts.INAPP_LAST_TAPPED_TIMESTAMP, currentTimeStamp).commit();
        }

        // launch the purchase UI flow.
        // We will be notified of completion via mPurchaseFinishedListener
        try {

            // Subscriptions are checked first, so a SKU listed both as a subscription and as an
            // item takes the subscription flow.
            if (mSubscriptionSkus != null && Arrays.asList(mSubscriptionSkus).contains(sku)) {
                log("try to buy subscription item: " + sku);
                mHelper.launchSubscriptionPurchaseFlow(
                        activity,
                        sku,
                        RC_REQUEST,
                        mPurchaseFinishedListener,
                        developerPayload);
            }
            else if ((mConsumableSkus != null && Arrays.asList(mConsumableSkus).contains(sku)) ||
                    (mNonConsumableSkus != null && Arrays.asList(mNonConsumableSkus).contains(sku))) {
                mHelper.launchPurchaseFlow(
                        activity,
                        sku,
                        RC_REQUEST,
                        mPurchaseFinishedListener,
                        developerPayload);
            }
            else {
               // An unknown SKU is only logged: nothing is launched, and the tap timestamp has
               // already been saved.
               error("#buyItem() invalid sku");
            }

        } catch (Exception e) {
            // Any exception thrown while launching disposes the helper and builds a new one, and
            // the purchase is attempted again once that setup succeeds.
            error("launchPurchaseFlow failed with exception: " + e.getMessage());
            // try to setup again
            if(mHelper != null){
                mHelper.dispose();
            }

            mHelper = new IabHelper(mContext, mPublicKey);

            if (Consts.isDebugable()) {
                mHelper.enableDebugLogging(true);
            }

            mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                public void onIabSetupFinished(IabResult result) {
                    log("Resetup finished.");
                    if (!result.isSuccess()) {
                        error("#buyItem() Problem resetting up in-app billing: " + result);
                        return;
                    } else {
                        if (mHelper == null) return;

                        log("Resetup successful. Try to buy again");

                        isSetupFinished = true;
                        // In this retry, every SKU that is not a subscription goes through the
                        // regular purchase flow, without the item-list check made above.
                        if (mSubscriptionSkus != null && Arrays.asList(mSubscriptionSkus).contains(sku)) {
                            log("try to buy subscription item: " + sku);
                            mHelper.launchSubscriptionPurchaseFlow(
                                    activity,
                                    sku,
                                    RC_REQUEST,
                                    mPurchaseFinishedListener,
                                    developerPayload);
                        }
                        else {
                            mHelper.launchPurchaseFlow(
                                    activity,
                                    sku,
                                    RC_REQUEST,
                                    mPurchaseFinishedListener,
                                    developerPayload);
                        }
                    }
                }
            });
        }
    }

    /**
     * Returns whether the helper handled the result. The follow-up queries are scheduled whenever
     * a helper exists and the result is not a cancellation for RC_REQUEST, even when the helper
     * did not handle it.
     */
    public boolean handleInAppResult(int requestCode, int resultCode, Intent data) {

        log("onActivityResult(" + requestCode + "," + resultCode + "," + data + ")");

        // update the step info to sp, so that we can use the info for logging
        mEditor.putString(Consts.INAPP_STEP_INDEX, Consts.INAPP_STEP2).commit();

        if (mHelper == null) return false;

        boolean handled;

        // Pass on the activity result to helper for handling
        if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
            // not handled by the helper
            handled = false;
        }
        else {
            log("onActivityResult handled by IABUtil.");
            handled = true;
        }

        // Returns false here even if the helper handled the cancelled result.
        if (resultCode == Activity.RESULT_CANCELED && requestCode == RC_REQUEST) {
            // user cancel the order, don't refresh database anymore
            log("#handleInAppResult user cancel the order. No need to query inventory");
            return false;
        }

        // Start index code
        //请求back后进行所有重试
        Long currentTimestamp = System.currentTimeMillis() / 1000L; //sec
        // Stored in seconds; sendToBillingApi subtracts it from its own seconds reading to get the
        // elapsed time.
        mEditor.putLong(Consts.INAPP_START_TIMESTAMP, currentTimestamp).commit();

        // The same runnable is posted three times, and each run rewrites step 4 and issues another
        // inventory query.
        Runnable runnable = new Runnable() {
            // start the 1st try to get inventory
            public void run() {
                log("#onActivityResult call startQueryInventory()");
                //update the step info to sp, so that we can use the info for logging
                mEditor.putString(Consts.INAPP_STEP_INDEX, Consts.INAPP_STEP4).commit();
                startQueryInventory();
            }
        };

        // Each delay counts from now. With 2000, 5000 and 10000 ms, the queries run 2 s, 5 s and
        // 10 s after this call, and recovery runs at the fourth delay.
        mHandler.postDelayed(runnable, firstQueryInterval);

        // start the second try to get inventory when timeout
        mHandler.postDelayed(runnable, secondQueryInterval);

        // start the third try to get inventory when timeout
        mHandler.postDelayed(runnable, thirdQueryInterval);

        //after the fourth interval, try to recover the purchase from db
        mHandler.postDelayed(new Runnable() {
            public void run() {
                // Runs on the handler's looper thread, so the 3-second pauses inside recoverFromDB
                // hold that thread once for each purchase replayed.
                log("#onActivityResult call recoverFromDB()");
                recoverFromDB(Consts.INAPP_STEP8);
            }}, fourthQueryInterval);

        return handled;
    }

    /**
     * Walks the stored transaction list in order. It hands every purchase whose order id is not
     * marked true in prefs to sendToBillingApi with the PURCHASEDB step.
     */
    public void recoverFromDB(String setFlag){
        List<Purchase> list;

        if (mContext != null) {
            list = PurchaseManager.getAllTransaction(mContext);
        } else {
            error("#recoverFromDB() mContext is null");
            return;
        }

        if (list == null) return;

        Purchase purchase;
        int listCount = list.size();

        for (int i = 0; i < listCount; i++) {
            purchase = list.get(i);
            if (purchase == null) continue;

            String orderId  = purchase.getOrderId();
            String developerPayload = purchase.getDeveloperPayload();

            // Entries without an order id or payload are skipped, because the order id is the key
            // of the handled flag.
            if (orderId == null || developerPayload == null) continue;

            Boolean orderStatus = mPrefs.getBoolean(orderId, false);

            if (orderStatus == false) {
                // sendToBillingApi passes the purchase to addTransaction again before reporting
                // it.
                sendToBillingApi(purchase, IabUtilities.PURCHASEDB);

                try {
                    // Waits 3 seconds between replays, so n unmarked purchases take about 3n
                    // seconds; an interrupt only cuts the current wait short.
                    Thread.sleep(3000);
                }
                catch (java.lang.InterruptedException ie) {
                    // this thread was interrupted while it was asleep. Fall through cause we should be done sleeping
                }
                continue;
            }
            else {
                log("recoverFromDB() status: handled orderId: " + orderId);
            }
        }
    }

    /**
     * Failures are logged here and not retried; the retries come from the delays that
     * handleInAppResult schedules.
     */
    private void startQueryInventory(){

        if (mHelper == null) {
            error("#startQueryInventory mHelper is null");
            return;
        }

        if (mGotInventoryListener == null) {
            error("#startQueryInventory mGotInventoryListener is null");
            return;
        }

        // Start Query
        try {
            mHelper.queryInventoryAsync(mGotInventoryListener);

        } catch (IllegalStateException e) {
            error("#startQueryInventory failed IllegalStateException: " + e.getMessage());
        }
    }

    // Listener that's called when we finish querying the items and subscriptions we own
    private IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        // Reports owned subscriptions as one batch of parallel lists, starts consuming each owned
        // consumable, and reports each owned non-consumable separately.
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            log("Query inventory finished.");
            if (result.isFailure()) {
                error("#onQueryInventoryFinished() Failed to query inventory, result = "+ result);
                return;
            }
            log("Query inventory was successful.");
            if (mHelper == null) {
                error("#onQueryInventoryFinished(IabResult result, Inventory inventory) mHelper is null");
                return;
            }
            if (mResultReturnedListener == null) {
                error("#onIabPurchaseFinished mResultReturnedListener is null");
                return;
            }

            if (mConsumeFinishedListener == null) {
                error("#onQueryInventoryFinished(IabResult result, Inventory inventory) mConsumeFinishedListener is null");
                return;
            }

            // shared by all item types: set once any purchased item has been found
            boolean isQueryFinished = false;

            // Handle subscriptions if any
            if (mSubscriptionSkus != null && mSubscriptionSkus.length != 0) {
                log("there are subscription items in this app.");
                ArrayList<String> mSubsSkuList = new ArrayList<String>();
                ArrayList<String> mSubsTokenList = new ArrayList<String>();
                ArrayList<String> mSubsDeveloperPayloadList = new ArrayList<String>();
                ArrayList<String> mSubsPurchaseStatesList = new ArrayList<String>();

                // The four lists grow together, with one entry per owned subscription SKU, in the
                // order of the array.
                for (String sku : mSubscriptionSkus) {
                    if (inventory.hasPurchase(sku)) {
                        mSubsSkuList.add(sku);
                        mSubsTokenList.add(inventory.getPurchase(sku).getToken());
                        mSubsDeveloperPayloadList.add(inventory.getPurchase(sku).getDeveloperPayload());
                        mSubsPurchaseStatesList.add("" + inventory.getPurchase(sku).getPurchaseState());
                        isQueryFinished = true;
                        log("found purchased subscription item: " + sku
                            + " with token: " + inventory.getPurchase(sku).getToken()
                            + " developerPlaylod: " + inventory.getPurchase(sku).getDeveloperPayload()
                            + " purchaseStates: " + inventory.getPurchase(sku).getPurchaseState());
                    }
                }
                if (!isQueryFinished) {
                    log("no purchased subscription item found");
                } else {
                    mResultReturnedListener.OnSubscriptionReturned(mSubsSkuList, mSubsTokenList, mSubsDeveloperPayloadList, mSubsPurchaseStatesList);
                }
            }

            // Do we have the consumable items?
            if (mConsumableSkus != null && mConsumableSkus.length != 0) {
                log("there are consumable items in this app.");
                for (String sku : mConsumableSkus) {
                    if (inventory.hasPurchase(sku)) {
                        log("found purchased consumable item, sku = "+ sku);
                        isQueryFinished = true;
                        // try to consume it
                        try {
                            // The outcome arrives in mConsumeFinishedListener, which forwards the
                            // purchase with the step read from prefs.
                            mHelper.consumeAsync(inventory.getPurchase(sku), mConsumeFinishedListener);
                        } catch (IllegalStateException e) {
                            error("#onQueryInventoryFinished(IabResult result, Inventory inventory) IllegalStateException, e = " + e.getMessage());
                        }
                    }
                }
                if (!isQueryFinished) {
                    log("no purchased consumable item found");
                }
            }

            // Do we have the non-consumable items?
            if (mNonConsumableSkus != null && mNonConsumableSkus.length != 0) {
                log("there are non-consumable items in this app.");
                for (String sku : mNonConsumableSkus) {
                    if (inventory.hasPurchase(sku)) {
                        log("found purchased non-consumable item, sku = " + sku);
                        isQueryFinished = true;
                        // Called once for each owned non-consumable.
                        mResultReturnedListener.OnNonConsumableItemsReturned(inventory.getPurchase(sku), "#onQueryInventoryFinished()");
                    }
                }
                // The flag is shared by all three loops. The null callback therefore fires only
                // when nothing at all was found; for example, one owned subscription alone
                // suppresses it.
                if (!isQueryFinished) {
                    log("no purchased non-consumable item found");
                    mResultReturnedListener.OnNonConsumableItemsReturned(null, "#onQueryInventoryFinished() no purchased non-consumable item found");
                }

            }

        }
    };

    /**
     * 消費完了時の処理
     */
    private IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {

        // Forwards the purchase whenever one is present, even if consumption failed; only a
        // missing purchase is dropped with a log message.
        public void onConsumeFinished(Purchase purchase, IabResult result) {

            log("onConsumeFinished(). Purchase = " + purchase + ", result = " + result);

            if (result != null && result.isSuccess()) {
                log("Consumption successful. Provisioning.");
                sendToBillingApi(purchase, Consts.INAPP_SET_STEP_BY_SHPRE);
            } else if (purchase != null) {
                error("#onConsumeFinished(Purchase purchase, IabResult result) result is not success but purchase info is not null. still try to sendApi");
                sendToBillingApi(purchase, Consts.INAPP_SET_STEP_BY_SHPRE);
            } else if (result == null) {
                error("#onConsumeFinished(Purchase purchase, IabResult result) both result and purchase are null");
            } else  {
                error("#onConsumeFinished(Purchase purchase, IabResult result) purchase is null and result.getMessage(): " + result.getMessage() + " result.getResponse(): " + result.getResponse());
            }
        }
    };

    /**
     * When purchase is finished.
     */
    private IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        // Routes a completed purchase by SKU. Subscriptions and non-consumables go straight to the
        // listener, and every other item is stored, reported, and then consumed.
        public void onIabPurchaseFinished(IabResult result, final Purchase purchase) {

            log("#onIabPurchaseFinished. " + result + ", purchase: " + purchase);

            // A failure returns before the purchase is read.
            if (result.isFailure()) {
                log("Error purchasing. result is failure. result: " + result);
                return;
            }

            // only state 0 (purchased) is handled
            if (purchase.getPurchaseState() != 0) return;

            // Dynamically checking the purchased item if the item is subscription or non-consumable
            if (mSubscriptionSkus != null && Arrays.asList(mSubscriptionSkus).contains(purchase.getSku())) {
                // Reported at once as single-entry parallel lists; the subscription is neither
                // stored nor consumed here.
                log("found subscription: " + purchase.getSku());
                if (mResultReturnedListener == null) {
                    error("#onIabPurchaseFinished mResultReturnedListener is null");
                    return;
                }
                ArrayList<String> mSubsSkuList = new ArrayList<String>();
                ArrayList<String> mSubsTokenList = new ArrayList<String>();
                ArrayList<String> mSubsDeveloperPayloadList = new ArrayList<String>();
                ArrayList<String> mSubsPurchaseStatesList = new ArrayList<String>();
                mSubsSkuList.add(purchase.getSku());
                mSubsTokenList.add(purchase.getToken());
                mSubsDeveloperPayloadList.add(purchase.getDeveloperPayload());
                mSubsPurchaseStatesList.add("" + purchase.getPurchaseState());
                mResultReturnedListener.OnSubscriptionReturned(mSubsSkuList, mSubsTokenList, mSubsDeveloperPayloadList, mSubsPurchaseStatesList);
                return;
            } else if (mNonConsumableSkus != null && Arrays.asList(mNonConsumableSkus).contains(purchase.getSku())) {
                // Passed to the listener without being stored or consumed.
                log("founc non-consumable item: " + purchase.getSku());
                if (mResultReturnedListener == null) {
                    error("#onIabPurchaseFinished mResultReturnedListener is null");
                    return;
                }
                mResultReturnedListener.OnNonConsumableItemsReturned(purchase, "#onIabPurchaseFinished()");
                return;
            }

            // update the step info to sp, so that we can use the info for logging
            PurchaseManager.addTransaction(mContext, purchase);
            // Step 3 marks that the purchase callback ran; the scheduled queries later overwrite
            // it with step 4.
            mEditor.putString(Consts.INAPP_STEP_INDEX, Consts.INAPP_STEP3).commit();

            if (mResultReturnedListener == null) {
                error("#onIabPurchaseFinished mResultReturnedListener is null");
                return;
            }
            // The listener hears about the purchase before consumption, and again through
            // sendToBillingApi once consumption finishes.
            mResultReturnedListener.OnItemsReturned(purchase,  PURCHASE_FINISHED);

            if (mHelper == null) {
                error("#onIabPurchaseFinished(IabResult result, Purchase purchase) mHelper is null");
                return;
            }

            // Only logged: consumption is still scheduled below.
            if (mConsumeFinishedListener == null) {
                error("#onIabPurchaseFinished(IabResult result, Purchase purchase) mConsumeFinishedListener is null");
            }

            Runnable runnable = new Runnable()  {
                @Override
                public void run() {
                    try {
                        log("#onIabPurchaseFinished.consumeAsync()");
                        mHelper.consumeAsync(purchase, mConsumeFinishedListener);
                    } catch(IllegalStateException e) {
                        error("#onIabPurchaseFinished.consumeAsync() IllegalStateException: " + e.getMessage());
                    }
                }
            };
            // Consumption starts 3 seconds later on the handler's thread.
            mHandler.postDelayed(runnable, 3000L);
        }
    };

    /**
     * Disposes the helper and drops the listeners, the context and the singleton reference. The
     * static SKU arrays, tag and request code keep their values.
     */
    public void destory() {
        log("#destroy()");
        if (mHelper != null)
            mHelper.dispose();
        mHelper = null;
        mGotInventoryListener = null;
        mPurchaseFinishedListener = null;
        mConsumeFinishedListener = null;
        mContext = null;
        instance = null;
    }

    /**
     * Delegates to the helper, so calling it before any setup or after destory throws a
     * NullPointerException.
     */
    public Map<String, String> getSkuPrice(final String sku) throws RemoteException, JSONException{
        return mHelper.getItemPrice(sku);
    }

    /**
     * ログ情報表示エラー
     */
    public static void error(String msg) {
        // Logging is silent unless Consts.isDebugable() returns true.
        if (!Consts.isDebugable()) return;
        Log.e(TAG, msg);
    }

    /**
     * ログ情報表示
     */
    public void log(String msg) {
        if (!Consts.isDebugable()) return;
        Log.i(TAG, msg);
    }
}
