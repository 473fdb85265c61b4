package jp.co.obraria.appli.android.ooq;

import android.content.Context;
import android.util.Log;

import com.weltenia.schedulednotification.Utils;
import com.weltenia.schedulednotification.WelteniaAlarmStore;

import java.util.Map;

import jp.co.obraria.android.lib.social.MessageHandler;
import jp.co.obraria.android.lib.social.MessageSender;
import jp.co.obraria.android.lib.social.notification.JsBridgeNotification;

/**
 * Answers the game page's full-recovery notification (MessageSender code 14): a time (UNIX
 * seconds, as the game server writes it) sets the local notification for that moment; a null
 * map clears it.
 */
public class FullRecoveryNotificationHandler implements MessageHandler {
    private static final String TAG = "FullRecovery";

    @Override
    public void handleMessage(Context context, int messageType, Map<String, String> params) {
        if (messageType != MessageSender.FULL_RECOVERY_NOTIFICATION) {
            return;
        }
        String settingDesc = context.getString(R.string.full_recovery_notification_setting);
        String key = Utils.md5(settingDesc);
        WelteniaAlarmStore store = WelteniaAlarmStore.getInstance(context);
        if (params == null) {
            store.updateAlarm(key, false);
            store.saveAlarms();
            return;
        }
        long triggerMillis;
        try {
            triggerMillis = Long.parseLong(params.get(JsBridgeNotification.KEY_NOTIFICATION_TIME).trim()) * 1000L;
        } catch (NumberFormatException e) {
            Log.w(TAG, "not a time: " + params.get(JsBridgeNotification.KEY_NOTIFICATION_TIME));
            return;
        }
        store.createChangeableAlarm(settingDesc,
                context.getString(R.string.full_recovery_notification_message), triggerMillis);
        // a cleared alarm keeps its stored flag when only its time moves
        store.updateAlarm(key, true);
        store.saveAlarms();
    }
}
