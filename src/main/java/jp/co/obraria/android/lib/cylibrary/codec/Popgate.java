package jp.co.obraria.android.lib.cylibrary.codec;

import jp.co.obraria.app.android.lib.commons.security.popgate.Codec;

/**
 * ポップゲートが提供するエンコード・デコードライブラリを使った文字列の暗号化・復号化を提供します。
 * 
 */
public class Popgate {

	/**
	 * 文字列をエンコードします。
	 * 
	 * @param str エンコード対象の文字列
	 * @return エンコード後の文字列
	 */
	public static String encode(String str) {
		// Passes the string to Codec unchanged.
		return Codec.encode(str);
	}

	/**
	 * 文字列をデコードします。
	 * 
	 * @param str デコード対象の文字列
	 * @return デコード後の文字列
	 */
	public static String decode(String str) {
		// Passes the string to Codec unchanged.
		return Codec.decode(str);
	}
}
