package jp.co.obraria.app.android.lib.iab.v3.util;

import java.util.HashMap;
import java.util.Map;

/**
 * The purchases the user owns, by SKU, as found by IabHelper's inventory query. Only purchases
 * whose signature passed the check are added.
 */
public class Inventory {
	Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

	Inventory() {
	}

	public boolean hasPurchase(String sku) {
		return mPurchaseMap.containsKey(sku);
	}

	/** Returns null when the SKU is not owned. */
	public Purchase getPurchase(String sku) {
		return mPurchaseMap.get(sku);
	}

	void addPurchase(Purchase p) {
		mPurchaseMap.put(p.getSku(), p);
	}
}
