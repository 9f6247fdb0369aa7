/*
 * Consumes a list of purchases through the billing helper on the activity's UI thread and hands
 * the purchases and their results back to PurchaseManager. The manager then dequeues this action
 * and passes the outcome to the restore handler or straight to Unity.
 */
package Managers.Purchase;

import android.util.Log;

import com.PelneFen.RoomPlanner.RoomPlannerActivity;
import com.PelneFen.RoomPlanner.billing.IabHelper;
import com.PelneFen.RoomPlanner.billing.IabResult;
import com.PelneFen.RoomPlanner.billing.Purchase;

import java.util.ArrayList;
import java.util.List;

public class ConsumePurchasesStoreAction extends StoreAction implements IabHelper.OnConsumeMultiFinishedListener {
		
		private List<Purchase> purchases;
		/**
		 * May be null, which endConsumePurchases takes to mean a standalone consume rather than
		 * one step of a restore.
		 */
		private PurchaseManager.RestorePurchasesHandler purchaseHandler;
		
		ConsumePurchasesStoreAction(PurchaseManager caller, RoomPlannerActivity activity, List<Purchase> purchases,
				PurchaseManager.RestorePurchasesHandler purchaseHandler){
			super(caller, activity);
			this.purchases = purchases;
			this.purchaseHandler = purchaseHandler;
		}
		
		public void performAction(){
			ConsumeAsyncRunner runner = new ConsumeAsyncRunner();
			getActivity().runOnUiThread(runner);
		}
		
		public void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results){
			getPurchaseManager().endConsumePurchases(purchases, results, purchaseHandler);
		}
		
		private class ConsumeAsyncRunner implements Runnable{
			
			public void run(){
				try {
					getHelper().consumeAsync(purchases, ConsumePurchasesStoreAction.this);
				}
				catch (Exception e){
					Log.d("PurchaseManager", "Encountered exception while attempting to consume purchases, exception: " + e.getMessage());
					// Reports empty lists so the manager still dequeues this action and, during a
					// restore, still counts the bucket as handled.
					onConsumeMultiFinished(new ArrayList<Purchase>(), new ArrayList<IabResult>());
				}
			}
		}
	}
