package Managers.Purchase;

import android.util.Log;

import com.PelneFen.RoomPlanner.RoomPlannerActivity;
import com.PelneFen.RoomPlanner.billing.IabHelper;
import com.PelneFen.RoomPlanner.billing.IabResult;
import com.PelneFen.RoomPlanner.billing.Inventory;

import java.util.List;

/**
 * An action for querying to the store for product info.
 */
public class QueryProductsStoreAction extends StoreAction  implements IabHelper.QueryInventoryFinishedListener {

    private List<String> productIdList;
    private PurchaseManager.SkuDetailsHandler skuDetailsHandler;
    private PurchaseManager.RestorePurchasesHandler purchaseHandler;

    QueryProductsStoreAction(PurchaseManager purchaseManager, RoomPlannerActivity activity, List<String> productIdList, PurchaseManager.SkuDetailsHandler skuDetailsHandler, PurchaseManager.RestorePurchasesHandler purchaseHandler) {
        super(purchaseManager, activity);
        this.productIdList = productIdList;
        this.skuDetailsHandler = skuDetailsHandler;
        this.purchaseHandler = purchaseHandler;
    }

    /**
     * Runner class that handles calling query catalog to ensure that it is on the UI thread.
     */
    private class QueryInventoryRunner implements Runnable {
        @Override
        public void run() {
            try {
                // Passing true asks for product details as well as owned items, and this action is
                // the listener, so the result comes back to onQueryInventoryFinished.
                getHelper().queryInventoryAsync(true, productIdList, QueryProductsStoreAction.this);
            } catch (Exception e) {
                Log.d("PurchaseManager", "Encountered exception while attempting to query inventory, exception: " + e.getMessage());
                // Any failure here, including a null helper, is reported as a result with code 6
                // and a null inventory, so the purchase manager still finishes the query.
                onQueryInventoryFinished(new IabResult(6, e.getMessage()), null);
            }
        }
    }

    /**
     * Actually performs the action.
     */
    @Override
    public void performAction() {
        QueryInventoryRunner runner = new QueryInventoryRunner();
        // The query is always started on the UI thread, whatever thread performAction is called
        // from.
        getActivity().runOnUiThread(runner);
    }

    /**
     * Listener method for when the catalog has been retrieved
     * @param result IAB Helper Result object.
     * @param inv The inventory of items available.
     */
    @Override
    public void onQueryInventoryFinished(IabResult result, Inventory inv) {
        // Both the success and failure paths end here; inv may be null.
        getPurchaseManager().endQueryStoreForProductInfo(result, inv, skuDetailsHandler, purchaseHandler);
    }
}
