package jp.co.obraria.app.android.lib.commons.security.popgate;

import android.util.Base64;

import java.io.UnsupportedEncodingException;

/**
 * Encodes strings for the pop gate (query parameters and the X-CY-IDENTIFY header): UTF-8 bytes
 * as URL-safe Base64 on one line, so the result needs no further escaping. decode reverses it.
 */
public class Codec {

	private static final int FLAGS = Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING;

	/**
	 * @return the encoded string, or null for null
	 */
	public static String encode(String str) {
		if (str == null) {
			return null;
		}
		try {
			return Base64.encodeToString(str.getBytes("UTF-8"), FLAGS);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * @return the decoded string, or null for null or text that is not Base64
	 */
	public static String decode(String str) {
		if (str == null) {
			return null;
		}
		try {
			return new String(Base64.decode(str, FLAGS), "UTF-8");
		} catch (IllegalArgumentException e) {
			return null;
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
