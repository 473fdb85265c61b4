/*
 * Posts a push token with app, user and device identifiers as a URL-encoded form to a server URL
 * held in a static field. setRegisterUrl must run before register; the constructor fixes the
 * identifiers, and register builds the body, sends it and reports whether the reply was 2xx.
 */
package com.weltenia.fcm;

import android.content.Context;
import android.os.Build;

import com.weltenia.track.log.WelteniaDLog;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * FCMトークンをPushサーバへ登録する。
 * 登録先URLは setRegisterUrl で設定する(未設定なら登録しない)。
 */
public class WelteniaFCMTokenRegisterManager {

	private static final String TAG = "WelteniaFCMTokenRegister";
	private static final int TIMEOUT_MILLIS = 15000;

	/**
	 * Shared by every instance; null or empty makes register fail without any network call.
	 */
	private static String sRegisterUrl = null;

	private final String mAppId;
	private final String mUuid;
	private final String mDeviceId;
	private final boolean mIsPopGate;

	/**
	 * @param appId アプリケーション共通ID
	 * @param uuid ユーザID
	 * @param deviceId デバイスID
	 * @param isPopGate IDがPOPgate形式かどうか
	 */
	public WelteniaFCMTokenRegisterManager(String appId, String uuid, String deviceId, boolean isPopGate) {
		mAppId = appId;
		mUuid = uuid;
		mDeviceId = deviceId;
		mIsPopGate = isPopGate;
	}

	public static void setRegisterUrl(String url) {
		sRegisterUrl = url;
	}

	/**
	 * トークンを登録する(通信するのでメインスレッド以外から呼ぶこと)
	 * @return サーバが2xxを返した場合true
	 */
	boolean register(Context context, String token, String userAgent) {
		// Copied into a local so a concurrent setRegisterUrl cannot change it between the check
		// and the connection.
		String url = sRegisterUrl;
		if (url == null || url.length() == 0) {
			WelteniaDLog.e(TAG, "register url is not set.");
			return false;
		}
		HttpURLConnection conn = null;
		try {
			byte[] body = buildBody(context, token).getBytes("UTF-8");
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setRequestMethod("POST");
			conn.setConnectTimeout(TIMEOUT_MILLIS);
			conn.setReadTimeout(TIMEOUT_MILLIS);
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			if (userAgent != null) {
				conn.setRequestProperty("User-Agent", userAgent);
			}
			// Declares the exact body length, so the request is streamed with a Content-Length
			// header instead of being buffered or chunked.
			conn.setFixedLengthStreamingMode(body.length);
			OutputStream out = conn.getOutputStream();
			out.write(body);
			out.close();
			int status = conn.getResponseCode();
			// Statuses of 400 and above must be read through the error stream; draining and
			// closing it lets the connection be reused or released.
			InputStream in = status < 400 ? conn.getInputStream() : conn.getErrorStream();
			if (in != null) {
				while (in.read() != -1) { }
				in.close();
			}
			WelteniaDLog.d(TAG, "register status = " + status);
			// Redirects and error statuses count as failure, for example 302 or 500 give false.
			return status >= 200 && status < 300;
		} catch (IOException e) {
			WelteniaDLog.e(TAG, "fail to register token: " + e);
			return false;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/**
	 * For a token abc with popgate true this yields
	 * registration_id=abc&app_id=...&uuid=...&device_id=...&popgate=1&package_name=...&os=android&os_version=...
	 */
	private String buildBody(Context context, String token) throws UnsupportedEncodingException {
		StringBuilder sb = new StringBuilder();
		append(sb, "registration_id", token);
		append(sb, "app_id", mAppId);
		append(sb, "uuid", mUuid);
		append(sb, "device_id", mDeviceId);
		append(sb, "popgate", mIsPopGate ? "1" : "0");
		append(sb, "package_name", context.getPackageName());
		append(sb, "os", "android");
		append(sb, "os_version", Build.VERSION.RELEASE);
		return sb.toString();
	}

	private static void append(StringBuilder sb, String key, String value) throws UnsupportedEncodingException {
		if (sb.length() > 0) {
			sb.append('&');
		}
		// A null value is sent as an empty field rather than the text null.
		sb.append(URLEncoder.encode(key, "UTF-8")).append('=')
				.append(URLEncoder.encode(value == null ? "" : value, "UTF-8"));
	}
}
