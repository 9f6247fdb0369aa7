package com.PelneFen.RoomPlanner.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product as the store describes it, read from the JSON that the store gives.
 */
public class SkuDetails {
	String mSku;
	String mTitle;
	String mPrice;
	String mDescription;

	public SkuDetails(String jsonSkuDetails) throws JSONException {
		JSONObject o = new JSONObject(jsonSkuDetails);
		mSku = o.getString("productId");
		mTitle = o.optString("title");
		mPrice = o.optString("price");
		mDescription = o.optString("description");
	}

	public String getSku() { return mSku; }
	public String getTitle() { return mTitle; }
	public String getPrice() { return mPrice; }
	public String getDescription() { return mDescription; }
}
