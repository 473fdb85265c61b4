/*
 * Static pass-through to WelteniaApplicationLogManager for storing and reading application logs.
 * It returns them as ApplicationLog objects or as JSON text in plain, Base64 or URL-encoded form.
 */
package jp.co.obraria.android.lib.cylibrary.log;

import android.content.Context;

import com.weltenia.commons.log.WelteniaApplicationLog;
import com.weltenia.commons.log.WelteniaApplicationLogManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Weltenia SDK log WelteniaApplicationLogManagerをwrapしているクラス<br/>
 */
public class ApplicationLogManager {
	/**
	 * Every method forwards its arguments unchanged to WelteniaApplicationLogManager.
	 */
	public static void addLog(Context context, String tag, String log) {
		WelteniaApplicationLogManager.addLog(context, tag, log);
	}
	public static List<ApplicationLog> getAllLogs(Context context) {
		List<WelteniaApplicationLog> welteniaResult = WelteniaApplicationLogManager.getAllLogs(context);
		// getAllLogs is the one method that reshapes data: it copies each entry's timestamp, tag
		// and text into a new ApplicationLog. It keeps the source order and returns a new list,
		// which is empty when the source list is empty.
		List<ApplicationLog> result = new ArrayList<ApplicationLog>();
		for (WelteniaApplicationLog log : welteniaResult) {
			result.add(new ApplicationLog(log.getTimestamp(), log.getTag(), log.getLog()));
		}
		return result;
	}
	public static String getAllLogsJsonString(Context context) {
		return WelteniaApplicationLogManager.getAllLogsJsonString(context);
	}
	public static String getAllLogsJsonStringBase64Encoded(Context context) {
		return WelteniaApplicationLogManager.getAllLogsJsonStringBase64Encoded(context);
	}
	public static String getAllLogsJsonStringURLEncoded(Context context) {
		return WelteniaApplicationLogManager.getAllLogsJsonStringURLEncoded(context);
	}
}
