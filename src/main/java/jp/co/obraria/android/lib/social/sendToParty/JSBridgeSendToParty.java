/*
 * Exposes one JavaScript-callable method that passes a product ID, price and currency code, all as
 * strings, to the hosting MainActivity, moving the call onto the UI thread first.
 */
package jp.co.obraria.android.lib.social.sendToParty;

import android.content.Context;
import android.webkit.JavascriptInterface;

import jp.co.obraria.android.lib.social.MainActivity;

/**
 * ネイティブ⇔JavaScript 間のブリッジ機構 (パーティ関連)
 */
public class JSBridgeSendToParty {

    /**
     * アクティビティ。
     */
    private MainActivity mActivity;

    /**
     * 作成。
     * @param context コンテキスト
     */
    public JSBridgeSendToParty(Context context) {
        // The context must be a MainActivity, or this cast throws ClassCastException at
        // construction.
        mActivity = (MainActivity) context;
    }

    /**
     * 課金情報をアクティビティへ通知する。
     * 
     * @param sku          商品ID
     * @param itemPrice    価格
     * @param currencyCode 通貨コード
     */
    @JavascriptInterface
    public void notifyBillingInformation(final String sku, final String itemPrice,
            final String currencyCode) {
        // The parameters are final so the Runnable can capture them; they reach
        // notifyBillingResult unchanged.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mActivity.notifyBillingResult(sku, itemPrice, currencyCode);
            }
        });
    }
}
