/*
 * Registers the remote stack trace library's exception handler under UserId's app ID and logs the
 * boolean it returns. Each of the seven checked exceptions caught here is logged under its own
 * message, so none of them reaches the caller. Unchecked exceptions still propagate.
 */
package jp.co.obraria.android.lib.cylibrary.stacktrace;

import android.content.Context;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import jp.co.obraria.android.lib.cylibrary.id.UserId;
import jp.co.obraria.android.lib.cylibrary.log.DLog;

/**
 * スタックトレース送信クラス
 */
public class ExceptionHandler {
	final static String TAG = "CYLibrary.ExceptionHandler";

	public static void register(Context context) {
		// res is logged only when register returns; when it throws, the catch block logs instead.
		boolean res = false;
		try {
			// Fully qualified because the library class has the same simple name as this one.
			res = com.weltenia.remotestacktrace.ExceptionHandler.register(context, UserId.getAppId(context));
			DLog.d(TAG, "initialize result : " + res);
		} catch (NoSuchPaddingException e) {
			DLog.e(TAG, "fail initialize by NoSuchPaddingException", e);
		} catch (InvalidAlgorithmParameterException e) {
			DLog.e(TAG, "fail initialize by InvalidAlgorithmParameterException", e);
		} catch (NoSuchAlgorithmException e) {
			DLog.e(TAG, "fail initialize by NoSuchAlgorithmException", e);
		} catch (IllegalBlockSizeException e) {
			DLog.e(TAG, "fail initialize by IllegalBlockSizeException", e);
		} catch (BadPaddingException e) {
			DLog.e(TAG, "fail initialize by BadPaddingException", e);
		} catch (InvalidKeyException e) {
			DLog.e(TAG, "fail initialize by InvalidKeyException", e);
		} catch (UnsupportedEncodingException e) {
			DLog.e(TAG, "fail initialize by UnsupportedEncodingException", e);
		}
	}
}
