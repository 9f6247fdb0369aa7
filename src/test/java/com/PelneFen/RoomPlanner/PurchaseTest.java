/*
 * Checks the purchase flow between the activity, its purchase manager and the fake store
 * Start.playStore, reading each reply sent to the Purchase Manager object's
 * HandleResponseFromStore as JSON. Replies arrive asynchronously, so storeReply waits until the
 * n-th reply exists before parsing it, and tests number the replies in the order they arrive.
 * kProducts holds two products that the store knows, one of them consumable, and one that it does
 * not; most tests register them first and wait for that reply.
 */
package com.PelneFen.RoomPlanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import Managers.Purchase.PurchaseManager;
import com.PelneFen.RoomPlanner.billing.IabPurchaseResult;
import com.PelneFen.RoomPlanner.billing.Purchase;
import com.PelneFen.RoomPlanner.billing.SkuDetails;

import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

public class PurchaseTest extends AppTestCase {
    /**
     * not_in_store is absent from the store, so a registration reply lists only the other two
     * products.
     */
    private static final String kProducts = "[{\"productId\":\"pro_features\",\"consumable\":false},"
            + "{\"productId\":\"render_credits\",\"consumable\":true},{\"productId\":\"not_in_store\",\"consumable\":false}]";

    private static List<String> storeReplies() {
        return sent("Purchase Manager", "HandleResponseFromStore");
    }

    /** The store's reply number n (from 1), once it has come. */
    private static JSONObject storeReply(int n) throws Exception {
        await(() -> storeReplies().size() >= n);
        return new JSONObject(storeReplies().get(n - 1));
    }

    /**
     * Returns the first entry whose productId matches, or null when none does.
     */
    private static JSONObject byProductId(JSONArray array, String productId) throws Exception {
        for (int i = 0; i < array.length(); i++)
            if (array.getJSONObject(i).getString("productId").equals(productId))
                return array.getJSONObject(i);
        return null;
    }

    @Test
    public void registerPurchasesSendsProductInfoForTheProductsTheStoreKnows() throws Exception {
        start().registerPurchases(kProducts);

        JSONArray info = storeReply(1).getJSONArray("productInfo");

        // Two entries, because not_in_store is dropped; the title and price come from the store's
        // product data.
        assertEquals(2, info.length());
        JSONObject pro = byProductId(info, "pro_features");
        assertEquals("Pro Features", pro.getString("title"));
        assertEquals("$4.99", pro.getString("price"));
        assertEquals(false, pro.getBoolean("consumable"));
        assertEquals(true, byProductId(info, "render_credits").getBoolean("consumable"));
    }

    @Test
    public void unpaidPurchaseIsReportedFailedWithTheStoresMessage() throws Exception {
        RoomPlannerActivity activity = start();

        activity.makePurchase("pro_features");
        // The buy flow starts asynchronously through an intent sender, so the test waits for the
        // request before sending it.
        await(() -> shadowOf(activity).getLastIntentSenderRequest() != null);
        ShadowActivity.IntentSenderRequest buyFlow = shadowOf(activity).getLastIntentSenderRequest();
        buyFlow.send();
        Intent storeScreen = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Returning RESULT_CANCELED under the buy flow's request code makes the purchase fail, and
        // the expected error names the product and response 1.
        activity.onActivityResult(buyFlow.requestCode, Activity.RESULT_CANCELED, storeScreen);

        JSONObject transaction = storeReply(1).getJSONArray("updatedTransactions").getJSONObject(0);
        assertEquals(1001, buyFlow.requestCode);
        assertEquals("pro_features", transaction.getString("productId"));
        assertEquals("failed", transaction.getString("state"));
        assertEquals("Purchase of pro_features was not completed (response 1).", transaction.getString("error"));
    }

    @Test
    public void restoreWithNothingVerifiablyOwnedReportsNoTransactions() throws Exception {
        RoomPlannerActivity activity = start();
        Start.playStore.givePurchase("pro_features"); // owned, but not signed with the app's key
        activity.registerPurchases(kProducts);
        // Waiting for the registration reply makes the restore's replies follow it in the count.
        storeReply(1);

        activity.restorePurchases();

        // The restore brings the total to three replies, and the last one lists no transactions.
        assertEquals(0, storeReply(3).getJSONArray("updatedTransactions").length());
        assertEquals(3, storeReplies().size());
    }

