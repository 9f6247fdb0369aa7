/*
 * Starts the store purchase flow for one product on the activity's UI thread and passes the
 * outcome, or a result built from a thrown exception, to PurchaseManager.endMakePurchase.
 */
package Managers.Purchase;

import android.util.Log;

import com.PelneFen.RoomPlanner.RoomPlannerActivity;
import com.PelneFen.RoomPlanner.billing.IabHelper;
import com.PelneFen.RoomPlanner.billing.IabPurchaseResult;
import com.PelneFen.RoomPlanner.billing.Purchase;

public class LaunchPurchaseStoreAction extends StoreAction implements IabHelper.OnIabPurchaseFinishedListener {

	String productId;
	/**
	 * Taken from the manager's counter; endMakePurchase reads it back from the result to find
	 * which product the flow was for.
	 */
	int requestCode;
	
	LaunchPurchaseStoreAction(PurchaseManager caller, RoomPlannerActivity activity,
			String productId, int requestCode){
		super(caller, activity);
		this.productId = productId;
		this.requestCode = requestCode;
	}
	
	void performAction(){
		LaunchPurchaseFlowRunner runner = new LaunchPurchaseFlowRunner();
		getActivity().runOnUiThread(runner);
	}
	
	public void onIabPurchaseFinished(IabPurchaseResult result, Purchase purchase){
		getPurchaseManager().endMakePurchase(result, purchase);
	}
	
	private class LaunchPurchaseFlowRunner implements Runnable{
		
		public void run(){
			try {
				getHelper().launchPurchaseFlow(getActivity(), productId, requestCode, LaunchPurchaseStoreAction.this);
			}
			catch (Exception e){
				Log.d("PurchaseManager", "Encountered exception while attempting to launch purchase: " + e.getMessage());
				// -1 is never a key in the manager's request-code map, because its codes start
				// above 1000, so no product id is found for this result.
				onIabPurchaseFinished(new IabPurchaseResult(-1, 6,
						e.getMessage()), null);
			}
		}
	}
}
