/*
 * Gives one random UUID, created on the first call and saved in private preferences; later calls
 * read the saved value back.
 */
package jp.co.obraria.app.android.lib.cybirdid;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * 共通ユーザID
 * 初回にUUIDを生成してPreferencesに保存し、以降は保存値を返す。
 */
public class ObrariaCommonUserId {

	private static final String PREF_NAME = "jp.co.obraria.app.android.lib.cybirdid";
	private static final String KEY_UUID = "uuid";

	public static synchronized String get(Context context) {
		SharedPreferences sp = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		String uuid = sp.getString(KEY_UUID, null);
		if (uuid == null) {
			uuid = UUID.randomUUID().toString();
			// Because get is synchronized, two first calls at once cannot each save a different
			// UUID; commit writes before the value is returned.
			sp.edit().putString(KEY_UUID, uuid).commit();
		}
		return uuid;
	}

	/**
	 * 旧来の取得口。get と同じ保存値を返す。
	 */
	@Deprecated
	public static String getDeprecate(Context context) {
		return get(context);
	}
}
