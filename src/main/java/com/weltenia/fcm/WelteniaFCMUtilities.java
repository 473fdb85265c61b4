/*
 * Holds push-notification settings and state shared by the fcm classes: a token fetch and
 * registration on a background thread, preferences in lib_fcm, icon and user agent values kept in
 * static fields, and extraction of a tapped notification's data from its launch intent. Static
 * fields are process-wide and lost when the process ends, so setters such as setUserAgent must run
 * before runFCM or the code that reads them.
 */
package com.weltenia.fcm;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import com.google.android.gms.iid.InstanceID;
import com.weltenia.track.log.WelteniaDLog;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * FCM(Push通知)のユーティリティ
 * 設定は Preferences "lib_fcm" に保存する:
 * 通知する(lib_fcm_willSendNotification, 同意ダイアログで同意するまでfalse)、
 * 音を鳴らす(lib_fcm_willPlaySound)、バイブレーション(lib_fcm_willVibrate)。
 */
public class WelteniaFCMUtilities {

	private static final String TAG = "WelteniaFCMUtilities";

	static final String PREF_NAME = "lib_fcm";
	static final String PREF_KEY_PERMISSION = "lib_fcm_willSendNotification";
	static final String PREF_KEY_PLAY_SOUND = "lib_fcm_willPlaySound";
	static final String PREF_KEY_VIBRATE = "lib_fcm_willVibrate";
	static final String PREF_KEY_AGREEMENT_VERSION = "lib_fcm_agreement_version";
	static final String PREF_KEY_REGISTRATION_ID = "lib_fcm_registration_ID";
	static final String PREF_KEY_CHANNEL_ID = "lib_fcm_channel_ID";

	/** 通知タップ時のIntentに付けるフラグとメッセージのデータ */
	static final String EXTRA_PUSH = "push";
	static final String EXTRA_DATA = "lib_fcm_data";
	/** メッセージのデータのうち、表示に使うもの(パラメータには含めない) */
	static final String DATA_MESSAGE = "message";
	static final String DATA_TITLE = "title";
	static final String DATA_START_CHECK_URL = "startCheckUrl";
	static final String DATA_CLOSE_CHECK_URL = "closeCheckUrl";

	static final String DEFAULT_CHANNEL_ID = "lib_fcm_default";
	/** InstanceID のトークンのスコープ */
	private static final String TOKEN_SCOPE = "FCM";

	/** カスタムプッシュの解析用フラグ */
	public static boolean IS_CUSTOM_PUSH = false;
	public static boolean CUSTOM_PUSH_VIEWED = false;
	public static boolean START_BUTTON_PUSHED = false;
	public static boolean CLOSE_BUTTON_PUSHED = false;
	/**
	 * Only PUSH_BAR_PUSHED and IS_CUSTOM_PUSH are set here, by parseParametersString, and nothing
	 * here resets them.
	 */
	public static boolean PUSH_BAR_PUSHED = false;
	/** 最後にタップされた通知のデータ */
	public static Map<String, Object> NOTIFICATION_PARAM = new HashMap<String, Object>();

	private static int sSmallIcon = 0;
	private static int sLargeIcon = 0;
	private static int sIconBgColor = 0;
	private static String sUserAgent = null;

