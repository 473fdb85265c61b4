/*
 * Static logging facade over WelteniaDLog; setDebuggable is forwarded, and each level method
 * forwards the tag and message.
 */
package jp.co.obraria.android.lib.cylibrary.log;

import com.weltenia.track.log.WelteniaDLog;

/**
 * Weltenia SDK log WelteniaDLogをwrapしているクラス
 */
public class DLog {
	public static void setDebuggable(boolean debuggable) {
		WelteniaDLog.setDebuggable(debuggable);
	}
	public static void d(String tag,String message){
		WelteniaDLog.d(tag, message);
	}
	public static void v(String tag,String message,Exception exception){
		WelteniaDLog.v(tag, message);
		WelteniaDLog.v(tag, exception.toString());
	}
	public static void v(String tag,String message){
		WelteniaDLog.v(tag, message);
    }
	public static void w(String tag,String message){
		WelteniaDLog.w(tag, message);
	}
	/**
	 * The exception is logged as a separate entry via toString, so only its class and message
	 * appear, with no stack trace; exception must be non-null.
	 */
	public static void e(String tag,String message,Exception exception){
		WelteniaDLog.e(tag, message);
		WelteniaDLog.e(tag, exception.toString());
	}
	public static void e(String tag,String message){
		WelteniaDLog.e(tag, message);
	}
	public static void i(String tag,String message){
		WelteniaDLog.i(tag, message);
	}
}
