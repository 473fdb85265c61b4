/*
 * Stand-in for Google Analytics for Android v2's Transaction (no served jar): an e-commerce
 * transaction and its items, built as the older social library builds them. Only the members it
 * calls; toString gives what Tracker logs.
 */
package com.google.analytics.tracking.android;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the builder's order values and each added item only so that toString can print them in one
 * line, such as "A1 5000000 (shop, tax 0, shipping 0) [S1 Cap 2500000 x2 (hats)]". Nothing is
 * checked, and a value that was never set prints as null or 0.
 */
public class Transaction {
    private final Builder mBuilder;
    private final List<Item> mItems = new ArrayList<Item>();

    private Transaction(Builder builder) {
        mBuilder = builder;
    }

    public void addItem(Item item) {
        mItems.add(item);
    }

    @Override
    public String toString() {
        return mBuilder.mOrderId + " " + mBuilder.mTotalCostInMicros + " (" + mBuilder.mAffiliation
                + ", tax " + mBuilder.mTotalTaxInMicros + ", shipping " + mBuilder.mShippingCostInMicros + ") " + mItems;
    }

    public static class Builder {
        private final String mOrderId;
        private final long mTotalCostInMicros;
        private String mAffiliation;
        private long mTotalTaxInMicros;
        private long mShippingCostInMicros;

        public Builder(String orderId, long totalCostInMicros) {
            mOrderId = orderId;
            mTotalCostInMicros = totalCostInMicros;
        }

        public Builder setAffiliation(String affiliation) {
            mAffiliation = affiliation;
            return this;
        }

        public Builder setTotalTaxInMicros(long totalTaxInMicros) {
            mTotalTaxInMicros = totalTaxInMicros;
            return this;
        }

        public Builder setShippingCostInMicros(long shippingCostInMicros) {
            mShippingCostInMicros = shippingCostInMicros;
            return this;
        }

        public Transaction build() {
            return new Transaction(this);
        }
    }

    public static class Item {
        private final Builder mBuilder;

        private Item(Builder builder) {
            mBuilder = builder;
        }

        @Override
        public String toString() {
            return mBuilder.mSku + " " + mBuilder.mName + " " + mBuilder.mPriceInMicros + " x" + mBuilder.mQuantity
                    + " (" + mBuilder.mCategory + ")";
        }

        public static class Builder {
            private final String mSku;
            private final String mName;
            private final long mPriceInMicros;
            private final long mQuantity;
            private String mCategory;

            public Builder(String sku, String name, long priceInMicros, long quantity) {
                mSku = sku;
                mName = name;
                mPriceInMicros = priceInMicros;
                mQuantity = quantity;
            }

            public Builder setProductCategory(String category) {
                mCategory = category;
                return this;
            }

            public Item build() {
                return new Item(this);
            }
        }
    }
}
