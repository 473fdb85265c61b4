/*
 * Stand-in for the store's in-app billing service (the store app's billing service and its
 * purchase screen), which cannot be had here. Written for what
 * jp.co.obraria.app.android.lib.iab.v3.util.IabHelper calls.
 *
 * It answers as the store does for a user who does not pay: the purchase screen ends cancelled,
 * the user owns nothing and the catalogue holds no product details. Only test code can switch it
 * to paid (setPaid is package-private); it then records bought items as owned, signed with the
 * signature the test gives, until they are consumed.
 */
package com.android.vending.billing;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public final class BillingService {

    /** Response codes of the service. */
    public static final int RESULT_OK = 0;
    public static final int RESULT_USER_CANCELED = 1;
    public static final int RESULT_BILLING_UNAVAILABLE = 3;
    public static final int RESULT_ERROR = 6;
    public static final int RESULT_ITEM_NOT_OWNED = 8;

    public static final String ITEM_TYPE_INAPP = "inapp";
    public static final String ITEM_TYPE_SUBS = "subs";

    /** Keys of the answers (result Intents and Bundles). */
    public static final String RESPONSE_CODE = "RESPONSE_CODE";
    public static final String INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    public static final String INAPP_DATA_SIGNATURE = "INAPP_DATA_SIGNATURE";
    public static final String INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    public static final String INAPP_DATA_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
    public static final String DETAILS_LIST = "DETAILS_LIST";

    static final String EXTRA_PACKAGE = "package";
    static final String EXTRA_SKU = "sku";
    static final String EXTRA_ITEM_TYPE = "item_type";
    static final String EXTRA_PAYLOAD = "developer_payload";

    /** Signature given to purchases while paid; null while unpaid. */
    private static String sPaidSignature;

    /** Owned purchases by token: item type, purchase JSON, signature. */
    private static final Map<String, String[]> sOwned = new LinkedHashMap<String, String[]>();

    private BillingService() {
    }

    /** Tests only: paid with the given signature, or back to unpaid (null); owned items are dropped. */
    static synchronized void setPaid(String signature) {
        sPaidSignature = signature;
        sOwned.clear();
    }

    public static int isBillingSupported(String packageName, String itemType) {
        if (ITEM_TYPE_INAPP.equals(itemType) || ITEM_TYPE_SUBS.equals(itemType)) {
            return RESULT_OK;
        }
        return RESULT_BILLING_UNAVAILABLE;
    }

    /** The Intent of the purchase screen, to be started for a result. */
    public static Intent getBuyIntent(Context context, String sku, String itemType, String developerPayload) {
        Intent intent = new Intent(context, PurchaseActivity.class);
        intent.putExtra(EXTRA_PACKAGE, context.getPackageName());
        intent.putExtra(EXTRA_SKU, sku);
        intent.putExtra(EXTRA_ITEM_TYPE, itemType);
        intent.putExtra(EXTRA_PAYLOAD, developerPayload);
        return intent;
    }

    /** The purchase screen's answer to a buy Intent: RESPONSE_CODE and, when bought, data and signature. */
    static synchronized Intent answer(Intent buy) {
        Intent data = new Intent();
        if (sPaidSignature == null) {
            data.putExtra(RESPONSE_CODE, RESULT_USER_CANCELED);
            return data;
        }
        String token = UUID.randomUUID().toString();
        JSONObject json = new JSONObject();
        try {
            json.put("orderId", "order." + token);
            json.put("packageName", buy.getStringExtra(EXTRA_PACKAGE));
            json.put("productId", buy.getStringExtra(EXTRA_SKU));
            json.put("purchaseTime", System.currentTimeMillis());
            json.put("purchaseState", 0);
            json.put("developerPayload", buy.getStringExtra(EXTRA_PAYLOAD));
            json.put("purchaseToken", token);
        } catch (JSONException e) {
            data.putExtra(RESPONSE_CODE, RESULT_ERROR);
            return data;
        }
        sOwned.put(token, new String[] {buy.getStringExtra(EXTRA_ITEM_TYPE), json.toString(), sPaidSignature});
        data.putExtra(RESPONSE_CODE, RESULT_OK);
        data.putExtra(INAPP_PURCHASE_DATA, json.toString());
        data.putExtra(INAPP_DATA_SIGNATURE, sPaidSignature);
        return data;
    }

    /** Owned purchases of one item type. */
    public static synchronized Bundle getPurchases(String packageName, String itemType) {
        ArrayList<String> data = new ArrayList<String>();
        ArrayList<String> signatures = new ArrayList<String>();
        for (String[] owned : sOwned.values()) {
            if (owned[0].equals(itemType)) {
                data.add(owned[1]);
                signatures.add(owned[2]);
            }
        }
        Bundle bundle = new Bundle();
        bundle.putInt(RESPONSE_CODE, RESULT_OK);
        bundle.putStringArrayList(INAPP_PURCHASE_DATA_LIST, data);
        bundle.putStringArrayList(INAPP_DATA_SIGNATURE_LIST, signatures);
        return bundle;
    }

    public static synchronized int consumePurchase(String packageName, String purchaseToken) {
        return sOwned.remove(purchaseToken) != null ? RESULT_OK : RESULT_ITEM_NOT_OWNED;
    }

    /** Product details (JSON with productId, price, price_currency_code); the stand-in's catalogue is empty. */
    public static Bundle getSkuDetails(String packageName, String itemType, ArrayList<String> skus) {
        Bundle bundle = new Bundle();
        bundle.putInt(RESPONSE_CODE, RESULT_OK);
        bundle.putStringArrayList(DETAILS_LIST, new ArrayList<String>());
        return bundle;
    }
}
