package jp.co.obraria.app.android.lib.iab.v3.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import com.android.vending.billing.BillingService;

/**
 * Talks to the store's billing service for IabUtilities: setup, the purchase screen and its
 * result, inventory queries, consumption and product prices.
 *
 * Every purchase the store reports is checked against the app's public key (SHA1withRSA over the
 * purchase JSON). A purchase that fails the check is refused by the purchase flow and left out of
 * the inventory.
 *
 * One asynchronous operation (purchase flow, inventory query, consumption) runs at a time;
 * starting another meanwhile throws IllegalStateException. The purchase flow counts as running
 * until handleActivityResult receives its result. Listeners are called on the main thread.
 */
public class IabHelper {

	// Response codes of the store's billing service
	public static final int BILLING_RESPONSE_RESULT_OK = BillingService.RESULT_OK;
	public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = BillingService.RESULT_USER_CANCELED;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = BillingService.RESULT_BILLING_UNAVAILABLE;
	public static final int BILLING_RESPONSE_RESULT_ERROR = BillingService.RESULT_ERROR;
	public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = BillingService.RESULT_ITEM_NOT_OWNED;

	// The helper's own codes
	public static final int ERROR_BAD_RESPONSE = -101;
	public static final int ERROR_VERIFICATION_FAILED = -102;
	public static final int ERROR_LAUNCH_FAILED = -103;
	public static final int ERROR_USER_CANCELLED = -104;
	public static final int ERROR_SUBSCRIPTIONS_NOT_SUPPORTED = -105;
	public static final int ERROR_INVALID_CONSUMPTION = -106;
	public static final int ERROR_MISSING_TOKEN = -107;

	public static final String ITEM_TYPE_INAPP = BillingService.ITEM_TYPE_INAPP;
	public static final String ITEM_TYPE_SUBS = BillingService.ITEM_TYPE_SUBS;

	private static final String OPERATION_PURCHASE = "launchPurchaseFlow";

	private final Context mContext;
	private final String mSignatureBase64;
	private final Handler mMainHandler = new Handler(Looper.getMainLooper());

	private boolean mDebugLog = false;
	private static final String mDebugTag = "IabHelper";

	private volatile boolean mSetupDone = false;
	private volatile boolean mDisposed = false;

	/** Set by setup: whether the store sells subscriptions. */
	volatile boolean mSubscriptionsSupported = false;

	/** Name of the asynchronous operation running, null when none. */
	private String mAsyncOperation = null;

