/*
 * Wraps WelteniaFCMUtilities for the library. It moves consent and notification flags from the
 * lib_gcm preferences to lib_fcm, and it starts FCM token registration with an app ID and device
 * ID that default to UserId's. initAndRunNotification first deletes a leftover GCM instance ID on
 * a worker thread and only then starts FCM. sendPushInfo reads the static flags and
 * NOTIFICATION_PARAM held in WelteniaFCMUtilities, posts tracking requests with an X-CY-IDENTIFY
 * header, and resets the flags. All members are static, and shared state lives in
 * SharedPreferences and those static fields.
 */
package jp.co.obraria.android.lib.cylibrary.notification;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.weltenia.fcm.WelteniaFCMTokenRegisterManager;
import com.weltenia.fcm.WelteniaFCMUtilities;
import com.google.android.gms.iid.InstanceID;

import java.io.IOException;

import jp.co.obraria.android.lib.cylibrary.http.AsyncHttpClient;
import jp.co.obraria.android.lib.cylibrary.http.AsyncHttpResponseHandler;
import jp.co.obraria.android.lib.cylibrary.id.UserId;
import jp.co.obraria.android.lib.cylibrary.log.DLog;

import org.apache.http.Header;

public class NotificationUtilities {

    /**
     * GCM keys are looked up in the file named by PREF_KEY_GCM_FILE_NAME and FCM keys in lib_fcm;
     * PushAgreementDialog.isAgreeToTerm reads the same lib_fcm permission key.
     */
    private static final String PREF_KEY_FCM_PERMISSION = "lib_fcm_willSendNotification";
    private static final String PREF_KEY_GCM_PERMISSION = "lib_gcm_willSendNotification";
    private static final String PREF_KEY_GCM_PLAY_SOUND = "lib_gcm_willPlaySound";
    private static final String PREF_KEY_GCM_VIBRATE = "lib_gcm_willVibrate";
    private static final String PREF_KEY_FCM_PLAY_SOUND = "lib_fcm_willPlaySound";
    private static final String PREF_KEY_FCM_VIBRATE = "lib_fcm_willVibrate";
    private static final String PREF_KEY_GCM_FILE_NAME = "lib_gcm";
    private static final String PREF_KEY_FCM_AGREEMENT_VERSION = "lib_fcm_agreement_version";
    private static final String PREF_KEY_GCM_AGREEMENT_VERSION = "lib_gcm_agreement_version";
    private static final String PREF_KEY_GCM_REGISTRATION_ID = "lib_gcm_registration_ID";

    private static final String TAG = "CYLibrary.FCM";

    /**
     * GCMからFCMへdefaultのフラグを移し替える。
     * @param context
     */
    public static void takeOverSettingsFromGcmToFcm(Context context) {

        SharedPreferences sharedPreferencesGCM = context.getSharedPreferences(PREF_KEY_GCM_FILE_NAME, Context.MODE_PRIVATE);

        // GCMの同意バージョンを取得
        int gcmAgreementVersion = sharedPreferencesGCM.getInt(PREF_KEY_GCM_AGREEMENT_VERSION, 0);
        DLog.d(TAG,"gcmAgreementVersion = "+gcmAgreementVersion);

        // FCMの設定を取得
        SharedPreferences sharedPreferencesFCM =  context.getSharedPreferences("lib_fcm", Context.MODE_PRIVATE);
        int fcmAgreementVersion = sharedPreferencesFCM.getInt(PREF_KEY_FCM_AGREEMENT_VERSION, 0);
        DLog.d(TAG, "fcmAgreementVersion = " + fcmAgreementVersion);

        // 以下条件の場合のみ、GCMからFCMへ設定を移行する
        //  - FCMの同意バージョンが0
        //  - GCMとFCMの同意バージョンが異なる
        if (!(fcmAgreementVersion == 0) || gcmAgreementVersion == fcmAgreementVersion) {
            // Returns unless FCM has no version yet and GCM has a nonzero one: GCM 3 with FCM 0
            // migrates; GCM 0 with FCM 0 returns because the versions match; FCM 2 returns
            // whatever GCM holds.
            return;
        }

        SharedPreferences.Editor fcmPrefEditor = sharedPreferencesFCM.edit();

        // The copied version is nonzero, so any later call returns early and the three flags are
        // copied only once.
        fcmPrefEditor.putInt(PREF_KEY_FCM_AGREEMENT_VERSION, gcmAgreementVersion);

        // GCM各種フラグをFCMへ移行
        fcmPrefEditor.putBoolean(PREF_KEY_FCM_PERMISSION, sharedPreferencesGCM.getBoolean(PREF_KEY_GCM_PERMISSION, false));
        // As with the permission flag, a flag missing from lib_gcm is written to lib_fcm as false.
        fcmPrefEditor.putBoolean(PREF_KEY_FCM_PLAY_SOUND, sharedPreferencesGCM.getBoolean(PREF_KEY_GCM_PLAY_SOUND, false));
        fcmPrefEditor.putBoolean(PREF_KEY_FCM_VIBRATE, sharedPreferencesGCM.getBoolean(PREF_KEY_GCM_VIBRATE, false));

        // apply updates the in-memory preferences at once and writes them to disk in the
        // background.
        fcmPrefEditor.apply();
    }

