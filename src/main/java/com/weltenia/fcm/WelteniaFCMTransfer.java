/*
 * Forwards a launch to the Unity activity and finishes the calling activity.
 */
package com.weltenia.fcm;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;

import com.weltenia.track.log.WelteniaDLog;

/**
 * Push通知からでない起動で、プロキシから Unity のアクティビティへ移る。
 * 選び方は WelteniaFCMUnityProxyActivity と同じ(meta-data fcm.unity.* の指定、なければ既定の Unity クラス)。
 */
public class WelteniaFCMTransfer {

	public static void action(Activity activity) {
		// Lets a proxy load its meta-data class names before the arrays are read.
		if (activity instanceof WelteniaFCMUnityProxyActivity) {
			((WelteniaFCMUnityProxyActivity) activity).loadActivityClassName(activity);
		}
		// API 9 and later use the second class name, older versions the first.
		int idx = Build.VERSION.SDK_INT >= 9 ? 1 : 0;
		// Custom names are used only when both entries are set.
		String[] names = (null == WelteniaFCMUnityProxyActivity.customActivityArray[0]
				|| null == WelteniaFCMUnityProxyActivity.customActivityArray[1])
				? WelteniaFCMUnityProxyActivity.activityArray : WelteniaFCMUnityProxyActivity.customActivityArray;
		try {
			Intent intent = new Intent(activity.getApplication(), Class.forName(names[idx]));
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			activity.startActivity(intent);
		} catch (ClassNotFoundException e) {
			WelteniaDLog.e("WelteniaFCMTransfer", e.toString());
		} finally {
			// The caller finishes even when the class was not found.
			activity.finish();
		}
	}
}
