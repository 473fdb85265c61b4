/*
 * Passes each string through c, which returns its argument unchanged.
 */
package com.weltenia.cybirdid;

/**
 * ObrariaCommonUserIdConst の定数を渡す口。
 * 定数の復元(難読化の解除)はここでは行わず、渡された文字列をそのまま返す。
 */
public class Utils {

	public static String c(String s) {
		return s;
	}
}
