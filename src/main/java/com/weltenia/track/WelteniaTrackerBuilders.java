/*
 * Two builders that assemble tracking payload maps. ProductBuilder gathers purchase fields as
 * strings under the purchase parameter names, starting with the test flag set to false. Its build
 * wraps them in a one-entry map keyed purchase. CustomTrackBuilder stores each value under its key
 * as a one-element list holding the value and the local time it was set. It checks keys against
 * WelteniaTracker's custom key fields and limits lengths to 255 characters.
 */
package com.weltenia.track;

import com.weltenia.track.log.WelteniaDLog;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Builder群を定義するクラス
 */
public class WelteniaTrackerBuilders {

    public static class ProductBuilder {
        // アプリ内課金情報保持用マップ
        private Map<String, Object> map = new HashMap<>();

        // テスト判定用。デフォルトはfalse。
        private boolean isTest = false;

        private final String notAvailable = "N/A";
        private String mDeveloperPayload = null;

        // 業務用アプリ内課金データ処理用ビルダーの生成
        public ProductBuilder() {
            map.put(Consts.REQUEST_PARAM_PURCHASE_TEST, Boolean.toString(isTest));
        }

        // 注文ID
        public ProductBuilder addOrderId(final String orderId) {
            map.put(Consts.REQUEST_PARAM_ORDERID, orderId);
            return this;
        }

        // 商品ID
        public ProductBuilder addProductId(final String productId) {
            map.put(Consts.REQUEST_PARAM_PRODUCTID, productId);
            return this;
        }

        // 商品タイプ
        public ProductBuilder addProductType(final String productType) {
            map.put(Consts.REQUEST_PARAM_PRODUCT_TYPE, productType);
            return this;
        }

        // 価格
        public ProductBuilder addPrice(final String price) {
            map.put(Consts.REQUEST_PARAM_PRICE, price);
            return this;
        }

        // 価格（micros指定）
        public ProductBuilder addPriceAmountMicros(final String priceAmountMicros) {
            map.put(Consts.REQUEST_PARAM_PRICE_AMOUNT_MICROS, priceAmountMicros);
            return this;
        }

        // 通貨コード
        public ProductBuilder addPriceCurrencyCode(final String priceCurrencyCode) {
            map.put(Consts.REQUEST_PARAM_PRICE_CURRENCY_CODE, priceCurrencyCode);
            return this;
        }

        // 購入時刻
        public ProductBuilder addPurchaseTime(final String purchaseTime) {
            map.put(Consts.REQUEST_PARAM_PURCHASE_TIME, purchaseTime);
            return this;
        }

        // 購入状態
        public ProductBuilder addPurchaseState(final String purchaseState) {
            map.put(Consts.REQUEST_PARAM_PURCHASE_STATE, purchaseState);
            return this;
        }

        // 税
        public ProductBuilder addTax(final String tax) {
            map.put(Consts.REQUEST_PARAM_PURCHASE_TAX, tax);
            return this;
        }

        // テスト判定
        // デフォルトはfalseのため、明示的にテストの場合のみ呼び出せば良い
        public ProductBuilder setTestFlag(boolean flag) {
            // Overwrites the existing test entry, so the map's size does not change.
            isTest = flag;
            map.put(Consts.REQUEST_PARAM_PURCHASE_TEST, Boolean.toString(isTest));
            return this;
        }

        public void setDeveloperPayload(String developerPayload) {
            mDeveloperPayload = developerPayload;
        }

        // 処理終了
        public Map<String, Object> build() {
            // 最低限の情報が入っていない場合は例外を返す
            if (map.size() < 2) {
                // Size 1 means only the seeded test entry is present: new ProductBuilder().build()
                // throws, while adding an order ID makes size 2 and passes. Repeating the same add
                // call does not raise the count, because put replaces the entry.
                throw new IllegalStateException("product track item is no enough.");
            }

            // pidは設定しない
            Map<String, Object> trackItem = new HashMap<>();
            // The builder's own map is nested, not a copy, so later add calls on this builder also
            // change the returned map.
            trackItem.put(Consts.REQUEST_PARAM_PURCHASE, map);

            return trackItem;
        }
    }

    public static class CustomTrackBuilder {
        private static final String TAG = "CustomTracker";

        private Map<String, Object> map = new HashMap<>();

        public CustomTrackBuilder() {
        }

        public CustomTrackBuilder setCustom1Value(String value) {
            return this.setCustomValue(Consts.WelteniaTrackingCustom1, value);
        }

        public CustomTrackBuilder setCustom2Value(String value) {
            return this.setCustomValue(Consts.WelteniaTrackingCustom2, value);
        }

