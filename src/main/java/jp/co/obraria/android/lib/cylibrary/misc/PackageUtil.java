/*
 * Package helpers for the running app. Most methods forward to WelteniaPackageUtil for install
 * checks, launching apps, opening store pages and referrer tracking. isFirstRun and the two
 * version getters are implemented here with SharedPreferences and PackageManager. Failures in the
 * version getters are logged and replaced by defaults rather than thrown.
 */
package jp.co.obraria.android.lib.cylibrary.misc;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.weltenia.commons.misc.WelteniaPackageUtil;

import jp.co.obraria.android.lib.cylibrary.log.DLog;

/**
 * Weltenia SDK misc WelteniaPackageUtilをwrapしているクラス
 */
public class PackageUtil {
	private static Application mAppInstance;
	private static final String TAG = "CYLibrary.PackageUtil";

	/**
	 * パッケージのインストール状態を調べる
	 *
	 * @param context
	 * @param packageName
	 * @return
	 */
	public static boolean isInstalled(Context context, String packageName) {
		return WelteniaPackageUtil.isInstalled(context, packageName);
	}
	
	/**
	 * Key in the run-check preferences; an absent key or true means the first-run check has not
	 * yet been consumed.
	 */
	private static String PREF_KEY_FIRSTRUN = "firstrun";
	/**
	 * 初回かどうかを調べる。
	 * このメソッドは最初の呼び出し時に一度だけtrueを返す。
	 * 
	 * @param context
	 * @return 初回はtrue, それ以外はfalse
	 */
	public static boolean isFirstRun(Context context) {
		// The preference file is named per package and kept private to the app; for example,
		// package a.b uses lib_commons_runcheck_a.b.
		String packageName = context.getPackageName();
		// SharedPreferencesを生成
		SharedPreferences pref = context.getSharedPreferences("lib_commons_runcheck_" + packageName,
				Context.MODE_PRIVATE);

		// 初回時チェック値を取得
		boolean result = pref.getBoolean(PREF_KEY_FIRSTRUN, true);
		// A missing key reads as true, so only the first call takes this branch and stores false.
		if (result) {
			// 一度目の起動以降はfalseを設定しておく
			SharedPreferences.Editor editor = pref.edit();
			editor.putBoolean(PREF_KEY_FIRSTRUN, false);
			// commit writes synchronously, so the false flag is stored before returning. Later
			// calls, even after a restart, return false until the app's data is cleared.
			editor.commit();
		}
		return result;
	}

	/**
	 * 指定アプリケーションをMainActivityカテゴリより起動する。
	 *
	 * @param context
	 *            コンテキスト
	 * @param packageName
	 *            起動対象のパッケージ名
	 */
	public static void launchActivity(Context context, String packageName) {
		WelteniaPackageUtil.launchActivity(context, packageName);
	}

	/**
	 * 指定アプリケーションの指定アクティビティを起動する。
	 *
	 * @param context
	 *            コンテキスト
	 * @param packageName
	 *            起動対象のパッケージ名
	 * @param activityName
	 *            起動対象のアクティビティ名
	 */
	public static void launchActivity(Context context, String packageName, String activityName) {
		WelteniaPackageUtil.launchActivity(context, packageName, activityName);
	}

	/**
	 * CYトラッキング URL からの起動の場合はトラッキングを行う
	 *
	 * @param intent
	 */
	public static void trackIfFromCYReferer(Intent intent) {
		WelteniaPackageUtil.trackIfFromCYReferer(intent);
	}

	/**
	 * 指定アプリケーションのアプリストアのアプリケーションページより起動する。
	 *
	 * @param context
	 *            コンテキスト
	 * @param packageName
	 *            起動対象のパッケージ名
	 * @param referrer
	 *            referrerパラメータ
	 */

	public static void goMarket(Context context, String packageName, String referrer) {
		WelteniaPackageUtil.goMarket(context, packageName, referrer);
	}

	/**
	 * 指定アプリケーションをMainActivityカテゴリより起動する。
	 *
	 * @param context
	 *            コンテキスト
	 * @param packageName
	 *            起動対象のパッケージ名
	 * @param referrer
	 * @return 起動要求結果
	 */
	public static boolean goApp(Context context, String packageName, String referrer) {
		return WelteniaPackageUtil.goApp(context, packageName, referrer);
	}

	/**
	 * このアプリのバージョンのバージョン名
	 *
	 * @param context
	 * @return
	 */
	public static String getAppVersionName(Context context) {
		PackageManager manager = context.getPackageManager();
		// Stays empty if the app's own package cannot be found, so callers get "" instead of an
		// exception.
		String versionName = "";
		try {
			PackageInfo packageInfo = manager.getPackageInfo(context.getPackageName(), 0);
			versionName = packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			DLog.e(TAG, "fail get version name", e);
		}
		return versionName;
	}

	/*
	 * このアプリのバージョンのバージョンコード
	 */
	public static String getAppVersionCode(Context context) {
		PackageManager manager = context.getPackageManager();
		// Falls back to 0, so a lookup failure returns "0", while a version code of 12 returns
		// "12".
		int versionCode = 0;
		try {
			PackageInfo packageInfo = manager.getPackageInfo(context.getPackageName(), 0);
			versionCode = packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			DLog.e(TAG, "fail get version code", e);
		}
		return String.valueOf(versionCode);
	}
}
