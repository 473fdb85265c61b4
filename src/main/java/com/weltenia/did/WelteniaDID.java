/*
 * Gives a stable per-install identifier: the first call generates a random UUID and stores it in
 * private preferences, and later calls return the stored value.
 */
package com.weltenia.did;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * デバイスID(DID)
 * 初回にUUIDを生成してPreferencesに保存し、以降は保存値を返す。
 */
public class WelteniaDID {

	private static final String PREF_NAME = "com.weltenia.did";
	private static final String KEY_DID = "did";

	/**
	 * Synchronized so two concurrent first calls store one UUID.
	 */
	public static synchronized String get(Context context) {
		SharedPreferences sp = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		String did = sp.getString(KEY_DID, null);
		if (did == null) {
			did = UUID.randomUUID().toString();
			sp.edit().putString(KEY_DID, did).commit();
		}
		return did;
	}
}
