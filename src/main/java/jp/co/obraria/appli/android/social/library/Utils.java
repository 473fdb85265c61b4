/*
 * Static helpers for this library: the app version name, a timestamped encoded identifier for
 * request headers, and two uploads through AsyncHttpClient. Billing logs are posted one purchase
 * at a time. An OK or NOTICE reply marks the order id as sent in the sb_log preferences, which
 * sendBillingLog(Context) reads to skip orders already reported. sendAppLog posts all stored
 * application logs and shows a toast on success. Both uploads carry the launcher's user agent and
 * the encoded identifier header.
 */
package jp.co.obraria.appli.android.social.library;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.widget.Toast;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import jp.co.obraria.android.lib.cylibrary.launcher.CyLauncherManager;
import jp.co.obraria.android.lib.cylibrary.http.AsyncHttpClient;
import jp.co.obraria.android.lib.cylibrary.http.AsyncHttpResponseHandler;
import jp.co.obraria.android.lib.cylibrary.http.RequestParams;
import jp.co.obraria.android.lib.cylibrary.log.ApplicationLogManager;
import jp.co.obraria.android.lib.cylibrary.log.DLog;
import jp.co.obraria.app.android.lib.commons.security.popgate.Codec;
import jp.co.obraria.app.android.lib.cybirdid.ObrariaCommonUserId;
import jp.co.obraria.app.android.lib.iab.v3.util.Purchase;
import jp.co.obraria.app.android.lib.iab.v3.util.PurchaseManager;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class Utils {

	/**
	 * Preference file whose keys are the receipt values passed to sendBillingLog, set to true once
	 * the server accepts them.
	 */
	private static String PREF_FILE_SENDLOG = "sb_log";
	
	/**
	 * Loaded lazily by whichever billing path needs it first, then reused by all later calls.
	 */
	private static SharedPreferences mPref;
	
	/**
	 * Falls back to "1.0" when the package lookup throws, logging the exception message to the
	 * application log.
	 */
	public static String getVersionName(Context context) {
		String versionName = "1.0";
		try {
			versionName = context.getPackageManager().getPackageInfo(
					context.getPackageName(), PackageManager.GET_ACTIVITIES).versionName;
		} catch (Exception e) {
			ApplicationLogManager.addLog(context, Consts.TAG_IAB, "Utils#getVersionName() Exception: " + e.getMessage());
		}

		return versionName;
	}

	/**
	 * Builds the uuid, "__" and the current local time as 14 digits in yyyyMMddHHmmss, e.g.
	 * "abc__" followed by those digits, then encodes the whole string with Codec.
	 */
	public static String formatCyIdentify(String uuid) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
		String timestamp = sdf.format(new Timestamp(new Date().getTime()));
		String cyID = uuid + "__" + timestamp;
		return Codec.encode(cyID);
	}

    /**
     * Send the billing log.
     * @param bid
     * @param receipt
     */
    public static synchronized void sendBillingLog(final Context context, String bid,
                final String receipt) {
        // RESULT_PARAMS is filled with bid, the receipt (an empty string when null) and the
        // success code, then sent encoded as the single q parameter.
        String baseParams = String.format(Consts.RESULT_PARAMS,
                bid, receipt != null ? receipt : "", Consts.RESULT_CODE_SUCCESS);
        
        // create parameters
        RequestParams params = new RequestParams();
        params.put("q", Codec.encode(baseParams));
        String uuid = ObrariaCommonUserId.get(context);

        // post parameters
        final AsyncHttpClient httpClient = new AsyncHttpClient();
        httpClient.setUserAgent(CyLauncherManager.getInstance().getUserAgent());
        httpClient.addHeader(Consts.CY_IDENTIFY, Utils.formatCyIdentify(uuid));
        DLog.d(Consts.TAG, "ua:" + CyLauncherManager.getInstance().getUserAgent());
        DLog.d(Consts.TAG, "Consts.BILLING_API: " + Consts.BILLING_API);
        DLog.d(Consts.TAG, "q: " + Codec.encode(baseParams));
        DLog.d(Consts.TAG, "baseParams: " + baseParams);
        // The post is asynchronous: the method returns at once, and the synchronized lock does not
        // cover the response handling.
        httpClient.post(Consts.BILLING_API, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            	String content = new String(responseBody);
            	DLog.d("BILLING_RESULT", "" + content);
            	// The callback may be the first code to need the preferences, so it loads them
            	// itself.
            	if (mPref == null) {
            		mPref = context.getSharedPreferences(PREF_FILE_SENDLOG, Context.MODE_PRIVATE);
            	}

                try {
                	JSONObject responseObj = new JSONObject(content);
            		String resultCode = responseObj.getString("status");
            		// Only a status of OK or NOTICE, in any case, marks the receipt as sent. Any
            		// other status, unparsable JSON or a missing status key is logged, and the
            		// order stays unsent for the next sendBillingLog(Context) pass.
            		if (resultCode.equalsIgnoreCase("OK") || resultCode.equalsIgnoreCase("NOTICE")) {
            			SharedPreferences.Editor e = mPref.edit();
                		e.putBoolean(receipt, true);
                		e.commit();
                		DLog.d(Consts.TAG, "resultCode: " + resultCode);
                	} else {
                    	ApplicationLogManager.addLog(context, Consts.TAG_IAB, "sendBillingLog() error: " + content);
                    	DLog.d(Consts.TAG, "sendBillingLog() error: " + content);
                    }
        		} catch (JSONException e) {
        			ApplicationLogManager.addLog(context, Consts.TAG_IAB, "sendBillingLog() JSONException: " + e.getMessage());
        		} catch (Exception e) {
        			ApplicationLogManager.addLog(context, Consts.TAG_IAB, "sendBillingLog() Exception: " + e.getMessage());
                }
            }

            // A failed post writes nothing, so the order is posted again on a later pass.
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            }
        });
    }

	/**
	 * Walks every stored purchase and posts each one whose order id has no true flag in sb_log,
	 * passing the developer payload as bid and the order id as receipt. Purchases that are null or
	 * lack either value are skipped.
	 */
	public static void sendBillingLog(Context context) {
		if (mPref == null) {
    		mPref = context.getSharedPreferences(PREF_FILE_SENDLOG, Context.MODE_PRIVATE);
    	}
		
		List<Purchase> transactionList = PurchaseManager.getAllTransaction(context);
		if (transactionList != null) {
			Purchase tmpPurchase;
			String orderId;
			String bid;
			int size = transactionList.size();
			for(int i = 0; i < size; i++) {
				tmpPurchase = transactionList.get(i);
				if (tmpPurchase != null) {
					orderId = tmpPurchase.getOrderId();
					bid = tmpPurchase.getDeveloperPayload();
					if (orderId != null && bid != null) {
						boolean sentLog = mPref.getBoolean(orderId, false);
			            if (!sentLog) {
			            	DLog.d(Consts.TAG, "sendBillingLog() status: unsent");
			            	sendBillingLog(context, bid, orderId);
			            	try {
			            	    // Waits three seconds on the calling thread after each post;
			            	    // orders already sent cost no wait.
			            	    Thread.sleep(3000); // 3 seconds
			            	} catch(InterruptedException ie){}
			            } else {
			            	DLog.d(Consts.TAG, "sendBillingLog() status: sent");
			            }
					}
				}
			}
		}
	}

	/**
	 * Posts the logs as the Base64-encoded JSON string ApplicationLogManager returns, not through
	 * Codec as the billing path does. Logs are not cleared here, and a failure shows nothing.
	 */
	public static void sendAppLog(final Context context) {
		String encodedString = ApplicationLogManager.getAllLogsJsonStringBase64Encoded(context);

		// create parameters
		RequestParams params = new RequestParams();
		params.put("q", encodedString);
		String uuid = ObrariaCommonUserId.get(context);

		// post parameters
		final AsyncHttpClient httpClient = new AsyncHttpClient();
		httpClient.setUserAgent(CyLauncherManager.getInstance().getUserAgent());
		httpClient.addHeader(Consts.CY_IDENTIFY, Utils.formatCyIdentify(uuid));
		DLog.d(Consts.TAG, "ua:" + CyLauncherManager.getInstance().getUserAgent());
		DLog.d(Consts.TAG, "Consts.LOG_API: " + Consts.LOG_API);
		DLog.d(Consts.TAG, "encodedString: " + encodedString);
		httpClient.post(Consts.LOG_API, params,
				new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
						String content = new String(responseBody);
						DLog.d("SENDLOG_RESULT", "statusCode: " + statusCode);
						DLog.d("SENDLOG_RESULT", "content: " + content);
						// Shown for any successful response, whatever the body says.
						Toast.makeText(context, R.string.lib_social_sent_applog,
								Toast.LENGTH_SHORT).show();
					}

					@Override
					public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
					}
				});
	}
}
