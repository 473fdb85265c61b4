/*
 * Stand-in for Google Analytics for Android v2's Transaction (no served jar): an e-commerce
 * transaction and its items, built as the older social library builds them. Only the members it
 * calls; toString gives what Tracker logs.
 */
package com.google.analytics.tracking.android;

import java.util.ArrayList;
import java.util.List;

public class Transaction {
    private final String mOrderId;
    private final long mTotalCostInMicros;
    private String mAffiliation;
    private long mTotalTaxInMicros;
    private long mShippingCostInMicros;
    private final List<Item> mItems = new ArrayList<Item>();

    private Transaction(Builder builder) {
        mOrderId = builder.mOrderId;
        mTotalCostInMicros = builder.mTotalCostInMicros;
        mAffiliation = builder.mAffiliation;
        mTotalTaxInMicros = builder.mTotalTaxInMicros;
        mShippingCostInMicros = builder.mShippingCostInMicros;
    }

    public void addItem(Item item) {
        mItems.add(item);
    }

    @Override
    public String toString() {
        return mOrderId + " " + mTotalCostInMicros + " (" + mAffiliation + ", tax " + mTotalTaxInMicros
                + ", shipping " + mShippingCostInMicros + ") " + mItems;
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
        private final String mSku;
        private final String mName;
        private final long mPriceInMicros;
        private final long mQuantity;
        private final String mCategory;

        private Item(Builder builder) {
            mSku = builder.mSku;
            mName = builder.mName;
            mPriceInMicros = builder.mPriceInMicros;
            mQuantity = builder.mQuantity;
            mCategory = builder.mCategory;
        }

        @Override
        public String toString() {
            return mSku + " " + mName + " " + mPriceInMicros + " x" + mQuantity + " (" + mCategory + ")";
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