    /**
     * プッシュ通知の送信準備をする。
     *
     * @param context
     * @return 処理に成功した場合true、例外が発生した場合false
     */
    public static boolean runNotification(Context context) {
        // Uses UserId's app ID and device ID and returns runFCM's result, which is false only when
        // it caught an exception.
        return runNotification(context, UserId.getAppId(context), UserId.getDeviceID(context));
    }

    /**
     * プッシュ通知の送信準備をする。
     *
     * @param context
     * @param appID
     * @param deviceID
     * @return 処理に成功した場合true、例外が発生した場合false
     */
    public static boolean runNotification(Context context, String appID, String deviceID) {
        return runNotification(context, appID, deviceID, false);
    }

    /**
     * プッシュ通知の送信準備をする。
     *
     * @param context
     * @param appID
     * @param deviceID
     * @param isPopGate POPgateかどうか
     * @return 処理に成功した場合true、例外が発生した場合false
     */
    public static boolean runNotification(Context context, String appID, String deviceID, boolean isPopGate) {
        // runNotification starts FCM directly on the calling thread, without the GCM cleanup done
        // by initAndRunNotification.
        return runFCM(context, appID, deviceID, isPopGate);
    }

    public static void initAndRunNotification(Context context) {
        // Same UserId defaults as runNotification; nothing is returned because FCM may start later
        // on another thread.
        initAndRunNotification(context, UserId.getAppId(context), UserId.getDeviceID(context));
    }

    public static void initAndRunNotification(Context context, String appID, String deviceID) {
        initAndRunNotification(context, appID, deviceID, false);
    }

