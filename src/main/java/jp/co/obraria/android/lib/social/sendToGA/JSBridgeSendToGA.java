package jp.co.obraria.android.lib.social.sendToGA;

import android.webkit.JavascriptInterface;

import jp.co.obraria.android.lib.cylibrary.tracker.TrackerWrapper;
import jp.co.obraria.android.lib.social.Consts;

/**
 * ネイティブ⇔JavaScript 間のブリッジ機構 (GA 計測関連)
 */
public class JSBridgeSendToGA {

    /**
     * 外部リンクを TrackerWrapper に送る
     * 
     * @param url URL
     */
    @JavascriptInterface
    public void sendLinkInfo(String url) {
        // Each link counts as one event with value 1.
        TrackerWrapper.sendEvent("Web内リンク", Consts.GA_BUTTON_ACTION, url, 1L);
    }
}
