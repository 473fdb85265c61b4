package jp.co.obraria.android.lib.social.notification;

import android.content.Context;
import android.webkit.JavascriptInterface;

import java.util.HashMap;
import java.util.Map;

import jp.co.obraria.android.lib.social.MessageSender;

/**
 * ネイティブ⇔JavaScript 間のブリッジ機構 (通知系)
 */
public class JsBridgeNotification {

    static final String TAG = "JsBridgeNotification";

    /**
     * 通知用の Context
     */
    private Context mContext;

    /**
     * 通知ハンドラ。
     */
    private MessageSender mMessageSender;

    /**
     * 通知キー
     */
    public static final String KEY_NOTIFICATION_TIME = "key_notification_key";

    /**
     * 作成。
     *
     * @param context   コンテキスト。通知に利用するため必要。
     * @param messageSender 通知の送り先。
     */
    public JsBridgeNotification(Context context, MessageSender messageSender) {
        mMessageSender = messageSender;
        mContext = context;
    }

    /**
     * 全快前のタイム設定
     * 
     * @param time 時刻
     */
    @JavascriptInterface
    public void setFullRecoveryNotification(String time) {
        Map<String, String> extra = new HashMap<String, String>();
        // String.valueOf turns a null time from JavaScript into the text "null", so the map never
        // holds a null value.
        extra.put(KEY_NOTIFICATION_TIME, String.valueOf(time));
        // The message type is shared with clearFullRecoveryNotification. Handlers tell a new time
        // from a clear by whether the extra map is null.
        mMessageSender.notifyHandlers(mContext, MessageSender.FULL_RECOVERY_NOTIFICATION,
                extra);
    }
    
    /**
     * 全快前のタイム設定をクリアします。
     */
    @JavascriptInterface
    public void clearFullRecoveryNotification() {
        // A null extra map is what marks this as a clear.
        mMessageSender.notifyHandlers(mContext, MessageSender.FULL_RECOVERY_NOTIFICATION,
                null);
    }
}