    /**
     * If a GCM registration ID is still stored, the old instance ID is deleted before FCM starts.
     * FCM then starts on the main thread, for any kind of Context. Otherwise FCM starts directly
     * on the calling thread.
     */
    public static void initAndRunNotification(final Context c, final String auuid, final String duuid, final boolean isPOPgate) {
        // A stored GCM registration ID selects the cleanup path; a missing one reads as the empty
        // string and goes straight to runFCM.
        final SharedPreferences gcmSharedPreferences = c.getSharedPreferences(PREF_KEY_GCM_FILE_NAME, Context.MODE_PRIVATE);
        final String gcmRegistrationID = gcmSharedPreferences.getString(PREF_KEY_GCM_REGISTRATION_ID, "");

        if (!TextUtils.isEmpty(gcmRegistrationID)) {
            (new Thread(new Runnable() {
                @Override
                public void run() {
                    // If deleteInstanceID throws IOException, the ID stays stored and FCM is not
                    // started by this call; the next call tries the cleanup again.
                    try {
                        InstanceID instanceID = InstanceID.getInstance(c);
                        // deleteInstanceID can block and throws IOException; it runs here, off the
                        // caller's thread.
                        instanceID.deleteInstanceID();
                        // 成功した場合FCMの登録に進む
                        gcmSharedPreferences.edit().remove(PREF_KEY_GCM_REGISTRATION_ID).commit();
                        // The registration ID is removed with a synchronous commit before this
                        // post, so a repeat call goes straight to runFCM; posting to the main
                        // looper runs runFCM on the main thread for any Context, and its boolean
                        // result is dropped.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                runFCM(c, auuid, duuid, isPOPgate);
                            }
                        });
                    } catch (IOException e) {
                        DLog.e(TAG, "Fail to delete registration id.", e);
                    }
                }
            })).start();
        } else {
            // No GCM leftovers, so FCM starts synchronously on the calling thread.
            runFCM(c, auuid, duuid, isPOPgate);
        }
    }

    /**
     * Every exception from building the manager or from WelteniaFCMUtilities.runFCM is caught and
     * logged, and becomes false.
     */
    private static boolean runFCM(Context context, String appID, String deviceID, boolean isPopGate) {
        try {
            WelteniaFCMTokenRegisterManager regManager = new WelteniaFCMTokenRegisterManager(appID, appID, deviceID, isPopGate);
            WelteniaFCMUtilities.runFCM(context, regManager);
            // Reached only if runFCM did not throw; logs whatever getLocalRegistrationID returns
            // at this point.
            DLog.d(TAG, "FCM registration id = " + WelteniaFCMUtilities.getLocalRegistrationID(context));
            return true;
        } catch (Exception e) {
            DLog.e(TAG, "Fail to run fcm.", e);
            return false;
        }
    }

    /**
     * パフォーマンスモードのアクティビティを起動するメソッド。
     * @param context
     */
    public static void launchPerfActivity(Context context){
        WelteniaFCMUtilities.launchPerfActivity(context);
    }

    /**
     * 受け取った Intent から通知に付加されたパラメータを文字列として取得。
     *
     * @param intent 受け取った Intent
     * @return パラメータ
     */
    public static String parseParametersString(Intent intent) {
        return WelteniaFCMUtilities.parseParametersString(intent);
    }

    /**
     * Push 通知用ユーザーエージェントを設定。
     */
    public static void setUserAgent(String customUserAgent) {
        WelteniaFCMUtilities.setUserAgent(customUserAgent);
    }

    /**
     * アイコン設定 小アイコン
     * @param context
     * @param id リソースID
     */
    public static void setSmallIcon(Context context, int id) {
        WelteniaFCMUtilities.setSmallIcon(context, id);
    }

    /**
     * アイコン設定 大アイコン
     * @param context
     * @param id リソースID
     */
    public static void setLargeIcon(Context context, int id) {
        WelteniaFCMUtilities.setLargeIcon(context, id);
    }

    /**
     * アイコン設定 背景色
     * @param context
     * @param color Color
     */
    public static void setIconBgColor(Context context, int color) {
        WelteniaFCMUtilities.setIconBgColor(context, color);
    }

    /**
     * カスタムプッシュだった場合、配信結果をサーバへ通知し、解析用フラグをすべてオフにする。
     * @param context
     */
    public static void sendPushInfo(Context context) {
        sendPushInfo(context, null);
    }

    /**
     * カスタムプッシュだった場合、配信結果をサーバへ通知し、解析用フラグをすべてオフにする。
     * @param context
     * @param handler 処理結果ハンドラ（nullの場合はログ出力のみ）
     */
    public static void sendPushInfo(Context context, AsyncHttpResponseHandler handler) {

        // カスタムプッシュの場合のみ、配信結果を通知し全てのフラグをオフにする
        if (WelteniaFCMUtilities.IS_CUSTOM_PUSH) {

            // カスタムプッシュが表示された場合
            if (WelteniaFCMUtilities.CUSTOM_PUSH_VIEWED) {

                // 開始ボタン押下時
                if (WelteniaFCMUtilities.START_BUTTON_PUSHED) {
                    // Each URL is the parameter value plus a suffix: /2 for the start and close
                    // buttons, /1 for the push bar. With IS_CUSTOM_PUSH, CUSTOM_PUSH_VIEWED,
                    // START_BUTTON_PUSHED and PUSH_BAR_PUSHED all true, two requests go to
                    // startCheckUrl, one ending in /2 and one in /1.
                    sendCheckCustomPushRequest(context, (String)WelteniaFCMUtilities.NOTIFICATION_PARAM.get("startCheckUrl") + "/2", handler);
                }

                // クローズボタン押下時
                if (WelteniaFCMUtilities.CLOSE_BUTTON_PUSHED) {
                    // Start and close are checked independently, so both requests are sent when
                    // both flags are set; the push bar check below runs even when
                    // CUSTOM_PUSH_VIEWED is false.
                    sendCheckCustomPushRequest(context, (String)WelteniaFCMUtilities.NOTIFICATION_PARAM.get("closeCheckUrl") + "/2", handler);
                }
            }

            // プッシュバー押下時
            if (WelteniaFCMUtilities.PUSH_BAR_PUSHED) {

                // 開始ボタンを押下したものとして扱う
                sendCheckCustomPushRequest(context, (String)WelteniaFCMUtilities.NOTIFICATION_PARAM.get("startCheckUrl") + "/1", handler);
            }

            // フラグ削除
            setAllAnalyseFlagOff();
        }
    }


    // 通知チャンネル設定
    public static void setDefaultChannel(Context context) {
        WelteniaFCMUtilities.setDefaultChannel(context);
    }

    // 通知チャンネル設定
    public static void setDefaultChannel(Context context, String channel) {
        WelteniaFCMUtilities.setDefaultChannel(context, channel);
    }

    // 通知チャンネル設定
    public static void setCustomChannel(Context context, String channelid, String name) {

        // Build.VERSION_CODES.O = 26（8.0）以上のAndroidのみ有効なメソッド
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Below API 26 this method does nothing; the channel is created with default
            // importance.
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(channelid, name, importance);

            NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Creating a channel whose ID already exists does not reset the user's settings for
            // it, though its name can be updated.
            mNotificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * カスタムプッシュの通知確認リクエストを送信。
     *
     * @param context コンテキスト
     * @param url 送信先URL
     * @param handler 処理結果ハンドラ
     */
    private static void sendCheckCustomPushRequest(Context context, String url, AsyncHttpResponseHandler handler) {

        // AsyncHttpClientを生成
        AsyncHttpClient client = new AsyncHttpClient();

        // Without an app ID nothing is sent, and neither the given handler nor the logging handler
        // is called.
        String appId = UserId.getAppIdWithPopGate(context);
        if (appId == null) {
            return;
        }

        // ヘッダをつける、POSTでリクエスト
        client.addHeader("X-CY-IDENTIFY", appId);

        // Posts with no request parameters; a null handler is replaced by one that only logs the
        // outcome.
        client.post(context, url, null, (handler == null ? new AsyncHttpResponseHandler() {

            // 成功
            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                // headers and bytes are arrays, so concatenation logs their type and hash rather
                // than their contents.
                DLog.d(TAG, "Success!! send custom push request. StatusCode : " + i + "  header : " + headers + "  responseBody : " +bytes);
            }

            // 失敗
            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                DLog.e(TAG, "Failed!! send custom push request. StatusCode : " + i + "  header : " + headers + "  responseBody : " +bytes + "  error : " + throwable);
            }
        } : handler));
    }

    /**
     * Clears all five flags read by sendPushInfo right after its send calls; with IS_CUSTOM_PUSH
     * false, a later sendPushInfo sends nothing.
     */
    private static void setAllAnalyseFlagOff() {

        WelteniaFCMUtilities.IS_CUSTOM_PUSH = false;
        WelteniaFCMUtilities.CUSTOM_PUSH_VIEWED = false;
        WelteniaFCMUtilities.START_BUTTON_PUSHED = false;
        WelteniaFCMUtilities.CLOSE_BUTTON_PUSHED = false;
        WelteniaFCMUtilities.PUSH_BAR_PUSHED = false;
    }
}
