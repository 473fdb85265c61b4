package jp.co.obraria.android.lib.cylibrary.log;

import com.weltenia.commons.log.WelteniaApplicationLog;

/**
 * Weltenia SDK log WelteniaApplicationLogをwrapしているクラス
 * @see com.weltenia.commons.log.WelteniaApplicationLog
 */
public class ApplicationLog extends WelteniaApplicationLog {
	/**
	 * Both constructors only forward to WelteniaApplicationLog and add no fields.
	 */
	public ApplicationLog(String tag, String log) {
		super(tag, log);
	}
	public ApplicationLog(long timestamp, String tag, String log) {
		super(timestamp, tag, log);
	}
}
