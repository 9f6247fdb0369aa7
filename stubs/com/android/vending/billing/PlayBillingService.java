// Stand-in for Google Play's in-app billing service: a store where nothing is paid. It knows the
// products in catalogue.json beside this file and owns nothing; its buy screen ends unpaid
// (RESPONSE_CODE 1). Only a test's own call to givePurchase makes it own an item, and as it holds
// no signing key for this app, that purchase carries no valid signature.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Scanner;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlayBillingService extends IInAppBillingService.Stub {
    private static final String kResponseCode = "RESPONSE_CODE";

    private final Context context;
    private final Map<String, String> catalogue = new LinkedHashMap<>();
    private final Map<String, String> ownedByToken = new LinkedHashMap<>();

    public PlayBillingService(Context context) throws JSONException {
        this.context = context;
        InputStream in = PlayBillingService.class.getResourceAsStream("catalogue.json");
        JSONArray products = new JSONArray(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
        for (int i = 0; i < products.length(); i++)
            catalogue.put(products.getJSONObject(i).getString("productId"), products.getJSONObject(i).toString());
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return (apiVersion >= 3 && "inapp".equals(type)) ? 0 : 3;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<>();
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST"))
            if (catalogue.containsKey(sku))
                details.add(catalogue.get(sku));
        Bundle response = response(0);
        response.putStringArrayList("DETAILS_LIST", details);
        return response;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        if (!catalogue.containsKey(sku))
            return response(4); // item unavailable
        Intent buyScreenResult = new Intent("com.android.vending.billing.PURCHASE")
                .putExtra("ITEM_ID", sku)
                .putExtra(kResponseCode, 1); // nothing is paid: the buy screen ends cancelled
        Bundle response = response(0);
        response.putParcelable("BUY_INTENT",
                PendingIntent.getActivity(context, 0, buyScreenResult, PendingIntent.FLAG_IMMUTABLE));
        return response;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> data = new ArrayList<>(ownedByToken.values());
        ArrayList<String> signatures = new ArrayList<>();
        for (String ignored : data)
            signatures.add("");
        Bundle response = response(0);
        response.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        response.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return response;
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return (ownedByToken.remove(purchaseToken) != null) ? 0 : 8; // 8: item not owned
    }

    /** For tests only: the store now owns the SKU for this app. Returns the purchase JSON. */
    public String givePurchase(String sku) throws JSONException {
        String token = UUID.randomUUID().toString();
        String json = new JSONObject()
                .put("orderId", "GPA." + token)
                .put("packageName", context.getPackageName())
                .put("productId", sku)
                .put("purchaseTime", System.currentTimeMillis())
                .put("purchaseState", 0)
                .put("purchaseToken", token)
                .toString();
        ownedByToken.put(token, json);
        return json;
    }

    private static Bundle response(int code) {
        Bundle bundle = new Bundle();
        bundle.putInt(kResponseCode, code);
        return bundle;
    }
}
