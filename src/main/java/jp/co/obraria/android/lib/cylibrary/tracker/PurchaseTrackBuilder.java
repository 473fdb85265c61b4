/*
 * Holds one completed purchase as string fields plus a test flag and turns it into the map that
 * the Weltenia purchase call takes. build() adds each non-empty string to the library's product
 * builder, sets the test flag on every call, and returns the resulting map.
 * CyTracker.sendPurchaseTrack builds and sends it.
 */
package jp.co.obraria.android.lib.cylibrary.tracker;

import com.weltenia.track.WelteniaTrackerBuilders;

import java.util.Map;

/**
 * 購入計測用パラメータ構築クラス.
 */
public class PurchaseTrackBuilder extends TrackBuilderBase {
    /**
     * String fields left null or empty are left out of the map. Numeric values such as price and
     * priceAmountMicros are passed on as text unchanged.
     */
    public String orderId = null;
    public String productId = null;
    public String productType = null;
    public String price = null;
    public String priceAmountMicros = null;
    public String priceCurrencyCode = null;
    public String purchaseTime = null;
    public String purchaseState = null;
    public String tax = null;
    public boolean testFlag = false;

    @Override
    Map<String, Object> build() {
        WelteniaTrackerBuilders.ProductBuilder builder = new WelteniaTrackerBuilders.ProductBuilder();

        if (!isEmpty(this.orderId)) {
            builder.addOrderId(this.orderId);
        }
        if (!isEmpty(this.productId)) {
            builder.addProductId(this.productId);
        }
        if (!isEmpty(this.productType)) {
            builder.addProductType(this.productType);
        }
        if (!isEmpty(this.price)) {
            builder.addPrice(this.price);
        }
        if (!isEmpty(this.priceAmountMicros)) {
            builder.addPriceAmountMicros(this.priceAmountMicros);
        }
        if (!isEmpty(this.priceCurrencyCode)) {
            builder.addPriceCurrencyCode(this.priceCurrencyCode);
        }
        if (!isEmpty(this.purchaseTime)) {
            builder.addPurchaseTime(this.purchaseTime);
        }
        if (!isEmpty(this.purchaseState)) {
            builder.addPurchaseState(this.purchaseState);
        }
        if (!isEmpty(this.tax)) {
            builder.addTax(this.tax);
        }
        // Set unconditionally, so the default false is sent even when every string field is empty.
        builder.setTestFlag(this.testFlag);

        return builder.build();
    }
}
