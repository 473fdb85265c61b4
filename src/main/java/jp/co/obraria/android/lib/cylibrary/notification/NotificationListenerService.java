/*
 * Before each incoming FCM message reaches the parent service, copies the small icon, large icon
 * and icon background color from three overridable getters into WelteniaFCMUtilities, passing a
 * null Context, and then lets the parent handle the message.
 */
package jp.co.obraria.android.lib.cylibrary.notification;

import com.weltenia.fcm.WelteniaFCMUtilities;
import com.weltenia.fcm.WelteniaFirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import jp.co.obraria.android.lib.cylibrary.log.DLog;

/**
 * FCM受信処理を継承し、本ライブラリ独自の処理（アイコン設定）を追加する。
 */
public class NotificationListenerService extends WelteniaFirebaseMessagingService {

    private static final String TAG = "CYLibrary.FcmListenerService";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        DLog.d(TAG,"start FCM received.");

        // アイコン関連
        WelteniaFCMUtilities.setSmallIcon(null, getSmallIcon());
        DLog.d(TAG,"set small icon.");
        WelteniaFCMUtilities.setLargeIcon(null, getLargeIcon());
        DLog.d(TAG,"set large icon.");
        WelteniaFCMUtilities.setIconBgColor(null, getIconBgColor());
        DLog.d(TAG,"set background color.");

        // Called after the three setters, so their values are already stored when the parent
        // processes this message.
        super.onMessageReceived(remoteMessage);

        DLog.d(TAG,"end FCM received.");
    }

    protected int getSmallIcon() {
        return 0;
    }

    protected int getLargeIcon() {
        return 0;
    }

    /**
     * Icon背景色
     */
    protected int getIconBgColor() {
        return 0;
    }
}
