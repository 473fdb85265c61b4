/*
 * Hands out identifiers for the app: a shared ID from WelteniaAID, a legacy ID from
 * ObrariaCommonUserId, and a device ID from WelteniaDID. Each of the first two has a plain getter
 * that returns null on failure, plus wrappers that call it and then either Popgate-encode the ID
 * with a timestamp or AES-encrypt it to Base64. The wrappers pass a null ID through unchanged. All
 * methods are static and share no state beyond the log tag.
 */
package jp.co.obraria.android.lib.cylibrary.id;

import android.content.Context;

import com.weltenia.aid.WelteniaAID;
import com.weltenia.did.WelteniaDID;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import jp.co.obraria.android.lib.cylibrary.codec.Aes;
import jp.co.obraria.android.lib.cylibrary.codec.Popgate;
import jp.co.obraria.android.lib.cylibrary.log.DLog;
import jp.co.obraria.app.android.lib.cybirdid.ObrariaCommonUserId;

public class UserId {
	private static final String TAG = "CYLibrary.UserId";
	
	/**
	 * アプリケーション共通のユーザIDを取得します
	 * @param context コンテキスト
	 * @return ユーザID。取得に失敗した場合はnull
	 */
	public static String getAppId(Context context) {
		try {
			// A fresh constant object is built on each call, so its constructor runs every time.
			return WelteniaAID.getWelteniaAID(context, new ObrariaCommonUserIdConst());
		} catch (NoSuchPaddingException e) {
			DLog.e(TAG, "fail getUuid by NoSuchPaddingException.", e);
		} catch (InvalidAlgorithmParameterException e) {
			DLog.e(TAG, "fail getUuid by InvalidAlgorithmParameterException.", e);
		} catch (NoSuchAlgorithmException e) {
			DLog.e(TAG, "fail getUuid by NoSuchAlgorithmException.", e);
		} catch (IllegalBlockSizeException e) {
			DLog.e(TAG, "fail getUuid by IllegalBlockSizeException.", e);
		} catch (BadPaddingException e) {
			DLog.e(TAG, "fail getUuid by BadPaddingException.", e);
		} catch (InvalidKeyException e) {
			DLog.e(TAG, "fail getUuid by InvalidKeyException.", e);
		} catch (UnsupportedEncodingException e) {
			DLog.e(TAG, "fail getUuid by UnsupportedEncodingException.", e);
		}
		// Reached only after one of the listed checked exceptions was caught and logged; unchecked
		// exceptions from the library are not caught and reach the caller.
		return null;
	}
	/**
	 * アプリケーション共通のユーザIDを特殊な場合に取得します
	 * @param context コンテキスト
	 * @param customConst Preferencesのファイル名、キー文字列、AESキーとIVを指定するパラメータ
	 * @return ユーザID。取得に失敗した場合はnull
	 */
	public static String getAppId(Context context, ApplicationIDConstructor customConst) {
		try {
			// customConst must be non-null; its cached WelteniaAIDConst is reused, so the values
			// read on its first use apply to every later call with the same instance.
			return WelteniaAID.getWelteniaAID(context, customConst.getWelteniaAID());
		} catch (NoSuchPaddingException e) {
			DLog.e(TAG, "fail getAppId by NoSuchPaddingException.", e);
		} catch (InvalidAlgorithmParameterException e) {
			DLog.e(TAG, "fail getAppId by InvalidAlgorithmParameterException.", e);
		} catch (NoSuchAlgorithmException e) {
			DLog.e(TAG, "fail getAppId by NoSuchAlgorithmException.", e);
		} catch (IllegalBlockSizeException e) {
			DLog.e(TAG, "fail getAppId by IllegalBlockSizeException.", e);
		} catch (BadPaddingException e) {
			DLog.e(TAG, "fail getAppId by BadPaddingException.", e);
		} catch (InvalidKeyException e) {
			DLog.e(TAG, "fail getAppId by InvalidKeyException.", e);
		} catch (UnsupportedEncodingException e) {
			DLog.e(TAG, "fail getAppId by UnsupportedEncodingException.", e);
		}
		return null;
	}
	/**
	 * アプリケーション共通のユーザIDをポップゲート形式で取得します
	 * @param context コンテキスト
	 * @return ポップゲートされたユーザID
	 */
	public static String getAppIdWithPopGate(Context context) {
		String result = null;
		String id = getAppId(context);
		// A failed lookup yields null here rather than an encoded string.
		if (id != null) {
			result = formatCyIdentify(id);
		}
		return result;
	}
	/**
	 * アプリケーション共通のユーザIDを指定したパスワードでAES暗号化して取得します
	 * @param context コンテキスト
	 * @param password 暗号化に利用するキー文字列
	 * @param iv 暗号化に利用するIV文字列
	 * @return AES暗号化されたユーザID
	 */
	public static String getAppIdWithAes(Context context, String password, String iv) {
		String result = null;
		String id = getAppId(context);
		if (id != null) {
			// getBytes uses the platform default charset, so for non-ASCII IDs the encrypted bytes
			// depend on it.
			result = Aes.encryptToBase64String(id.getBytes(), password, iv);
		}
		return result;
	}
	
	/**
	 * ユーザIDを取得します
	 * @param context コンテキスト
	 * @return UUID（レガシースタイル）。取得に失敗した場合はnull
	 */
	public static String getUuid(Context context) {
		String result = null;
		try {
			// Any Exception is caught, so every failure of the legacy lookup ends as a logged
			// null.
			result = ObrariaCommonUserId.getDeprecate(context);
		} catch (Exception e) {
			DLog.e(TAG, "fail getUuid by Exception.", e);
		}
		return result;
	}
	/**
	 * ユーザIDをポップゲートを組み合わせて取得します
	 * @param context コンテキスト
	 * @return ポップゲートされたユーザID
	 */
	public static String getUuidWithPopGate(Context context) {
		String result = null;
		String id = getUuid(context);
		if (id != null) {
			result = formatCyIdentify(id);
		}
		return result;
	}
	/**
	 * ユーザIDを指定したパスワードでAES暗号化して取得します
	 * @param context コンテキスト
	 * @param password 暗号化に利用するキー文字列
	 * @param iv 暗号化に利用するIV文字列
	 * @return AES暗号化されたユーザID
	 */
	public static String getUuidWithAes(Context context, String password, String iv) {
		String result = null;
		String id = getUuid(context);
		if (id != null) {
			result = Aes.encryptToBase64String(id.getBytes(), password, iv);
		}
		return result;
	}

	/**
	 * デバイスIDを取得します
	 * @param context コンテキスト
	 * @return デバイスID
	 */
	public static String getDeviceID(Context context) {
		// Not wrapped in try/catch; whatever WelteniaDID.get returns or throws reaches the caller.
		return WelteniaDID.get(context);
	}

	/**
	 * ユーザIDに現在時刻を付けてポップゲートでエンコードします
	 * @param plainId
	 * @return ポップゲートされたユーザID
	 */
	private static String formatCyIdentify(String plainId) {
		// Appends two underscores and the current local time as 14 digits in yyyyMMddHHmmss form
		// before encoding. For example, the ID "abc" becomes "abc__" followed by those digits, so
		// the output changes every second. A new SimpleDateFormat is created per call because that
		// class is not thread-safe.
		return Popgate.encode(plainId + "__" +
				new SimpleDateFormat("yyyyMMddHHmmss").format(new Timestamp(new Date().getTime())));
	}
}