	// The purchase flow waiting for its result
	private int mRequestCode;
	private String mPurchasingItemType;
	private OnIabPurchaseFinishedListener mPurchaseListener;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface OnIabPurchaseFinishedListener {
		/** info is null unless result is a success. */
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface QueryInventoryFinishedListener {
		/** inv is null unless result is a success. */
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	/**
	 * @param base64PublicKey the app's public key (X.509, Base64) that purchase signatures are
	 *                        checked against; with none, every purchase is refused
	 */
	public IabHelper(Context ctx, String base64PublicKey) {
		mContext = ctx.getApplicationContext();
		mSignatureBase64 = base64PublicKey;
	}

	public void enableDebugLogging(boolean enable) {
		mDebugLog = enable;
	}

	/**
	 * Connects to the billing service. The listener gets the result on the main thread once the
	 * service has answered whether it supports in-app items (and subscriptions).
	 */
	public void startSetup(final OnIabSetupFinishedListener listener) {
		checkNotDisposed();
		if (mSetupDone) throw new IllegalStateException("IAB helper is already set up.");
		logDebug("Starting in-app billing setup.");
		final String packageName = mContext.getPackageName();
		mMainHandler.post(new Runnable() {
			public void run() {
				if (mDisposed) return;
				int response = BillingService.isBillingSupported(packageName, ITEM_TYPE_INAPP);
				IabResult result;
				if (response != BILLING_RESPONSE_RESULT_OK) {
					result = new IabResult(response, "Error checking for in-app billing support.");
				} else {
					mSubscriptionsSupported = BillingService.isBillingSupported(packageName, ITEM_TYPE_SUBS) == BILLING_RESPONSE_RESULT_OK;
					logDebug("Subscriptions supported: " + mSubscriptionsSupported);
					mSetupDone = true;
					result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful.");
				}
				if (listener != null) listener.onIabSetupFinished(result);
			}
		});
	}

	/**
	 * Frees the helper; it cannot be used afterwards. Results of operations still running are
	 * dropped.
	 */
	public void dispose() {
		logDebug("Disposing.");
		mSetupDone = false;
		mDisposed = true;
		mPurchaseListener = null;
	}

	public void launchPurchaseFlow(Activity act, String sku, int requestCode,
			OnIabPurchaseFinishedListener listener, String extraData) {
		launchPurchaseFlow(act, sku, ITEM_TYPE_INAPP, requestCode, listener, extraData);
	}

	public void launchSubscriptionPurchaseFlow(Activity act, String sku, int requestCode,
			OnIabPurchaseFinishedListener listener, String extraData) {
		launchPurchaseFlow(act, sku, ITEM_TYPE_SUBS, requestCode, listener, extraData);
	}

	/**
	 * Starts the store's purchase screen for a result with requestCode; the activity hands the
	 * result to handleActivityResult, which tells the listener. extraData is the developer payload
	 * the store puts into the purchase.
	 */
	private void launchPurchaseFlow(Activity act, String sku, String itemType, int requestCode,
			OnIabPurchaseFinishedListener listener, String extraData) {
		checkNotDisposed();
		checkSetupDone(OPERATION_PURCHASE);
		flagStartAsync(OPERATION_PURCHASE);

		if (ITEM_TYPE_SUBS.equals(itemType) && !mSubscriptionsSupported) {
			flagEndAsync();
			if (listener != null) {
				listener.onIabPurchaseFinished(new IabResult(ERROR_SUBSCRIPTIONS_NOT_SUPPORTED, "Subscriptions are not available."), null);
			}
			return;
		}

		logDebug("Launching purchase flow for " + itemType + " sku " + sku);
		mRequestCode = requestCode;
		mPurchasingItemType = itemType;
		mPurchaseListener = listener;
		try {
			act.startActivityForResult(BillingService.getBuyIntent(act, sku, itemType, extraData), requestCode);
		} catch (ActivityNotFoundException e) {
			logError("The store's purchase screen cannot be started: " + e.getMessage());
			mPurchaseListener = null;
			flagEndAsync();
			if (listener != null) {
				listener.onIabPurchaseFinished(new IabResult(ERROR_LAUNCH_FAILED, "Failed to start the purchase screen."), null);
			}
		}
	}

	/**
	 * Takes the purchase screen's result. Returns false when it is not the result of the purchase
	 * flow running (another request code, or no flow running); otherwise tells the flow's listener
	 * and returns true. A purchase whose signature fails the check is refused.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		OnIabPurchaseFinishedListener listener;
		synchronized (this) {
			if (mDisposed || !OPERATION_PURCHASE.equals(mAsyncOperation) || requestCode != mRequestCode) return false;
			mAsyncOperation = null;
			listener = mPurchaseListener;
			mPurchaseListener = null;
		}

		IabResult result;
		Purchase purchase = null;
		int response = data == null ? ERROR_BAD_RESPONSE : data.getIntExtra(BillingService.RESPONSE_CODE, ERROR_BAD_RESPONSE);

		if (resultCode == Activity.RESULT_OK && response == BILLING_RESPONSE_RESULT_OK) {
			String purchaseData = data.getStringExtra(BillingService.INAPP_PURCHASE_DATA);
			String signature = data.getStringExtra(BillingService.INAPP_DATA_SIGNATURE);
			if (purchaseData == null || signature == null) {
				result = new IabResult(ERROR_BAD_RESPONSE, "Purchase data or signature missing.");
			} else if (!verifyPurchase(mSignatureBase64, purchaseData, signature)) {
				logError("Purchase signature verification FAILED: " + purchaseData);
				result = new IabResult(ERROR_VERIFICATION_FAILED, "Signature verification failed.");
			} else {
				try {
					purchase = new Purchase(mPurchasingItemType, purchaseData, signature);
					result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
				} catch (JSONException e) {
					result = new IabResult(ERROR_BAD_RESPONSE, "Purchase data is not JSON.");
				}
			}
		} else if (resultCode == Activity.RESULT_OK) {
			result = new IabResult(response, "Problem purchasing item.");
		} else if (resultCode == Activity.RESULT_CANCELED) {
			result = new IabResult(ERROR_USER_CANCELLED, "User cancelled.");
		} else {
			result = new IabResult(ERROR_BAD_RESPONSE, "Unknown purchase result code " + resultCode + ".");
		}

		logDebug("Purchase result: " + result);
		if (listener != null) listener.onIabPurchaseFinished(result, purchase);
		return true;
	}

	/**
	 * Queries the purchases the user owns on a background thread; the listener gets the
	 * inventory on the main thread.
	 */
	public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
		checkNotDisposed();
		checkSetupDone("queryInventory");
		flagStartAsync("refresh inventory");
		new Thread(new Runnable() {
			public void run() {
				IabResult result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
				Inventory inv = null;
				try {
					inv = queryInventory();
				} catch (IabException e) {
					result = e.getResult();
				}
				flagEndAsync();
				final IabResult finalResult = result;
				final Inventory finalInv = inv;
				mMainHandler.post(new Runnable() {
					public void run() {
						if (!mDisposed && listener != null) listener.onQueryInventoryFinished(finalResult, finalInv);
					}
				});
			}
		}, "IabHelper inventory").start();
	}

	Inventory queryInventory() throws IabException {
		Inventory inv = new Inventory();
		queryPurchases(inv, ITEM_TYPE_INAPP);
		if (mSubscriptionsSupported) queryPurchases(inv, ITEM_TYPE_SUBS);
		return inv;
	}

	private void queryPurchases(Inventory inv, String itemType) throws IabException {
		Bundle owned = BillingService.getPurchases(mContext.getPackageName(), itemType);
		int response = owned.getInt(BillingService.RESPONSE_CODE, ERROR_BAD_RESPONSE);
		if (response != BILLING_RESPONSE_RESULT_OK) {
			throw new IabException(response, "Error getting owned " + itemType + " items.");
		}
		ArrayList<String> purchaseData = owned.getStringArrayList(BillingService.INAPP_PURCHASE_DATA_LIST);
		ArrayList<String> signatures = owned.getStringArrayList(BillingService.INAPP_DATA_SIGNATURE_LIST);
		if (purchaseData == null || signatures == null || purchaseData.size() != signatures.size()) {
			throw new IabException(ERROR_BAD_RESPONSE, "Owned " + itemType + " items answer is incomplete.");
		}
		for (int i = 0; i < purchaseData.size(); i++) {
			if (!verifyPurchase(mSignatureBase64, purchaseData.get(i), signatures.get(i))) {
				logError("Purchase signature verification FAILED, left out: " + purchaseData.get(i));
				continue;
			}
			try {
				inv.addPurchase(new Purchase(itemType, purchaseData.get(i), signatures.get(i)));
			} catch (JSONException e) {
				throw new IabException(ERROR_BAD_RESPONSE, "Owned item is not JSON.", e);
			}
		}
	}

	/**
	 * Consumes an in-app purchase on a background thread, so it can be bought again; the listener
	 * gets the result on the main thread.
	 */
	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		checkNotDisposed();
		checkSetupDone("consume");
		flagStartAsync("consume");
		new Thread(new Runnable() {
			public void run() {
				IabResult result;
				try {
					consume(purchase);
					result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku());
				} catch (IabException e) {
					result = e.getResult();
				}
				flagEndAsync();
				final IabResult finalResult = result;
				mMainHandler.post(new Runnable() {
					public void run() {
						if (!mDisposed && listener != null) listener.onConsumeFinished(purchase, finalResult);
					}
				});
			}
		}, "IabHelper consume").start();
	}

	void consume(Purchase purchase) throws IabException {
		if (!ITEM_TYPE_INAPP.equals(purchase.getItemType())) {
			throw new IabException(ERROR_INVALID_CONSUMPTION, "Items of type '" + purchase.getItemType() + "' can't be consumed.");
		}
		if (TextUtils.isEmpty(purchase.getToken())) {
			throw new IabException(ERROR_MISSING_TOKEN, "Purchase of sku " + purchase.getSku() + " has no token.");
		}
		int response = BillingService.consumePurchase(mContext.getPackageName(), purchase.getToken());
		if (response != BILLING_RESPONSE_RESULT_OK) {
			throw new IabException(response, "Error consuming sku " + purchase.getSku());
		}
	}

	/**
	 * The store's price of a product: a new map with "price" (formatted, e.g. "¥120") and
	 * "currency_code" (ISO 4217), both "" when the store does not know the product.
	 *
	 * @throws RemoteException when the billing service answers with an error
	 * @throws JSONException when a product's details are not JSON
	 */
	public Map<String, String> getItemPrice(String sku) throws RemoteException, JSONException {
		Map<String, String> price = new HashMap<String, String>();
		price.put("price", "");
		price.put("currency_code", "");
		ArrayList<String> skus = new ArrayList<String>();
		skus.add(sku);
		String[] itemTypes = mSubscriptionsSupported ? new String[] {ITEM_TYPE_INAPP, ITEM_TYPE_SUBS} : new String[] {ITEM_TYPE_INAPP};
		for (String itemType : itemTypes) {
			Bundle details = BillingService.getSkuDetails(mContext.getPackageName(), itemType, skus);
			int response = details.getInt(BillingService.RESPONSE_CODE, ERROR_BAD_RESPONSE);
			if (response != BILLING_RESPONSE_RESULT_OK) {
				logError("Error getting details of sku " + sku + ": " + getResponseDesc(response));
				throw new RemoteException();
			}
			ArrayList<String> list = details.getStringArrayList(BillingService.DETAILS_LIST);
			if (list == null) continue;
			for (String item : list) {
				JSONObject json = new JSONObject(item);
				if (sku.equals(json.optString("productId"))) {
					price.put("price", json.optString("price"));
					price.put("currency_code", json.optString("price_currency_code"));
					return price;
				}
			}
		}
		return price;
	}

	/**
	 * Whether signature is a valid SHA1withRSA signature of signedData under the public key
	 * (X.509, Base64). False for any missing or malformed part.
	 */
	static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) {
		if (TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature)) {
			return false;
		}
		try {
			PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
					new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT)));
			Signature verifier = Signature.getInstance("SHA1withRSA");
			verifier.initVerify(key);
			verifier.update(signedData.getBytes(Charset.forName("UTF-8")));
			return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (GeneralSecurityException e) {
			return false;
		} catch (IllegalArgumentException e) {
			// not Base64
			return false;
		}
	}

	/** A short description of a response code, for messages. */
	public static String getResponseDesc(int code) {
		switch (code) {
			case BILLING_RESPONSE_RESULT_OK: return "OK";
			case BILLING_RESPONSE_RESULT_USER_CANCELED: return "user cancelled";
			case BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE: return "billing unavailable";
			case BILLING_RESPONSE_RESULT_ERROR: return "error";
			case BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED: return "item not owned";
			case ERROR_BAD_RESPONSE: return "bad response from the store";
			case ERROR_VERIFICATION_FAILED: return "purchase signature verification failed";
			case ERROR_LAUNCH_FAILED: return "purchase screen could not be started";
			case ERROR_USER_CANCELLED: return "purchase cancelled";
			case ERROR_SUBSCRIPTIONS_NOT_SUPPORTED: return "subscriptions not supported";
			case ERROR_INVALID_CONSUMPTION: return "item cannot be consumed";
			case ERROR_MISSING_TOKEN: return "purchase token missing";
			default: return "unknown response";
		}
	}

	private void checkNotDisposed() {
		if (mDisposed) throw new IllegalStateException("IabHelper was disposed of, so it cannot be used.");
	}

	private void checkSetupDone(String operation) {
		if (!mSetupDone) throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
	}

	private synchronized void flagStartAsync(String operation) {
		if (mAsyncOperation != null) {
			throw new IllegalStateException("Can't start async operation (" + operation
					+ ") because another async operation(" + mAsyncOperation + ") is in progress.");
		}
		mAsyncOperation = operation;
		logDebug("Starting async operation: " + operation);
	}

	private synchronized void flagEndAsync() {
		logDebug("Ending async operation: " + mAsyncOperation);
		mAsyncOperation = null;
	}

	private void logDebug(String msg) {
		if (mDebugLog) Log.d(mDebugTag, msg);
	}

	private void logError(String msg) {
		Log.e(mDebugTag, "In-app billing error: " + msg);
	}
}
