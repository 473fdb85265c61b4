/*
 * Turns a MinorsDialogManager's stored answer into form parameters and POSTs them asynchronously
 * through AsyncHttpTask to CY_LAUNCHER_SERVER_URL. It is a static-only class, and the URL field
 * must be set before a call has any effect.
 */
package jp.co.obraria.android.minors;

import android.content.Context;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

import jp.co.obraria.android.support.v4.minors.MinorsDialogManager;
import jp.co.obraria.android.utils.AsyncHttpTask;

/**
 * 未成年確認の答えをランチャーサーバに送る
 */
public class MinorSender {

    /**
     * 送信先 (ランチャーサーバのURL)。アプリが起動時に設定する。未設定なら何も送らない。
     */
    public static String CY_LAUNCHER_SERVER_URL = null;

    /**
     * These names become the field names in the url-encoded POST body.
     */
    static final String PARAM_APP_ID = "app_id";
    static final String PARAM_PACKAGE_NAME = "package_name";
    static final String PARAM_VERSION = "version";
    static final String PARAM_MINOR = "minor";
    static final String PARAM_GUARDIAN_AGREEMENT = "guardian_agreement";

    private MinorSender() {
    }

    /**
     * 保存された答えをアプリIDとともにPOSTする。
     * 送信先が未設定のとき、またはまだ答えていないときは何もしない (リスナーも呼ばない)。
     *
     * @param context コンテキスト
     * @param manager 答えを持つ未成年確認ダイアログ
     * @param appId アプリID
     * @param responseReceive 応答を受け取るリスナー (null可)
     */
    public static void sendToCYLauncherServer(Context context, MinorsDialogManager manager, String appId,
            AsyncHttpTask.OnResponseReceive responseReceive) {
        // Only the URL and the manager are checked; context must be non-null because its package
        // name is read below.
        if (TextUtils.isEmpty(CY_LAUNCHER_SERVER_URL) || manager == null) {
            return;
        }
        int answer = manager.getAnswer();
        if (answer == MinorsDialogManager.ANSWER_NONE) {
            return;
        }

        Map<String, String> params = new HashMap<String, String>();
        params.put(PARAM_APP_ID, appId);
        params.put(PARAM_PACKAGE_NAME, context.getPackageName());
        params.put(PARAM_VERSION, String.valueOf(manager.getVersion()));
        // Mapping: ADULT gives minor=0, guardian_agreement=1; MINOR_AGREED gives 1 and 1;
        // MINOR_DECLINED gives 1 and 0. Any other non-NONE value falls into minor=1, agreement=1.
        params.put(PARAM_MINOR, answer == MinorsDialogManager.ANSWER_ADULT ? "0" : "1");
        params.put(PARAM_GUARDIAN_AGREEMENT, answer == MinorsDialogManager.ANSWER_MINOR_DECLINED ? "0" : "1");

        // Returns at once. The listener, if given, runs later on the UI thread with the status and
        // body, or with -1 and null when the request fails.
        new AsyncHttpTask(CY_LAUNCHER_SERVER_URL, params, responseReceive).execute();
    }
}