        public CustomTrackBuilder setCustom3Value(String value) {
            return this.setCustomValue(Consts.WelteniaTrackingCustom3, value);
        }

        public CustomTrackBuilder setCustom4Value(String value) {
            return this.setCustomValue(Consts.WelteniaTrackingCustom4, value);
        }

        public CustomTrackBuilder setCustom5Value(String value) {
            return this.setCustomValue(Consts.WelteniaTrackingCustom5, value);
        }

        public CustomTrackBuilder setCustom6Value(String value) {
            return this.setCustomValue(Consts.WelteniaTrackingCustom6, value);
        }

        public CustomTrackBuilder setCustom7Value(String value) {
            return this.setCustomValue(Consts.WelteniaTrackingCustom7, value);
        }

        public CustomTrackBuilder setCustom8Value(String value) {
            return this.setCustomValue(Consts.WelteniaTrackingCustom8, value);
        }

        public CustomTrackBuilder setCustom9Value(String value) {
            return this.setCustomValue(Consts.WelteniaTrackingCustom9, value);
        }

        public CustomTrackBuilder setCustom10Value(String value) {
            return this.setCustomValue(Consts.WelteniaTrackingCustom10, value);
        }

        /**
         * Validates the key, then the value length, and stores the value wrapped by shapingData,
         * replacing anything stored earlier under the same key. A null value throws
         * NullPointerException at the length check.
         */
        public CustomTrackBuilder setCustomValue(String key, String value) {
            if (this.map == null) {
                this.map = new HashMap<>();
            }

            try {
                // The key passed now is checked before it is stored.
                boolean flag = false;
                // Compares key with all ten fields; the loop does not stop at a match, and a key
                // matching none throws IllegalStateException.
                for (int i = 1; i < 11; i++) {
                    String name = "WelteniaTrackingCustom" + i;
                    // Reads the static fields WelteniaTrackingCustom1 to 10 on WelteniaTracker; for
                    // a static field the argument to get is ignored. If a field is missing,
                    // NoSuchFieldException is logged and the check ends.
                    Field f = WelteniaTracker.class.getDeclaredField(name);

                    // A null key makes equals return false for every non-null field value, so it
                    // ends in the exception below.
                    if (f.get(WelteniaTracker.class).equals(key)) {
                        flag = true;
                    }
                }
                if(!flag){
                    throw new IllegalStateException("Please use WelteniaTrackingCustom1~WelteniaTrackingCustom10 key(s).");
                }
            } catch (NoSuchFieldException nse) {
                // After a reflection failure is logged, the key counts as accepted, since the
                // value is still stored below.
                WelteniaDLog.e(TAG, nse.toString());
            } catch (IllegalAccessException iae) {
                WelteniaDLog.e(TAG, iae.toString());
            }

            // The limit is on String.length(): a 255-character value passes and 256 throws.
            if (value.length() >= 256) {
                throw new IllegalStateException("Please input 255 characters or less.");
            }

            this.map.put(key, this.shapingData(value));
            return this;
        }

        /**
         * Accepts any key without the custom-key check and applies only the 255-character limit,
         * to both key and value.
         */
        @Deprecated
        public CustomTrackBuilder setValue(String key, String value) {
            if (this.map == null) {
                this.map = new HashMap<>();
            }

            if (key.length() >= 256) {
                throw new IllegalStateException("Please input 255 characters or less.");
            } else if (value.length() >= 256) {
                throw new IllegalStateException("Please input 255 characters or less.");
            } else {
                this.map.put(key, this.shapingData(value));
                return this;
            }
        }

        /**
         * Returns the live map, which is empty if no value was set; later setter calls keep
         * changing it.
         */
        public Map<String, Object> build() {
            return this.map;
        }

        /**
         * Wraps the entry in a list of one, so value x becomes [{value=x, time=<formatted now>}].
         */
        private List<Map<String, Object>> shapingData(String data) {
            List<Map<String, Object>> values = new ArrayList<>();
            values.add(this.setData(data));
            return values;
        }

        private Map<String, Object> setData(String data) {
            Map<String, Object> value = new HashMap<>();
            value.put(Consts.REQUEST_PARAM_KEY_VALUE, data);
            Date date = Calendar.getInstance().getTime();
            // Formats the time in the device's default time zone, with a 24-hour clock and second
            // precision; a new formatter is created on each call.
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String dateString = formatter.format(date);
            value.put(Consts.REQUEST_PARAM_KEY_TIME, dateString);
            return value;
        }
    }

}
