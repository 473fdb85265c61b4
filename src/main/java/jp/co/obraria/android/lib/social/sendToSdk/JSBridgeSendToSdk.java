/*
 * Exposes one JavaScript-callable method that tells the hosting MainActivity the tutorial is
 * cleared, running the call on the UI thread.
 */
package jp.co.obraria.android.lib.social.sendToSdk;

import android.content.Context;
import android.webkit.JavascriptInterface;

import jp.co.obraria.android.lib.social.MainActivity;

/**
 * ネイティブ⇔JavaScript 間のブリッジ機構 (SDK 関連)
 */
public class JSBridgeSendToSdk {

    /**
     * アクティビティ。
     */
    private MainActivity mActivity;

    /**
     * 作成。
     * @param context コンテキスト
     */
    public JSBridgeSendToSdk(Context context) {
        // The context must be a MainActivity, or this cast throws ClassCastException at
        // construction.
        mActivity = (MainActivity) context;
    }

    /**
     * チュートリアルクリアした事をアクティビティへ通知する。
     */
    @JavascriptInterface
    public void notifyTutorialClear() {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mActivity.notifyTutorialClear();
            }
        });
    }
}
