/*
 * Keeps product details and owned purchases in two maps keyed by SKU, so adding a second entry for
 * the same SKU replaces the first. The getAll methods return new lists copied from the map values,
 * in no set order.
 */
package com.PelneFen.RoomPlanner.billing;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Product details and owned purchases, each kept by SKU.
 */
public class Inventory {
	Map<String, SkuDetails> mSkuMap = new HashMap<String, SkuDetails>();
	Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

	public Purchase getPurchase(String sku) { return mPurchaseMap.get(sku); }
	public List<Purchase> getAllPurchases() { return new ArrayList<Purchase>(mPurchaseMap.values()); }
	public List<SkuDetails> getAllSkuDetails() { return new ArrayList<SkuDetails>(mSkuMap.values()); }
	public void addPurchase(Purchase p) { mPurchaseMap.put(p.getSku(), p); }
	public void addSkuDetails(SkuDetails d) { mSkuMap.put(d.getSku(), d); }
	public void removePurchase(Purchase p) { mPurchaseMap.remove(p.getSku()); }
}
