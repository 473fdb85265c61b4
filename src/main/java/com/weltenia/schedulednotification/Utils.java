/*
 * Static helpers for the scheduled-notification code: debug-only logging, app version and label
 * lookup, a stored-version upgrade check, a check of whether an alarm's notification was shown
 * within the last day, and an MD5 hex key. setContext stores the context and the debuggable flag
 * that the log helpers and getApplicationName read, so it must run first. Until then, logging
 * stays silent.
 */
package com.weltenia.schedulednotification;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;

/**
 * ユーティリティ
 *
 */
public class Utils {
    /** ログタグ */
    private static String TAG = "CYSNL";

    /**
     * False until setContext runs, so each d and e overload returns at once before then.
     */
    private static boolean isDebuggable = false;
    private static Context mContext = null;

    public static void setContext(Context context) {
        mContext = context;
        isDebuggable = (0 != (mContext.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));
    }

    private static final String PREF_NAME = "com.weltenia.schedulednotification.Utils";
    private static final String KEY_APP_VERSION = "appVersion";

    /**
     * Returns -1 when the package lookup throws, and isAppUpgraded counts -1 as an upgrade.
     */
    public static int getCurrentAppVersionCode(Context context) {
        int versionCode = -1;
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionCode = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionCode;
    }

    /**
     * アプリがアップグレードされた場合にtrueを返す
     * 初回起動時にもtrueを返す
     */
    public static boolean isAppUpgraded(Context context){
        int currentVersion = getCurrentAppVersionCode(context);
        int prevVersion = -2;
        boolean result = false;

        // -2 is the default when nothing is stored, so on first launch any version code, even the
        // -1 failure value, is greater.
        prevVersion = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).getInt(KEY_APP_VERSION,-2);
        // Example: stored 3 and current 4 returns true and stores 4; a repeat call sees 4 > 4 and
        // returns false. A downgrade to 2 returns false and leaves 4 stored.
        if(currentVersion > prevVersion || currentVersion == -1) {
            result = true;
            context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit().putInt(KEY_APP_VERSION, currentVersion).commit();
        }
        return result;
    }

    public static String getApplicationName() {
        PackageManager pm = mContext.getPackageManager();
        ApplicationInfo info = null;
        try {
            String packageName = mContext.getPackageName();
            info = pm.getApplicationInfo(packageName, 0);
        } catch (final PackageManager.NameNotFoundException e) {
        }
        return (String) (info != null ? pm.getApplicationLabel(info) : "お知らせ");
    }
    

    /**
     * 指定アラームの、前回通知表示が「前回アラーム時間」以降か否かを返す。
     *
     * @param context コンテキスト
     * @param alarm アラーム
     * @return true:前回通知表示が「前回アラーム時間」以降の場合
     */
    public static boolean wasLastNotificationShown(Context context, WelteniaAlarm alarm) {
        // 前回表示した時間
        long lastShown = context.getSharedPreferences(Const.SHARED_PREFERENCE_FILE_NAME, Context.MODE_PRIVATE).getLong(alarm.getKey(), 0);

        Calendar triggerCalendar = Calendar.getInstance();
        triggerCalendar.setTimeInMillis(alarm.getTriggerAtiMillis());
        int hour = triggerCalendar.get(Calendar.HOUR_OF_DAY);
        int minute = triggerCalendar.get(Calendar.MINUTE);
        Utils.d("時間: hour = " + hour + ", minute = " + minute);

        // Today's date at the alarm's hour and minute; seconds and milliseconds keep the current
        // time's values.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);

        // 24時間前に更新
        long lastAlarm = calendar.getTimeInMillis() - Const.MILLIS_OF_ONE_DAY;

        Utils.d("前回表示された時間: lastShown = " + lastShown + ", 前回予定アラーム時間: lastAlarm = " + lastAlarm);
        // Example: alarm at 09:00 and now 10:30 gives yesterday's 09:00 plus the current seconds,
        // so a notification shown after that returns true. With no stored time (0) the result is
        // false.
        return lastShown > lastAlarm;
    }

    /**
     * 通知キーの作成
     * @param key 通知キー
     * @return MD5でハッシュ化された通知キー
     */
    public static String md5(String key) {
        try{
            MessageDigest algorithm= MessageDigest.getInstance("MD5");
            algorithm.update(key.getBytes());
            byte[] md5=algorithm.digest();
            StringBuffer hexString=new StringBuffer();
            for(int i=0;i<md5.length;i++){
                // Each byte is masked to 0..255 and written by Integer.toHexString without a
                // leading zero, so 0x0a adds a and 0xff adds ff.
                hexString.append(Integer.toHexString(0xff & md5[i]));
            }
            return hexString.toString();
        }catch(NoSuchAlgorithmException e){
            e.printStackTrace();
        }
        return "";
    }

    public static String getMethodName() {
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        // Index 4 of the current stack is read as the caller name for the d overloads' prefix, so
        // the result depends on being called from exactly that depth.
        return "#" + stackTrace[4].getMethodName() + "() ";
    }

    public static void d(String tag, String message) {
        if (!isDebuggable) {
            return;
        }
        Log.d(tag, getMethodName() + message);
    }

    public static void d(String message) {
        if (!isDebuggable) {
            return;
        }
        Log.d(TAG, getMethodName() + message);
    }

    public static void e(String tag, String message) {
        if (!isDebuggable) {
            return;
        }
        // Unlike e(String), this attaches a new Exception so the log carries the current stack
        // trace.
        Log.e(tag, message, new Exception());
    }

    public static void e(String message) {
        if (!isDebuggable) {
            return;
        }
        Log.e(TAG, message);
    }
}