	/**
	 * トークンを取得してPushサーバへ登録する(別スレッド)。登録できたトークンを保存する。
	 */
	public static void runFCM(Context context, final WelteniaFCMTokenRegisterManager regManager) {
		// The application context avoids holding an activity in a thread that may outlive it.
		final Context appContext = context.getApplicationContext();
		// Token fetch and HTTP registration block, so they run off the calling thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					String token = InstanceID.getInstance(appContext).getToken(appContext.getPackageName(), TOKEN_SCOPE);
					// Only a token the server accepted is saved, so getLocalRegistrationID keeps
					// its previous value after a failure.
					if (regManager.register(appContext, token, sUserAgent)) {
						prefs(appContext).edit().putString(PREF_KEY_REGISTRATION_ID, token).commit();
					}
				} catch (IOException e) {
					WelteniaDLog.e(TAG, "fail to get token: " + e);
				}
			}
		}).start();
	}

	/**
	 * @return 登録済みのトークン。未登録なら空文字
	 */
	public static String getLocalRegistrationID(Context context) {
		// Returns an empty string rather than null before the first successful registration.
		return prefs(context).getString(PREF_KEY_REGISTRATION_ID, "");
	}

	public static void setUserAgent(String userAgent) {
		sUserAgent = userAgent;
	}

	/**
	 * Push通知の設定画面を開く
	 */
	public static void launchPerfActivity(Context context) {
		Intent intent = new Intent(context, WelteniaFCMSettingActivity.class);
		// An intent started from a non-activity context needs NEW_TASK or startActivity throws.
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}

	/**
	 * 通知タップで起動された Intent から、通知のパラメータを "?key=value&..." の形で取り出す。
	 * 取り出したらその Intent の push フラグを消すので、同じ Intent から2回は取り出さない。
	 * @return パラメータ。Push通知からの起動でなければ空文字
	 */
	public static String parseParametersString(Intent intent) {
		if (intent == null || !intent.getBooleanExtra(EXTRA_PUSH, false)) {
			return "";
		}
		Bundle data = intent.getBundleExtra(EXTRA_DATA);
		// The flag is cleared before the null check, so even a push intent without data is
		// consumed once.
		intent.removeExtra(EXTRA_PUSH);
		if (data == null) {
			return "";
		}

		// Replaced, not cleared, so a map taken earlier keeps the old entries.
		NOTIFICATION_PARAM = new HashMap<String, Object>();
		for (String key : data.keySet()) {
			NOTIFICATION_PARAM.put(key, data.get(key));
		}
		// A push counts as custom when its data carries startCheckUrl.
		IS_CUSTOM_PUSH = data.containsKey(DATA_START_CHECK_URL);
		PUSH_BAR_PUSHED = true;

		// Keys are sorted for a stable order; data {b=2, a=x y, title=Hi} yields ?a=x+y&b=2, with
		// the display keys skipped.
		List<String> keys = new ArrayList<String>(data.keySet());
		Collections.sort(keys);
		StringBuilder sb = new StringBuilder();
		try {
			for (String key : keys) {
				if (DATA_MESSAGE.equals(key) || DATA_TITLE.equals(key)
						|| DATA_START_CHECK_URL.equals(key) || DATA_CLOSE_CHECK_URL.equals(key)) {
					continue;
				}
				// Bundle.getString returns null for a non-string value, which is then sent empty.
				String value = data.getString(key);
				sb.append(sb.length() == 0 ? '?' : '&');
				sb.append(URLEncoder.encode(key, "UTF-8")).append('=')
						.append(URLEncoder.encode(value == null ? "" : value, "UTF-8"));
			}
		} catch (UnsupportedEncodingException e) {
			WelteniaDLog.e(TAG, e.toString());
			return "";
		}
		return sb.toString();
	}

	/**
	 * Each icon setter only stores the value in a static field; the context is not used.
	 */
	public static void setSmallIcon(Context context, int id) {
		sSmallIcon = id;
	}

	public static void setLargeIcon(Context context, int id) {
		sLargeIcon = id;
	}

	public static void setIconBgColor(Context context, int color) {
		sIconBgColor = color;
	}

	/**
	 * ライブラリ既定の通知チャンネル(名前はアプリ名)を作り、Push通知に使う
	 */
	public static void setDefaultChannel(Context context) {
		// Channels exist only from Android O; on older versions just the ID is stored.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			nm.createNotificationChannel(new NotificationChannel(DEFAULT_CHANNEL_ID,
					context.getApplicationInfo().loadLabel(context.getPackageManager()),
					NotificationManager.IMPORTANCE_DEFAULT));
		}
		setDefaultChannel(context, DEFAULT_CHANNEL_ID);
	}

	/**
	 * Push通知に使う通知チャンネルのIDを指定する(チャンネルは呼び出し側が作成済みのもの)
	 */
	public static void setDefaultChannel(Context context, String channel) {
		prefs(context).edit().putString(PREF_KEY_CHANNEL_ID, channel).commit();
	}

	static int getSmallIcon() {
		return sSmallIcon;
	}

	static int getLargeIcon() {
		return sLargeIcon;
	}

	static int getIconBgColor() {
		return sIconBgColor;
	}

	/**
	 * Push通知に使うチャンネルID。指定がなければ既定のチャンネルを作って使う
	 */
	static String getChannelId(Context context) {
		// A missing ID creates the default channel and stores its ID, so later calls read it
		// directly.
		String channel = prefs(context).getString(PREF_KEY_CHANNEL_ID, null);
		if (channel == null) {
			setDefaultChannel(context);
			channel = DEFAULT_CHANNEL_ID;
		}
		return channel;
	}

	/**
	 * 通知タップで開く画面: meta-data "fcm.notification.activity" のクラス、なければランチャー
	 */
	static Intent createLaunchIntent(Context context) {
		// Falls back in order: the meta-data class, the launcher activity, then a bare MAIN intent
		// limited to this package.
		Intent intent = null;
		try {
			ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA);
			String className = ai.metaData == null ? null : ai.metaData.getString("fcm.notification.activity");
			if (className != null) {
				intent = new Intent().setClassName(context, className);
			}
		} catch (PackageManager.NameNotFoundException e) {
			WelteniaDLog.e(TAG, e.toString());
		}
		if (intent == null) {
			intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		}
		if (intent == null) {
			intent = new Intent(Intent.ACTION_MAIN).setPackage(context.getPackageName());
		}
		// NEW_TASK is added to every result so it can be started from outside an activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return intent;
	}

	/**
	 * アプリの文字列リソースを名前で引く(なければ fallback)
	 */
	static String getText(Context context, String name, String fallback) {
		// getIdentifier returns 0 when the name has no string resource, which selects the
		// fallback.
		int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
		return id == 0 ? fallback : context.getString(id);
	}

	/**
	 * The store shared with the agreement dialog and the settings screen.
	 */
	static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
	}
}
