/*
 * Builds the JSON bodies for a server's action requests and posts them over HTTP. Each public
 * builder wraps one action object, holding an action name and its data, in a one-element
 * "requests" array. It then attaches a "header" from createJsonHeader, which carries the app
 * version, an encryption type, and the app ids AES-encrypted under a fresh random IV that is sent
 * alongside them. postJson sends any of these bodies asynchronously, with a composed user agent
 * and an identifying header, to the caller's response handler. Each builder returns null on a
 * JSONException.
 */
package jp.co.obraria.android.lib.social;

import android.content.Context;
import android.text.TextUtils;

import java.io.UnsupportedEncodingException;

import jp.co.obraria.android.lib.cylibrary.http.AsyncHttpClient;
import jp.co.obraria.android.lib.cylibrary.http.AsyncHttpResponseHandler;
import jp.co.obraria.android.lib.cylibrary.id.UserId;
import jp.co.obraria.android.lib.cylibrary.launcher.CyLauncherManager;
import jp.co.obraria.android.lib.cylibrary.log.DLog;

import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtils {
	/**
	 * Returns null when reading or encrypting the ids fails, because the inner catch takes every
	 * exception, JSONException included. A JSONException from the first five puts instead leaves
	 * the partly filled header to be returned. Callers put the result as "header" as it is, null
	 * included.
	 */
	private static JSONObject createJsonHeader(Context context) {
		JSONObject header = null;
		try {
			header = new JSONObject();
			header.put("token", "");
			header.put("platform", "Google");
			header.put("app_version", Consts.getAppVersionName());
			header.put("request_encrypt_type", 2);
			header.put("time_stamp", "");
			try {
				// One 16-character IV is drawn per header and used for both uuid and old_uuid, so
				// the receiver needs the "iv" field to decrypt either of them.
				String iv = Utilities.createRandomString(16);
				final String encryptedUuid = Utilities.encryptToBase64StringByAES(UserId.getAppId(context).getBytes(), Consts.getParamEncryptKey(), iv);
				header.put("uuid", encryptedUuid);
				header.put("iv", iv);
				// Without a stored old id, the literal string "null" is sent, not an encrypted
				// value and not JSON null.
				if (TextUtils.isEmpty(UserId.getUuid(context))) {
					header.put("old_uuid", "null");
				} else {
					final String encryptedOldUuid = Utilities.encryptToBase64StringByAES(UserId.getUuid(context).getBytes(), Consts.getParamEncryptKey(), iv);
					header.put("old_uuid", encryptedOldUuid);
				}
			} catch (Exception e) {
				Consts.saveException(Consts.TAG, "JsonUtils#createJsonHeader() Exception", e);
				return null;
			}
		} catch (JSONException e) {
			Consts.saveException(Consts.TAG, "JsonUtils#createJsonHeader() JSONException", e);
		}

		return header;
	}

	/**
	 * The result looks like {"requests":[{"action":"top","data":""}],"header":{...}}. Here "data"
	 * is an empty string, where the other builders send an object.
	 */
	public static JSONObject createTopJson(Context context) {
		try {
			JSONObject action = new JSONObject();
			action.put("action", "top");
			action.put("data", "");

			JSONArray actionArray = new JSONArray();
			actionArray.put(action);

			JSONObject topJson = new JSONObject();
			topJson.put("requests", actionArray);
			topJson.put("header", createJsonHeader(context));

			DLog.d(Consts.TAG, "createTopJson() topJson = " + topJson.toString());

			return topJson;
		} catch (JSONException e) {
			Consts.saveException(e);
		}

		return null;
	}

	/**
	 * Sends the serial code as data.serial_code under the "appEntry" action.
	 */
	public static JSONObject createPreRegistrationJson(Context context, String serialCode) {
		try {
			JSONObject data = new JSONObject();
			data.put("serial_code", serialCode);

			JSONObject action = new JSONObject();
			action.put("action", "appEntry");
			action.put("data", data);

			JSONArray actionArray = new JSONArray();
			actionArray.put(action);

			JSONObject preRegJson = new JSONObject();
			preRegJson.put("requests", actionArray);
			preRegJson.put("header", createJsonHeader(context));

			DLog.d(Consts.TAG, "createPreRegistrationJson() preRegJson = " + preRegJson.toString());

			return preRegJson;
		} catch (JSONException e) {
			Consts.saveException(e);
		}

		return null;
	}

	/**
	 * Puts pointId as data.point_id under the "preBuyPoint" action, where it stays a JSON number.
	 */
	public static JSONObject createPaymentTokenJson(Context context, int pointId) {
		try {
			JSONObject data = new JSONObject();
			data.put("point_id", pointId);

			JSONObject action = new JSONObject();
			action.put("action", "preBuyPoint");
			action.put("data", data);

			JSONArray actionArray = new JSONArray();
			actionArray.put(action);

			JSONObject paymentTokenJson = new JSONObject();
			paymentTokenJson.put("requests", actionArray);
			paymentTokenJson.put("header", createJsonHeader(context));

			DLog.d(Consts.TAG, "createPaymentTokenJson() paymentTokenJson = " + paymentTokenJson.toString());

			return paymentTokenJson;
		} catch (JSONException e) {
			Consts.saveException(e);
		}

		return null;
	}

	/**
	 * Maps the purchase details under the "buyPoint" action and renames two of them: originalJson
	 * goes out as purchase_data and orderId as receipt_order_id. The other fields keep their
	 * argument names in snake case.
	 */
	public static JSONObject createConfirmPaymentJson(Context context, String receipt, int result, String paymentToken, String originalJson, String signature, String orderId) {
		DLog.d(Consts.TAG, "createConfirmPaymentJson() receipt = " + receipt);
		DLog.d(Consts.TAG, "createConfirmPaymentJson() result = " + result);
		DLog.d(Consts.TAG, "createConfirmPaymentJson() paymentToken = " + paymentToken);
		DLog.d(Consts.TAG, "createConfirmPaymentJson() originalJson = " + originalJson);
		DLog.d(Consts.TAG, "createConfirmPaymentJson() signature = " + signature);
		DLog.d(Consts.TAG, "createConfirmPaymentJson() orderId = " + orderId);
		try {
			JSONObject data = new JSONObject();
			data.put("receipt", receipt);
			data.put("result", result);
			data.put("payment_token", paymentToken);
			data.put("purchase_data", originalJson);
			data.put("signature", signature);
			data.put("receipt_order_id", orderId);

			JSONObject action = new JSONObject();
			action.put("action", "buyPoint");
			action.put("data", data);

			JSONArray actionArray = new JSONArray();
			actionArray.put(action);

			JSONObject confirmPaymentJson = new JSONObject();
			confirmPaymentJson.put("requests", actionArray);
			confirmPaymentJson.put("header", createJsonHeader(context));

			DLog.d(Consts.TAG, "createConfirmPaymentJson() confirmPaymentJson = " + confirmPaymentJson.toString());

			return confirmPaymentJson;
		} catch (JSONException e) {
			Consts.saveException(e);
		}

		return null;
	}

	/**
	 * The user agent is the launcher's agent, then Consts.UA_SUFFIX, then the app version name.
	 * X-CY-IDENTIFY carries the id from UserId.getAppIdWithPopGate. The body is json.toString()
	 * sent as application/json. If the entity can't be built, the exception is saved and nothing
	 * is sent, so responseHandler is never called.
	 */
	public static void postJson(Context context, String url, JSONObject json, AsyncHttpResponseHandler responseHandler) {
		AsyncHttpClient client = new AsyncHttpClient();
		client.setUserAgent(CyLauncherManager.getInstance().getUserAgent() + Consts.UA_SUFFIX + Utilities.getVersionName(context));
		final String id = UserId.getAppIdWithPopGate(context);
		client.addHeader("X-CY-IDENTIFY", id);
		try {
			client.post(context, url, new StringEntity(json.toString()), "application/json", responseHandler);
		} catch (UnsupportedEncodingException e) {
			Consts.saveException(e);
		}
	}
}
