package com.weltenia.schedulednotification;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Handles alarm broadcasts. It cancels alarms registered by another app version and skips daily
 * alarms whose last notification was shown. Otherwise it posts the notification and records when
 * it was shown.
 */
public class WelteniaAlarmReceiver extends BroadcastReceiver {
    private final String TAG = "AlarmReceiver";

    private Notification mNotification;
    private PendingIntent mPendingIntent;
    private NotificationManager mNotificationManager;
    private Intent mIntent;
    /**
     * Zero means unset for all three. A background color of 0 therefore can never be applied.
     */
    private int mSmallIconId = 0;
    private int mLargeIconId = 0;
    private int mIconBgColor = 0;

    public WelteniaAlarmReceiver(){
        super();
    }

    @SuppressLint("ParserError")
    @Override
    public void onReceive(Context context, Intent intent) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String startNow = sdf.format(new Date(System.currentTimeMillis()));

        String action = intent.getAction();
        String key = "";
        // With no extras these zeros stay, so the version check below compares 0 with the current
        // version code.
        int createdAppVersionCode = 0;
        int requestCode = 0;

        Bundle extras = intent.getExtras();
        if(extras != null) {
            key = extras.getString(WelteniaAlarm.ALARM_KEY);
            createdAppVersionCode = extras.getInt(WelteniaAlarm.ALARM_CREATED_VERSION_CODE);
            requestCode = extras.getInt(WelteniaAlarm.ALARM_RC);
        }
        else
        {
            Utils.e(TAG, "unable to get intent extras");
        }

        int currentAppVersionCode = Utils.getCurrentAppVersionCode(context);
        // An alarm from another version is cancelled with a PendingIntent rebuilt from the same
        // extras and request code, so it matches the registered one.
        if(createdAppVersionCode != currentAppVersionCode)
        {
            Utils.d("intent is created by old versionCode: " + createdAppVersionCode +
                    ", key = " + key + "request code = " + requestCode + " will be cancelled.");
            WelteniaAlarmStore.getInstance(context).cancelAlarmFromPreviousVersion(key, createdAppVersionCode,requestCode);
            return;
        }
        else
        {
            Utils.d("intent is from current version");
            WelteniaAlarm updatedAlarm = WelteniaAlarmStore.getInstance(context).getAlarm(key);

            if(updatedAlarm == null) {
                Utils.e(TAG, "no Alarm found with key = " + key + ", createdAppVersionCode = " + createdAppVersionCode);
                return;
            }

            // Only repeating alarms with an interval of exactly one day can be skipped. Other
            // alarms go straight to the action check.
            if(updatedAlarm.getType().equals(WelteniaAlarm.TYPE_REPEATING)
                    && updatedAlarm.getIntervalMillis() == Const.MILLIS_OF_ONE_DAY){
                final String thisAlarmTitle = "一日一回のアラーム";
                Utils.d("found " + thisAlarmTitle + updatedAlarm);
                // Returning here posts nothing and leaves the stored last-shown time unchanged.
                if (Utils.wasLastNotificationShown(context,updatedAlarm)) {
                    Utils.d("前回の通知が表示されたことがあるので、スキップします");
                    return;
                }
            }

            Utils.d("AlarmReceiver.onReceive() " + startNow + ", desc = " + updatedAlarm.getNotificationDescription() + ", intent = " + intent);
            if (Const.ACTION_ALARM_NOTIFICATION.equals(action)) {
                mIntent = new Intent(context, WelteniaNotificationIntermediateActivity.class);
                mIntent.putExtra(WelteniaNotificationIntermediateActivity.EXTRA_ALARM_DESC,updatedAlarm.getNotificationDescription());
                mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                // The alarm's request code keeps one PendingIntent per alarm, so FLAG_UPDATE_CURRENT
                // replaces only this alarm's description extra.
                mPendingIntent = PendingIntent
                        .getActivity(context, updatedAlarm.getRequestCode(), mIntent,
                                PendingIntent.FLAG_UPDATE_CURRENT);
                NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
                builder.setContentIntent(mPendingIntent);

                // ---setSmallIcon ---
                int iconId = mSmallIconId;
                // Falls back to the drawable named ic_notification_android. getIdentifier returns
                // 0 if no resource has that name.
                if(iconId == 0) {
                    iconId = context.getResources().getIdentifier("ic_notification_android", "drawable", context.getPackageName());
                }
                builder.setSmallIcon(iconId);

                // --- setLargeIcon ---
                if(mLargeIconId != 0){
                    builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), mLargeIconId));
                }

                // --- setColor ---
                if(mIconBgColor != 0){
                    builder.setColor(mIconBgColor);
                }

                // --- setContentTitle ---
                builder.setContentTitle(Utils.getApplicationName());

                // --- setContentText ---
                builder.setContentText(updatedAlarm.getNotificationDescription());

                mNotification = builder.build();
                // Assignment replaces any flags the builder set, leaving only auto-cancel.
                mNotification.flags = Notification.FLAG_AUTO_CANCEL;

                // The alarm's request code is the notification id, so a later firing of the same
                // alarm replaces its previous notification.
                mNotificationManager.notify(updatedAlarm.getRequestCode(), mNotification);

                //set time last displayed notification.
                SharedPreferences pref = context.getSharedPreferences(Const.SHARED_PREFERENCE_FILE_NAME, Context.MODE_PRIVATE);
                // The last-shown time is stored under the alarm key. commit writes it
                // synchronously before the receiver returns.
                pref.edit().putLong(key, System.currentTimeMillis()).commit();

                WelteniaAlarmStore.getInstance(context).removeExpiredOnTimeAlarms();
            }
        }
    }

    protected void setSmallIcon(int resourceId) {
        mSmallIconId = resourceId;
    };

    protected void setLargeIcon(int resourceId){
        mLargeIconId = resourceId;
    }

    protected void setIconBgColor(int color){
        mIconBgColor = color;
    }
}
