/*
 * Launched with an extras flag "push" set to true, the activity records in the app's private
 * preferences that it was opened from a push, along with any parsed parameter string. It then
 * sends a message to a static handler, which starts a Unity player activity and finishes the
 * proxy. On any other launch it clears both stored keys and passes itself to
 * WelteniaFCMTransfer.action. The player class comes from manifest meta-data, which
 * loadActivityClassName reads into a static two-slot array; when that is not usable, the fixed
 * Unity class names are used instead.
 */
package com.weltenia.fcm;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.weltenia.track.log.WelteniaDLog;

import java.lang.ref.WeakReference;

/**
 * Proxy activity used by Unity applications.
 * When opened from a push notification it stores the push data and starts Unity's player
 * activity (UnityPlayerActivity or UnityPlayerNativeActivity, or the ones configured in the
 * manifest meta-data).
 */
public class WelteniaFCMUnityProxyActivity extends Activity {

	/**
	 * Weak reference passed from onCreate to the static handler; it is set before the message is
	 * sent, so the handler can read it.
	 */
	private static WeakReference<Activity> mThisActivity;

	/**
	 * Index 0 is chosen below API level 9 and index 1 otherwise; customActivityArray uses the same
	 * indexing.
	 */
	static String[] activityArray = new String[] { "com.unity3d.player.UnityPlayerActivity",
			"com.unity3d.player.UnityPlayerNativeActivity" };
	/**
	 * Static, so values persist across launches in the same process; a slot is written only when
	 * its meta-data key is present or by the copy at the end of loadActivityClassName.
	 */
	static String[] customActivityArray = new String[2];

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Context context = this.getApplicationContext();
		SharedPreferences sp = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = sp.edit();

		Bundle bundle = this.getIntent().getExtras();

		if (null != bundle && bundle.getBoolean("push", false)) {

			loadActivityClassName(this);
			// The flag is stored as int 1, and the non-push path removes the key rather than
			// writing 0.
			ed.putInt("cylib_fcm_ispush", 1);
			String parameterString = WelteniaFCMUtilities.parseParametersString(this.getIntent());
			// An empty parameter string writes nothing, so any cylib_fcm_data value stored earlier
			// stays in place on this path.
			if (!parameterString.equals("")) {
				ed.putString("cylib_fcm_data", parameterString);
			}
			ed.commit();
			mThisActivity = new WeakReference<Activity>(this);
			// The Unity launch happens when the handler processes this message, not inside
			// onCreate.
			mHandler.sendEmptyMessage(0);

		} else {

			ed.remove("cylib_fcm_ispush");
			ed.remove("cylib_fcm_data");
			ed.commit();
			// Non-push launches do not start Unity here; what happens next is left to
			// WelteniaFCMTransfer.action.
			WelteniaFCMTransfer.action(this);

		}
	}

	/**
	 * A class named in meta-data that Class.forName cannot load is stored as null, which makes the
	 * handler fall back to the fixed names.
	 */
	protected void loadActivityClassName(Context context) {
		try {
			ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA);
			Bundle metaData = ai.metaData;
			if (null != metaData) {
				for (String key : metaData.keySet()) {
					if (key.equals("fcm.unity.activity")) {
						String myClass = metaData.getString(key);
						boolean classExists = false;
						try {
							Class.forName(myClass);
							classExists = true;
						} catch (ClassNotFoundException ex) {
							WelteniaDLog.e("WelteniaFCMUnityProxyActivity", ex.toString());
							classExists = false;
						}
						if (classExists) {
							customActivityArray[0] = myClass;
						} else {
							customActivityArray[0] = null;
						}
					} else if (key.equals("fcm.unity.nativeactivity")) {
						String myClass = metaData.getString(key);
						boolean classExists = false;
						try {
							Class.forName(myClass);
							classExists = true;
						} catch (ClassNotFoundException ex) {
							WelteniaDLog.e("WelteniaFCMUnityProxyActivity", ex.toString());
							classExists = false;
						}
						if (classExists) {
							customActivityArray[1] = myClass;
						} else {
							customActivityArray[1] = null;
						}
					}
				}
			}
		} catch (PackageManager.NameNotFoundException e) {
			WelteniaDLog.e("WelteniaFCMUnityProxyActivity", e.toString());
		} catch (NullPointerException e) {
			WelteniaDLog.e("WelteniaFCMUnityProxyActivity", e.toString());
		} catch (IllegalArgumentException e) {
			WelteniaDLog.e("WelteniaFCMUnityProxyActivity", e.toString());
		} catch (Exception e) {
			WelteniaDLog.e("WelteniaFCMUnityProxyActivity", e.toString());
		}
		// Example: if only fcm.unity.activity = X is present, the slots become [X, X], so X is
		// launched at any API level.
		if (null == customActivityArray[1] && null != customActivityArray[0]) {
			customActivityArray[1] = customActivityArray[0];
		}
	}

	private static Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			if (null != mThisActivity.get()) {

				try {

					int idx;
					// From API 9 onward this selects slot 1, the native-activity entry.
					if (Build.VERSION.SDK_INT >= 9) {
						idx = 1;
					} else {
						idx = 0;
					}

					Class<?> theClass;

					// Custom classes are used only when both slots are set; loadActivityClassName lets a single
					// fcm.unity.activity entry fill both.
					if (null == customActivityArray[0] || null == customActivityArray[1]) {
						theClass = Class.forName(activityArray[idx]);
					} else {
						theClass = Class.forName(customActivityArray[idx]);
					}

					Intent intent = new Intent(mThisActivity.get().getApplication(), theClass);
					intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
					mThisActivity.get().startActivity(intent);
				} catch (ClassNotFoundException e) {
					// the proxy is finished below even if no Unity activity class is found
				} finally {
					// This runs after a successful start and after a missing class alike, so the
					// proxy closes in both cases.
					mThisActivity.get().finish();
				}

			}
		}
	};

}
