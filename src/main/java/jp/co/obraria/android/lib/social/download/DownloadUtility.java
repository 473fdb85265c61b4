/*
 * Static helpers that read and write ints and strings in one private SharedPreferences file. Each
 * call fetches the preferences again, and writes use commit. ResourceDownloadController compares
 * the string under "res_dl_voice_hash_value_key" with the server's resource hash.
 * ResourceDownloadDataModel reads the ints under Consts.DOWNLOAD_KEY_ARRAY as the last timestamp
 * for each category. clearReourceCacheData resets both kinds of value so that the next check
 * treats data as new.
 */
package jp.co.obraria.android.lib.social.download;

import android.content.Context;
import android.content.SharedPreferences;

import jp.co.obraria.android.lib.social.Consts;

public class DownloadUtility {
	
	private static final String DOWNLOAD_SHARED_PREFERENCES_NAME = "download_setting";
	
	/**
	 * After this reset the stored hash "0" differs from any other server hash, so the next check
	 * reports data to download. Each timestamp of 0 lets every entry with a positive
	 * zip_created_at count as newer.
	 */
	public static void clearReourceCacheData(Context context) {
		// ハッシュ値の初期化
		setDownloadSharedPreferencesValueString(context,
				"res_dl_voice_hash_value_key", "0");
		// 各カテゴリのデータ取得時刻の初期化
		for (int i = 0; i < Consts.DOWNLOAD_KEY_ARRAY.length; i++) {
			// The keys come from the array that ResourceDownloadDataModel indexes in parallel with
			// the category names.
			setDownloadSharedPreferencesValueInt(context,
					Consts.DOWNLOAD_KEY_ARRAY[i], 0);
		}
	}

	/**
	 * SharedPreferences に保存した「整数」を返す.
	 * 
	 * @param key　検索用のキー
	 * @param default_value　キー値がない場合のデフォルト値
	 * @return 「整数」を返す
	 */
	public static int getDownloadSharedPreferencesValueInt(Context context,
			String key, int default_value) {
		SharedPreferences sharedPreferences = context
				.getSharedPreferences(DOWNLOAD_SHARED_PREFERENCES_NAME,
						android.content.Context.MODE_PRIVATE);
		// default_value is returned when the key has never been written.
		return sharedPreferences.getInt(key, default_value);
	}

	/**
	 * SharedPreferences に対して「整数」を保存する.
	 * 
	 * @param key
	 *            キー
	 * @param value
	 *            保存する数値.
	 */
	public static void setDownloadSharedPreferencesValueInt(Context context,
			String key, int value) {
		SharedPreferences sharedPreferences = context
				.getSharedPreferences(DOWNLOAD_SHARED_PREFERENCES_NAME,
						android.content.Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences
				.edit();
		editor.putInt(key, value);
		// commit writes synchronously, and its boolean result is ignored here.
		editor.commit();
	}

	/**
	 * SharedPreferences に保存した「文字列」を返す.
	 * 
	 * @param key
	 * @param default_value
	 * @return 「文字列」を返す
	 */
	public static String getDownloadSharedPreferencesValueString(Context context,
			String key, String default_value) {
		SharedPreferences sharedPreferences = context
				.getSharedPreferences(DOWNLOAD_SHARED_PREFERENCES_NAME,
						android.content.Context.MODE_PRIVATE);
		return sharedPreferences.getString(key, default_value);
	}

	/**
	 * SharedPreferences に対して「文字列」を保存する.
	 * 
	 * @param key
	 *            キー
	 * @param value
	 *            保存する文字列.
	 */
	public static void setDownloadSharedPreferencesValueString(Context context,
			String key, String value) {
		SharedPreferences sharedPreferences = context
				.getSharedPreferences(DOWNLOAD_SHARED_PREFERENCES_NAME,
						android.content.Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences
				.edit();
		editor.putString(key, value);
		// Same synchronous commit as the int setter, with its result ignored.
		editor.commit();
	}
}
