/*
 * Connects Unity to the in-app billing helper. Calls from Unity such as
 * beginQueryStoreForProductInfo, beginRestorePurchases and beginMakePurchase enqueue store
 * actions. Each action calls back into a matching end method, which dequeues it and turns the
 * store's answer into JSON sent to the Unity object "Purchase Manager" through
 * HandleResponseFromStore. The productIds map, which marks each product consumable or not, and a
 * cached inventory are shared across these calls, so product info has to be requested before
 * restores or purchases. Restores run in buckets of up to ten products, and
 * RestorePurchasesHandler gathers the buckets' results.
 */
package Managers.Purchase;

import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.PelneFen.RoomPlanner.RoomPlannerActivity;
import com.PelneFen.RoomPlanner.billing.IabHelper;
import com.PelneFen.RoomPlanner.billing.IabPurchaseResult;
import com.PelneFen.RoomPlanner.billing.IabResult;
import com.PelneFen.RoomPlanner.billing.Inventory;
import com.PelneFen.RoomPlanner.billing.Purchase;
import com.PelneFen.RoomPlanner.billing.SkuDetails;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PurchaseManager {

	private static final String kProductId = "productId";
	private static final String kStore = "store";
	private static final String kConsumable = "consumable";
	private static final String kTransactionId = "transactionId";
	private static final String kReceipt = "receipt";
	private static final String kSignature = "signature";
	private static final String kState = "state";		
	private static final String kFailed = "failed";
	private static final String kError = "error";
	private static final String kPurchased = "purchased";
	private static final String kRestored = "restored";
	private static final String kGooglePlay = "GooglePlay";
	private static final String kUpdatedTransactions = "updatedTransactions";
	private static final String kProductInfo = "productInfo";
	private static final String kProductInfoError = "productInfoError";
	private static final String kTitle = "title";
	private static final String kPrice = "price";
	private static final String kDescription = "description";
	/**
	 * beginMakePurchase increments before using the counter, so the first purchase gets 1001.
	 */
	public static final int kStartingPurchaseRequestCode = 1000;

	private IabHelper helper;
	/**
	 * Maps product id to consumable flag. It is null until beginQueryStoreForProductInfo runs, and
	 * null if that text is not a JSON array; an unreadable entry stops parsing but keeps the
	 * entries before it.
	 */
	private Map<String, Boolean> productIds = null;
	private RoomPlannerActivity activity;
	/**
	 * Lets endMakePurchase recover the product of a finished flow; each entry is removed once it
	 * is reported.
	 */
	private Hashtable<Integer, String> requestCodeToProductIdMap;
	private int currentRequestCode;
	/**
	 * Gathers sku details and purchases across queries; restore lists and restored-state receipts
	 * are read from here.
	 */
	private Inventory cachedInventory;
	private StoreActionQueue storeActionQueue;
	
	public IabHelper getHelper() {
		return helper;
	}

	private void setHelper(IabHelper helper) {
		this.helper = helper;
	}
	
	/**
	 * Disposes any current helper and clears the field, so the next begin call enqueues a fresh
	 * setup.
	 */
	public void disposeOfHelper(){
		if (getHelper() != null)
			getHelper().dispose();
		setHelper(null);
	}
	
	public PurchaseManager(RoomPlannerActivity activity){
		this.activity = activity;
		requestCodeToProductIdMap = new Hashtable<Integer, String>();
		currentRequestCode = kStartingPurchaseRequestCode;
		cachedInventory = new Inventory();
		storeActionQueue = new StoreActionQueue();
	}
	
	/**
	 * Expects objects with productId and consumable fields, e.g.
	 * [{"productId":"a","consumable":true}] gives {a=true}; a duplicate id keeps its last flag.
	 */
	private static Map<String, Boolean> parseProductIds(String toParse){
		Map<String, Boolean> results = null;
		try{
			JSONArray jsonResults = new JSONArray(toParse);
			results = new Hashtable<String, Boolean>();
			for (int i=0;i<jsonResults.length();i++){
				JSONObject next = jsonResults.getJSONObject(i);
				results.put(next.getString(kProductId), next.getBoolean(kConsumable));
			}
		}
		catch (JSONException e){
			Log.e("RoomPlanner-RP-Log", "Couldn't extract product ids from json: " + e.getLocalizedMessage());
		}
		return results;
	}
	
	/**
	 * Each entry becomes failed, restored or purchased; null entries and entries with no product
	 * id are skipped, so the array may be empty.
	 */
	private void notifyOfPurchases(List<PurchaseNotificationData> datas){
		try{
			JSONObject main = new JSONObject();
			JSONArray transactions = new JSONArray();
			for (PurchaseNotificationData data : datas){
				if (data == null) {
					Log.e("RoomPlanner-RP-Log", "Bad purchase notification, skipping.");
					continue;
				}
				JSONObject transaction = new JSONObject();
				String productId = data.getProductId();
				IabResult result = data.getResult();
				Purchase purchase = data.getPurchase();				
				if (productId == null){
					Log.e("RoomPlanner-RP-Log", "No product id matches the request code.");
					continue;
				}
				transaction.put(kProductId, productId);
				transaction.put(kStore, kGooglePlay);
				if (result == null) {
					transaction.put(kState, kFailed);
					transaction.put(kError, "No result information is available.");
				}
				else if (!result.isSuccess()){
					// Response code 7 is reported as restored, and its order id, signature and
					// receipt are read from the cached inventory by product id, not from the
					// entry's purchase.
					if (result.getResponse() == 7){
						transaction.put(kState, kRestored);
						Purchase actualPurchase = cachedInventory.getPurchase(productId);
						if (actualPurchase == null){
							Log.e("RoomPlanner-RP-Log", "Expected to by able to find purchase in cached inventory.");
						}
						else {
							transaction.put(kTransactionId, actualPurchase.getOrderId());
							transaction.put(kSignature, actualPurchase.getSignature());
							transaction.put(kReceipt, actualPurchase.getOriginalJson());	
						}
					}
					else {
						transaction.put(kState, kFailed);
						transaction.put(kError, result.getMessage());
					}
				}
				else if (purchase == null) {
					transaction.put(kState, kFailed);
					transaction.put(kError, "No purchase information is available.");
				}
				else {
					transaction.put(kState, kPurchased);
					transaction.put(kTransactionId, purchase.getOrderId());
					transaction.put(kSignature, purchase.getSignature());
					transaction.put(kReceipt, purchase.getOriginalJson());
				}
				transactions.put(transaction);
			}
			main.put(kUpdatedTransactions, transactions);
			UnityPlayer.UnitySendMessage("Purchase Manager", "HandleResponseFromStore", main.toString(2));
		}
		catch (Exception e){
			try{
				JSONObject main = new JSONObject();
				main.put(kError, e.getMessage());
				UnityPlayer.UnitySendMessage("Purchase Manager", "HandleResponseFromStore", main.toString(2));
			}
			catch (Exception e2){};
		}	
	}
	
	private void notifyOfPurchase(PurchaseNotificationData data){
		if (data == null) return;
		List<PurchaseNotificationData> datas = new ArrayList<PurchaseNotificationData>();
		datas.add(data);
		notifyOfPurchases(datas);
	}
	
	private class PurchaseNotificationData {
		String productId;
		IabResult result;
		Purchase purchase;
		public PurchaseNotificationData(String productId, IabResult result, Purchase purchase){
			this.productId = productId;
			this.result = result;
			this.purchase = purchase;
		}
		public String getProductId() {
			return productId;
		}
		public IabResult getResult() {
			return result;
		}
		public Purchase getPurchase() {
			return purchase;
		}
		
	}
	
	/**
	 * Pairs purchases with results by index, e.g. three purchases with two results report only the
	 * first two. Consumable purchases are removed from the cache before they are reported.
	 */
	private void notifyOfPurchases(List<Purchase> purchases, List<IabResult> results){
		List<PurchaseNotificationData> datas = new ArrayList<PurchaseNotificationData>();
		for (int i=0;i<purchases.size();i++){
			Purchase purchase = purchases.get(i);
			if (purchase == null || i >= results.size()){
				continue;
			}
			String productId = purchase.getSku();
			if (productIds.containsKey(productId)){
				if (productIds.get(productId)){
					cachedInventory.removePurchase(purchase);
				}
			}
			PurchaseNotificationData data = new PurchaseNotificationData(purchase.getSku(), results.get(i), purchase);
			datas.add(data);
		}		
		notifyOfPurchases(datas);
	}
	
	/**
	 * False means no helper exists to take the activity result.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data){
		IabHelper helper = getHelper();
		if (helper == null){
			return false;
		}
		else{
			return helper.handleActivityResult(requestCode, resultCode, data);
		}
	}
	
	/**
	 * The greedy first group splits at the last space-and-parenthesis that begins the matched
	 * suffix, and everything from there on is dropped; titles without the suffix come back
	 * unchanged.
	 */
	private static String cleanUpTitleString(String string){
		Pattern p = Pattern.compile("(.*)(\\s\\(Room Planner.*\\))");
		Matcher m = p.matcher(string);
		
		if (m.find()) {
			return m.group(1);
		}
		else{
			Log.e("RoomPlanner-RP-Log", "Couldn't clean up title string: " + string);
			return string;
		}
	}
	
	/**
	 * Sends a productInfo message with each sku's cleaned title, price, description, id and
	 * consumable flag; skus missing from productIds are marked non-consumable.
	 */
	public void notifyOfSkuDetails(List<SkuDetails> skuDetails){

		try{
			JSONObject main = new JSONObject();		
			JSONArray transactions = new JSONArray();
			for (SkuDetails details : skuDetails){
				JSONObject transaction = new JSONObject();
				transaction.put(kTitle, cleanUpTitleString(details.getTitle()));
				transaction.put(kPrice, details.getPrice());
				transaction.put(kDescription, details.getDescription());
				transaction.put(kProductId, details.getSku());
				if (productIds.containsKey(details.getSku())){
					transaction.put(kConsumable, productIds.get(details.getSku()));
				}
				else{
					transaction.put(kConsumable, false);
				}
				transactions.put(transaction);
			}
			main.put(kProductInfo, transactions);
			UnityPlayer.UnitySendMessage("Purchase Manager", "HandleResponseFromStore", main.toString(2));
		}
		catch (JSONException e){
			Log.e("RoomPlanner-RP-Log", "Couldn't compose JSON response for sku details: " + e.getLocalizedMessage());
		}
	}
	
	public interface SkuDetailsHandler{
		public void handleSkuDetails(List<SkuDetails> details);
	}
	
	/**
	 * When no helper exists, setup is enqueued before any query.
	 */
	private void enqueueProductInfoQueries(ArrayList<String> productIds,
			SkuDetailsHandler detailsHandler, RestorePurchasesHandler purchasesHandler){				
		if (getHelper() == null){
			beginIabSetup();
		}
		
		// split the product ids into buckets of at most 10 per query
		List<ArrayList<String>> buckets = new ArrayList<ArrayList<String>>();
		int i = 0;
		ArrayList<String> currentBucket = null;
		for (String productId : productIds){	
			// i counts the ids seen so far, so a new bucket starts at 0, 10, 20 and so on; 23 ids
			// give buckets of 10, 10 and 3.
			if (i % 10 == 0){
				currentBucket = new ArrayList<String>();
				buckets.add(currentBucket);
			}
			
			currentBucket.add(productId);
			
			i++;
		}
		if (purchasesHandler != null) purchasesHandler.setNumberOfBuckets(buckets.size());
		for (ArrayList<String> bucket : buckets){
			QueryProductsStoreAction queryProducts = new QueryProductsStoreAction(this, activity, bucket, detailsHandler, purchasesHandler);
			storeActionQueue.enqueue(queryProducts);
		}
	}	
	
	public void beginIabSetup(){
		IabSetupStoreAction iabSetup = new IabSetupStoreAction(this, activity);
		storeActionQueue.enqueue(iabSetup);
	}
	
	/**
	 * The helper is adopted only on success; otherwise any earlier helper stays, and the action is
	 * dequeued either way.
	 */
	public void endIabSetup(IabResult result, IabHelper helper){
		if (result.isSuccess()){
			setHelper(helper);
		}
		storeActionQueue.dequeue();
	}
	
	/**
	 * Replaces productIds with the parsed list and queries every id with no restore handler, so
	 * the results go only to notifyOfSkuDetails.
	 */
	public void beginQueryStoreForProductInfo(String toParse){
		SkuDetailsHandler handler = new SkuDetailsHandler(){
			public void handleSkuDetails(List<SkuDetails> details){
				notifyOfSkuDetails(details);
			}
		};
		productIds = parseProductIds(toParse);
		enqueueProductInfoQueries(new ArrayList<String>(productIds.keySet()), handler, null);
	}

	/**
	 * Keeps cached purchases whose product's flag equals consumable; products missing from
	 * productIds fall into neither list.
	 */
	private List<Purchase> getCachedPurchases(Boolean consumable){
		
		List<Purchase> allPurchases = cachedInventory.getAllPurchases();
		
		List<Purchase> results = new ArrayList<Purchase>();
		for (Purchase purchase : allPurchases){
			String productId = purchase.getSku();
			if (productIds.containsKey(productId)){
				if (productIds.get(productId) == consumable){
					results.add(purchase);
				}
			}
		}
		
		return results;
	}
	
	public void endQueryStoreForProductInfo(IabResult result, Inventory inventory,
			SkuDetailsHandler detailsHandler, RestorePurchasesHandler purchasesHandler){
		// Dequeues before handling, so the action is removed even if the code below throws.
		storeActionQueue.dequeue();
		try{
			if (result.isFailure()){
				// A restore gathers errors across buckets; a plain info query reports the failure
				// at once under productInfoError.
				if (purchasesHandler != null){
					purchasesHandler.handleError(result);
				}
				else {
					JSONObject main = new JSONObject();		
					main.put((purchasesHandler != null) ? kError : kProductInfoError, result.getMessage());
					UnityPlayer.UnitySendMessage("Purchase Manager", "HandleResponseFromStore", main.toString(2));
				}
			}
			else {
				List<SkuDetails> allDetails = inventory.getAllSkuDetails();

				for (SkuDetails details : allDetails){
					cachedInventory.addSkuDetails(details);	
				}
				
				List<Purchase> allPurchases = inventory.getAllPurchases();
				for (Purchase purchase : allPurchases){
					cachedInventory.addPurchase(purchase);
				}
				
				// Details passed on are this bucket's, but both purchase lists come from the whole
				// cache, so they include purchases cached by earlier queries.
				List<Purchase> consumablePurchases = getCachedPurchases(true);
				List<Purchase> nonConsumablePurchases = getCachedPurchases(false);
				
				if (detailsHandler != null) detailsHandler.handleSkuDetails(allDetails);
				if (purchasesHandler != null) purchasesHandler.handlePurchases(nonConsumablePurchases, consumablePurchases);
			}
		}
		catch (Exception e){
			Log.e("RoomPlanner-RP-Log", "Couldn't parse product info from store: " + e.getLocalizedMessage());
		}		
	}
	
	/**
	 * Needs productIds from an earlier beginQueryStoreForProductInfo; it re-queries every known id
	 * and sends details to Unity while driving the restore.
	 */
	public void beginRestorePurchases(){
		SkuDetailsHandler handler = new SkuDetailsHandler(){
			public void handleSkuDetails(List<SkuDetails> details){
				notifyOfSkuDetails(details);
			}
		};
		enqueueProductInfoQueries(new ArrayList<String>(productIds.keySet()), handler, new RestorePurchasesHandler());
	}
			

	/**
	 * Collects one restore across buckets. The report that brings the handled count up to the
	 * bucket count sends one message, purchases or errors depending on which method received it.
	 */
	public class RestorePurchasesHandler {
		
		/**
		 * Set before any bucket is queued; a negative value leaves the old count in place.
		 */
		private int numBuckets = 0;
		private int numBucketsHandled = 0;
		ArrayList<Purchase> accumulatedPurchases = new ArrayList<Purchase>();
		ArrayList<IabResult> accumulatedResults = new ArrayList<IabResult>();
		
		public void setNumberOfBuckets(int numBuckets) {
			if (numBuckets < 0) {
				Log.e("RoomPlanner-RP-Log", "Attempting to set the number of buckets to a negative number.");
				return;
			}
			this.numBuckets = numBuckets;
		}
		
		private int getNumberOfBuckets(){
			return this.numBuckets;
		}
		
		private void notifyOfPurchasesIfAllBucketsProcessed(){
			if (this.numBucketsHandled == getNumberOfBuckets()){
				notifyOfPurchases(accumulatedPurchases, accumulatedResults);	
			}	
		}
		
		/**
		 * Non-consumables are recorded as restored with response 7 and a null message; a bucket
		 * counts as handled only when its consume reports back.
		 */
		public void handlePurchases(List<Purchase> nonConsumables, List<Purchase> consumables){
			// add the non-consumables to the accumulated purchases
			for (Purchase purchase : nonConsumables){
				accumulatedPurchases.add(purchase);
				accumulatedResults.add(new IabResult(
						7, null));	
			}
			// consume the consumables
			PurchaseManager.this.beginConsumePurchases(consumables, this);
		}
		
		/**
		 * Appends in order so that notifyOfPurchases can pair purchases and results by index.
		 */
		public void handleConsumedPurchases(List<Purchase> consumables, List<IabResult> results){
			for (Purchase consumable : consumables){
				accumulatedPurchases.add(consumable);
			}
			for (IabResult result : results){
				accumulatedResults.add(result);
			}
			this.numBucketsHandled++;
			notifyOfPurchasesIfAllBucketsProcessed();
		}
		
		/**
		 * A failed bucket still counts, so the restore can finish.
		 */
		public void handleError(IabResult error){
			this.numBucketsHandled++;
			
			// don't add duplicate messages
			boolean alreadyExists = false; 
			for (IabResult result : accumulatedResults){
				if (TextUtils.equals(result.getMessage(), error.getMessage())){
					alreadyExists = true;
					break;
				}
			}
			if (!alreadyExists){
				accumulatedResults.add(error);
			}
			
			// Only the last bucket sends. Every collected message is joined with a newline after
			// each one, e.g. two buckets failing with X give "X\n".
			if (this.numBucketsHandled == this.numBuckets){
				String errorMessage = "";
				for (IabResult result : accumulatedResults){
					errorMessage += (result.getMessage() + "\n");
				}
				try {
					JSONObject main = new JSONObject();
					main.put(kError, errorMessage);
					UnityPlayer.UnitySendMessage("Purchase Manager", "HandleResponseFromStore", main.toString(2));
				} catch (JSONException e) {
					Log.e("RoomPlanner-RP-Log", "Couldn't create a JSON object: " + e.getLocalizedMessage());
				}
			}
		}	
	}
	
	/**
	 * Each purchase gets a fresh request code mapped to its product id, so endMakePurchase can
	 * name the product even when no purchase comes back.
	 */
	public void beginMakePurchase(String productID) {
		if (getHelper() == null){
			beginIabSetup();
		}
		currentRequestCode++;
		requestCodeToProductIdMap.put(currentRequestCode, productID);
		LaunchPurchaseStoreAction launchPurchase = new LaunchPurchaseStoreAction(this, activity,
				productID, currentRequestCode);
		storeActionQueue.enqueue(launchPurchase);
	}
	
	/**
	 * On success the purchase is cached. A consumable is then consumed and reported when the
	 * consume ends, while any other outcome is reported now under the product id mapped to its
	 * request code.
	 */
	public void endMakePurchase(IabPurchaseResult result, Purchase purchase){
		storeActionQueue.dequeue();
		
		if (result.isSuccess() && purchase != null){
			cachedInventory.addPurchase(purchase);
		}
		
		if (result.isSuccess() && productIds.get(purchase.getSku())){
			List<Purchase> purchases = new ArrayList<Purchase>();
			purchases.add(purchase);
			beginConsumePurchases(purchases, null);
		}
		else{
			int requestCode = result.getRequestCode();
			String productId = requestCodeToProductIdMap.get(requestCode);
			if (productId == null){
				Log.e("RoomPlanner-RP-Log", "Couldn't obtain product id from request code.");
			}
			else{
				requestCodeToProductIdMap.remove(result.getRequestCode());
				notifyOfPurchase(new PurchaseNotificationData(productId, result, purchase));
			}
		}
	}
	
	/**
	 * A null handler marks a standalone consume whose results go straight to Unity.
	 */
	public void beginConsumePurchases(List<Purchase> purchases, RestorePurchasesHandler purchaseHandler) {
		if (this.getHelper() == null){
			beginIabSetup();
		}
		ConsumePurchasesStoreAction consumePurchases = new ConsumePurchasesStoreAction(this,
				activity, purchases, purchaseHandler);
		storeActionQueue.enqueue(consumePurchases);	
	}

	/**
	 * Restore consumes report to their handler, which waits for every bucket; other consumes
	 * notify Unity at once and drop consumables from the cache.
	 */
	public void endConsumePurchases(List<Purchase> purchases, List<IabResult> results,
			RestorePurchasesHandler purchaseHandler) {
		storeActionQueue.dequeue();
		
		if (purchaseHandler != null){
			purchaseHandler.handleConsumedPurchases(purchases, results);	
		}
		else{
			notifyOfPurchases(purchases, results);	
		}
	}
}
