/*
 * Exposes one JavaScript-callable method that asks the hosting MainActivity to handle its
 * AppDriver request. The bridge call is moved onto the UI thread with runOnUiThread before the
 * activity is touched.
 */
package jp.co.obraria.android.lib.social.sendToAppDriver;

import android.content.Context;
import android.webkit.JavascriptInterface;

import jp.co.obraria.android.lib.social.MainActivity;

/**
 * ネイティブ⇔JavaScript 間のブリッジ機構 (AppDriver 関連)
 */
public class JSBridgeSendToAppDriver {
    
    /**
     * アクティビティ。
     */
    private MainActivity mActivity;

    /**
     * 作成。
     * 
     * @param context 対象のアクティビティ。
     */
    public JSBridgeSendToAppDriver(Context context) {
        // The context must be a MainActivity; any other Context makes this cast throw
        // ClassCastException at construction.
        mActivity = (MainActivity) context;
    }

    /**
     * AppDriver 上のオファーウォールを表示
     */
    @JavascriptInterface
    public void showOfferWall() {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mActivity.notifyAppDriverHandler();
            }
        });
    }
}
