/*
 * Shows one notification for each incoming FCM data message, but only when the stored permission
 * flag is on and the data carries a non-empty message. The data goes into the tap Intent as a
 * Bundle. Icons and colour come from WelteniaFCMUtilities; sound and vibration come from the same
 * preferences as the permission flag.
 */
package com.weltenia.fcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.weltenia.track.log.WelteniaDLog;

import java.util.Map;

/**
 * FCMのメッセージを受け取り、通知を表示する。
 * メッセージのデータ: "message" 本文(必須)、"title" タイトル(なければアプリ名)、ほかはパラメータ。
 * 通知のタップでアプリを開き、その Intent に push=true とデータを付ける。
 * ユーザが通知をオフにしている(または同意していない)場合は表示しない。
 */
public class WelteniaFirebaseMessagingService extends FirebaseMessagingService {

	private static final String TAG = "WelteniaFCMService";
	/** 新しい通知は前の通知を置き換える */
	static final int NOTIFICATION_ID = 1;

	@Override
	public void onMessageReceived(RemoteMessage remoteMessage) {
		Map<String, String> data = remoteMessage.getData();
		SharedPreferences sp = WelteniaFCMUtilities.prefs(this);
		// The flag defaults to false, so nothing is shown until it has been stored as true.
		if (!sp.getBoolean(WelteniaFCMUtilities.PREF_KEY_PERMISSION, false)) {
			WelteniaDLog.d(TAG, "notification is off.");
			return;
		}
		String message = data.get(WelteniaFCMUtilities.DATA_MESSAGE);
		if (message == null || message.length() == 0) {
			WelteniaDLog.d(TAG, "no message to show.");
			return;
		}
		String title = data.get(WelteniaFCMUtilities.DATA_TITLE);
		if (title == null || title.length() == 0) {
			// An empty or missing title falls back to the app's label as the launcher shows it.
			title = getApplicationInfo().loadLabel(getPackageManager()).toString();
		}

		Bundle extras = new Bundle();
		// Every entry is copied, message and title included, so the opened screen sees the full
		// payload.
		for (Map.Entry<String, String> e : data.entrySet()) {
			extras.putString(e.getKey(), e.getValue());
		}
		Intent intent = WelteniaFCMUtilities.createLaunchIntent(this);
		intent.putExtra(WelteniaFCMUtilities.EXTRA_PUSH, true);
		intent.putExtra(WelteniaFCMUtilities.EXTRA_DATA, extras);
		// With request code 0 and FLAG_UPDATE_CURRENT, each message reuses one PendingIntent and
		// its extras are replaced by the latest data.
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, WelteniaFCMUtilities.getChannelId(this));
		int smallIcon = WelteniaFCMUtilities.getSmallIcon();
		if (smallIcon == 0) {
			// The fallback goes from the SDK icon to the app icon to a system chat icon, because a
			// notification needs a non-zero small icon.
			smallIcon = getApplicationInfo().icon != 0 ? getApplicationInfo().icon : android.R.drawable.stat_notify_chat;
		}
		builder.setSmallIcon(smallIcon);
		// A resource id of 0 means no large icon is set.
		if (WelteniaFCMUtilities.getLargeIcon() != 0) {
			builder.setLargeIcon(BitmapFactory.decodeResource(getResources(), WelteniaFCMUtilities.getLargeIcon()));
		}
		if (WelteniaFCMUtilities.getIconBgColor() != 0) {
			builder.setColor(WelteniaFCMUtilities.getIconBgColor());
		}
		builder.setContentTitle(title)
				.setContentText(message)
				.setTicker(message)
				.setAutoCancel(true)
				.setContentIntent(pendingIntent);

		int defaults = 0;
		// Sound and vibration both default to on when no preference was stored.
		if (sp.getBoolean(WelteniaFCMUtilities.PREF_KEY_PLAY_SOUND, true)) {
			defaults |= Notification.DEFAULT_SOUND;
		}
		if (sp.getBoolean(WelteniaFCMUtilities.PREF_KEY_VIBRATE, true)) {
			defaults |= Notification.DEFAULT_VIBRATE;
		}
		builder.setDefaults(defaults);

		NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		nm.notify(NOTIFICATION_ID, builder.build());
	}
}
