/*
 * Static facade over the shared WelteniaTracker instance. initialize creates that instance from
 * the API key plus the app id and device id read through UserId. Every other method fetches the
 * instance through sharedInstance(), so initialize must run first. Custom events go through
 * CustomTrackBuilder and purchases through PurchaseTrackBuilder; each is built into a map before
 * it is handed to the tracker. The failures this class expects are logged through DLog rather than
 * thrown: IllegalArgumentException for initialization and custom sends, IllegalStateException for
 * purchase sends.
 */
package jp.co.obraria.android.lib.cylibrary.tracker;

import android.content.Context;

import com.weltenia.track.WelteniaTracker;

import jp.co.obraria.android.lib.cylibrary.id.UserId;
import jp.co.obraria.android.lib.cylibrary.log.DLog;

/**
 * 外部アクセス用.
 */
public class CyTracker {
    /**
     * Log tag passed to every DLog.e call in this class.
     */
    private static final String TAG = "CYLibrary.CyTracker";

    /**
     * WelteniaTracker初期化.
     *
     * @param context Context
     * @param welteniaApiKey GENCYから払い出されたAPIキー
     * @param optoutMode 計測を禁止するか否か
     */
    static public void initialize(Context context, String welteniaApiKey, boolean optoutMode) {
        // Only IllegalArgumentException is caught here. If it is thrown while creating the
        // instance, setOptout is skipped and the opt-out flag is never applied.
        try {
            WelteniaTracker welteniaTracker = WelteniaTracker.initializeSharedInstance(
                    context,
                    UserId.getAppId(context),
                    welteniaApiKey,
                    UserId.getDeviceID(context));
            // Opt-out is applied right after creation; per the parameter's doc, true forbids
            // measurement from the start.
            welteniaTracker.setOptout(optoutMode);
        } catch (IllegalArgumentException e) {
            DLog.e(TAG, "fail weltenia tracker initialize.", e);
        }
    }

    /**
     * WelteniaTracker初期化.
     *
     * @param context Context
     * @param welteniaApiKey GENCYから払い出されたAPIキー
     */
    static public void initialize(Context context, String welteniaApiKey) {
        // Defaults to opt-out false, so measurement is allowed.
        initialize(context, welteniaApiKey, false);
    }

    /**
     * 初期化イベント送信.<br>
     * initialize後に利用してください.
     */
    static public void sendInit() {
        // Nothing here checks that initialize succeeded; the result of sharedInstance() is used
        // directly and no exception is caught.
        WelteniaTracker.sharedInstance().sendInit();
    }

    /**
     * 計測開始.
     *
     * @param context Context
     */
    static public void startTrack(Context context) {
        // Takes the context, like endTrack, and passes it straight to the shared tracker.
        WelteniaTracker.sharedInstance().startTrack(context);
    }

    /**
     * 計測終了.
     *
     * @param context Context
     */
    static public void endTrack(Context context) {
        WelteniaTracker.sharedInstance().endTrack(context);
    }

    /**
     * カスタム計測１を送信します.
     */
    static public void sendCustomTrack01(String value) {
        // Each sendCustomTrackNN fills only its own slot on a new builder, so one call sends one
        // value. For example, sendCustomTrack03("x") leads to setCustom3Value("x") and nothing
        // else. A null or empty value leaves the map with no custom value. To send several slots
        // in one event, fill a single CustomTrackBuilder and pass it to sendCustomTrack.
        CustomTrackBuilder customTrackBuilder = new CustomTrackBuilder();
        customTrackBuilder.customTrack01 = value;
        sendCustomTrack(customTrackBuilder);
    }

    /**
     * カスタム計測２を送信します.
     */
    static public void sendCustomTrack02(String value) {
        CustomTrackBuilder customTrackBuilder = new CustomTrackBuilder();
        customTrackBuilder.customTrack02 = value;
        sendCustomTrack(customTrackBuilder);
    }

    /**
     * カスタム計測３を送信します.
     */
    static public void sendCustomTrack03(String value) {
        CustomTrackBuilder customTrackBuilder = new CustomTrackBuilder();
        customTrackBuilder.customTrack03 = value;
        sendCustomTrack(customTrackBuilder);
    }

    /**
     * カスタム計測４を送信します.
     */
    static public void sendCustomTrack04(String value) {
        CustomTrackBuilder customTrackBuilder = new CustomTrackBuilder();
        customTrackBuilder.customTrack04 = value;
        sendCustomTrack(customTrackBuilder);
    }

    /**
     * カスタム計測５を送信します.
     */
    static public void sendCustomTrack05(String value) {
        CustomTrackBuilder customTrackBuilder = new CustomTrackBuilder();
        customTrackBuilder.customTrack05 = value;
        sendCustomTrack(customTrackBuilder);
    }

    /**
     * カスタム計測６を送信します.
     */
    static public void sendCustomTrack06(String value) {
        CustomTrackBuilder customTrackBuilder = new CustomTrackBuilder();
        customTrackBuilder.customTrack06 = value;
        sendCustomTrack(customTrackBuilder);
    }

    /**
     * カスタム計測７を送信します.
     */
    static public void sendCustomTrack07(String value) {
        CustomTrackBuilder customTrackBuilder = new CustomTrackBuilder();
        customTrackBuilder.customTrack07 = value;
        sendCustomTrack(customTrackBuilder);
    }

    /**
     * カスタム計測８を送信します.
     */
    static public void sendCustomTrack08(String value) {
        CustomTrackBuilder customTrackBuilder = new CustomTrackBuilder();
        customTrackBuilder.customTrack08 = value;
        sendCustomTrack(customTrackBuilder);
    }

    /**
     * カスタム計測９を送信します.
     */
    static public void sendCustomTrack09(String value) {
        CustomTrackBuilder customTrackBuilder = new CustomTrackBuilder();
        customTrackBuilder.customTrack09 = value;
        sendCustomTrack(customTrackBuilder);
    }

    /**
     * カスタム計測１０を送信します.
     */
    static public void sendCustomTrack10(String value) {
        CustomTrackBuilder customTrackBuilder = new CustomTrackBuilder();
        customTrackBuilder.customTrack10 = value;
        sendCustomTrack(customTrackBuilder);
    }

    /**
     * 指定のカスタム計測を送信します.
     *
     * @param builder TrackBuilder
     */
    static public void sendCustomTrack(CustomTrackBuilder builder) {
        try {
            // builder.build() runs inside the try, so an IllegalArgumentException from either
            // building or sending is logged and dropped. Other exceptions, such as the
            // NullPointerException from a null builder, reach the caller.
            WelteniaTracker.sharedInstance().sendCustomTrack(builder.build());
        } catch (IllegalArgumentException e) {
            DLog.e(TAG, "fail send custom track.", e);
        }
    }

    /**
     * 購入完了後に購入結果を計測サーバに送信します.
     *
     * @param purchaseTrackBuilder PurchaseTrackBuilder
     */
    static public void sendPurchaseTrack(PurchaseTrackBuilder purchaseTrackBuilder) {
        try {
            // This catch handles IllegalStateException, not the IllegalArgumentException that
            // sendCustomTrack catches; any other exception propagates.
            WelteniaTracker.sharedInstance().sendPurchaseTrack(purchaseTrackBuilder.build());
        } catch (IllegalStateException e) {
            DLog.e(TAG, "not send purchase tracking.", e);
        }
    }
}