    @Test
    public void withoutBillingElevenProductsFailInTwoQueriesAndRestoreJoinsTheErrorOnce() throws Exception {
        // With the billing bind action unbindable, the store cannot be reached, so product queries
        // fail.
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("com.android.vending.billing.InAppBillingService.BIND");
        RoomPlannerActivity activity = start();
        JSONArray products = new JSONArray();
        // Eleven products are split into two queries, and each failed query sends its own reply
        // with the same error text.
        for (int i = 0; i < 11; i++)
            products.put(new JSONObject().put("productId", "sku_" + i).put("consumable", false));

        activity.registerPurchases(products.toString());
        String queryError = storeReply(1).getString("productInfoError");
        assertEquals(queryError, storeReply(2).getString("productInfoError"));
        activity.restorePurchases();

        // The restore reports that error once, followed by a newline, in reply 3, and sends
        // nothing after it.
        assertEquals(queryError + "\n", storeReply(3).getString("error"));
        assertEquals(3, storeReplies().size());
    }

    @Test
    public void consumableIsConsumedBeforeItIsReportedAndNonConsumableIsRestored() throws Exception {
        RoomPlannerActivity activity = start();
        activity.registerPurchases(kProducts);
        storeReply(1);
        activity.makePurchase("pro_features");
        await(() -> shadowOf(activity).getLastIntentSenderRequest() != null);
        // The manager is read from its private field so that the test can finish purchases
        // directly, without the store screen.
        PurchaseManager purchases = ReflectionHelpers.getField(activity, "purchaseManager");
        Purchase pro = new Purchase(Start.playStore.givePurchase("pro_features"), "signature");
        Purchase credits = new Purchase(Start.playStore.givePurchase("render_credits"), "signature");

        // Request codes 1001 and 1002 are given explicitly. The consumable's reply comes only
        // after it has been consumed, and its transaction id is the order id.
        purchases.endMakePurchase(new IabPurchaseResult(1001, 0, "Success"), pro);
        JSONObject bought = storeReply(2).getJSONArray("updatedTransactions").getJSONObject(0);
        purchases.endMakePurchase(new IabPurchaseResult(1002, 0, "Success"), credits);
        JSONObject consumed = storeReply(3).getJSONArray("updatedTransactions").getJSONObject(0);
        activity.restorePurchases();
        // Only the non-consumable remains owned, so the restore's reply, number 5 here, lists just
        // that purchase as restored, with its original JSON as the receipt.
        JSONArray restored = storeReply(5).getJSONArray("updatedTransactions");

        assertEquals("purchased", bought.getString("state"));
        assertEquals("render_credits", consumed.getString("productId"));
        assertEquals("purchased", consumed.getString("state"));
        assertEquals(credits.getOrderId(), consumed.getString("transactionId"));
        assertEquals(1, restored.length());
        assertEquals("restored", restored.getJSONObject(0).getString("state"));
        assertEquals(pro.getOriginalJson(), restored.getJSONObject(0).getString("receipt"));
    }

    @Test
    public void titleWithoutTheStoreSuffixIsSentUnchanged() throws Exception {
        RoomPlannerActivity activity = start();
        activity.registerPurchases(kProducts);
        storeReply(1);
        PurchaseManager purchases = ReflectionHelpers.getField(activity, "purchaseManager");

        // A title that lacks the store's app-name suffix is passed on as it is, parentheses
        // included.
        purchases.notifyOfSkuDetails(Collections.singletonList(new SkuDetails(
                "{\"productId\":\"pro_features\",\"title\":\"Pro (Features)\",\"price\":\"$1\",\"description\":\"\"}")));

        assertEquals("Pro (Features)", storeReply(2).getJSONArray("productInfo").getJSONObject(0).getString("title"));
        assertFalse(storeReplies().get(1).contains("Room Planner"));
    }
}
