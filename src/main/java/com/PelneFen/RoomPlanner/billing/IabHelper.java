package com.PelneFen.RoomPlanner.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * Talks to Google Play's in-app billing service (API version 3). Setup binds to the service;
 * queries and consumption run on a worker thread and report on the UI thread; a purchase starts
 * the store's buy intent and ends in handleActivityResult. A purchase whose signature does not
 * verify against the public key the helper is given is never reported as purchased.
 */
public class IabHelper {
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	public static final int BILLING_RESPONSE_RESULT_ERROR = 6;
	public static final int IABHELPER_VERIFICATION_FAILED = -1003;

	private static final int kApiVersion = 3;
	private static final String kItemTypeInApp = "inapp";
	private static final String kResponseCode = "RESPONSE_CODE";

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabPurchaseResult result, Purchase info);
	}

	public interface OnConsumeMultiFinishedListener {
		void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results);
	}

	private Context mContext;
	private String mSignatureBase64;
	private Handler mMainHandler = new Handler(Looper.getMainLooper());
	private IInAppBillingService mService;
	private ServiceConnection mServiceConn;

	// The purchase flow waiting for its activity result.
	private int mRequestCode;
	private String mPurchasingSku;
	private OnIabPurchaseFinishedListener mPurchaseListener;

	public IabHelper(Context ctx, String base64PublicKey) {
		mContext = ctx.getApplicationContext();
		mSignatureBase64 = base64PublicKey;
	}

	/**
	 * Binds to the billing service. The listener hears a failure when the bind gives no service
	 * or the service does not support in-app items.
	 */
	public void startSetup(final OnIabSetupFinishedListener listener) {
		mServiceConn = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				if (service == null) {
					listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
							"Billing service unavailable on device."));
					return;
				}
				mService = IInAppBillingService.Stub.asInterface(service);
				IabResult result;
				try {
					int response = mService.isBillingSupported(kApiVersion, mContext.getPackageName(), kItemTypeInApp);
					result = new IabResult(response, (response == BILLING_RESPONSE_RESULT_OK) ? "Setup successful."
							: "In-app billing v3 is not supported (response " + response + ").");
				}
				catch (RemoteException e) {
					result = new IabResult(BILLING_RESPONSE_RESULT_ERROR, "Remote exception while setting up in-app billing.");
				}
				listener.onIabSetupFinished(result);
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				mService = null;
			}
		};

		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");
		if (!mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE)) {
			listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
					"Billing service unavailable on device."));
		}
	}

	public void dispose() {
		if (mServiceConn != null) {
			mContext.unbindService(mServiceConn);
		}
		mServiceConn = null;
		mService = null;
		mPurchaseListener = null;
	}

	/**
	 * Reads the owned items (only those whose signature verifies) and, when asked, the details of
	 * the given SKUs, off the UI thread; the listener hears the result on the UI thread.
	 */
	public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus,
			final QueryInventoryFinishedListener listener) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				IabResult result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
				Inventory inv = null;
				try {
					inv = queryInventory(querySkuDetails, moreSkus);
				}
				catch (IabException e) {
					result = e.getResult();
				}
				final IabResult finalResult = result;
				final Inventory finalInv = inv;
				mMainHandler.post(new Runnable() {
					@Override
					public void run() {
						listener.onQueryInventoryFinished(finalResult, finalInv);
					}
				});
			}
		}).start();
	}

	private Inventory queryInventory(boolean querySkuDetails, List<String> moreSkus) throws IabException {
		Inventory inv = new Inventory();
		try {
			Bundle owned = mService.getPurchases(kApiVersion, mContext.getPackageName(), kItemTypeInApp, null);
			checkResponse(owned, "Error refreshing inventory (querying owned items).");
			ArrayList<String> purchaseData = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
			ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
			for (int i = 0; i < purchaseData.size(); i++) {
				if (verifyPurchase(purchaseData.get(i), signatures.get(i))) {
					inv.addPurchase(new Purchase(purchaseData.get(i), signatures.get(i)));
				}
				else {
					Log.w("IabHelper", "Purchase signature verification failed; the purchase is skipped.");
				}
			}

			if (querySkuDetails) {
				Bundle query = new Bundle();
				query.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(moreSkus));
				Bundle details = mService.getSkuDetails(kApiVersion, mContext.getPackageName(), kItemTypeInApp, query);
				checkResponse(details, "Error refreshing inventory (querying prices of items).");
				for (String json : details.getStringArrayList("DETAILS_LIST")) {
					inv.addSkuDetails(new SkuDetails(json));
				}
			}
		}
		catch (RemoteException e) {
			throw new IabException(BILLING_RESPONSE_RESULT_ERROR, "Remote exception while refreshing inventory.", e);
		}
		catch (JSONException e) {
			throw new IabException(BILLING_RESPONSE_RESULT_ERROR, "Error parsing JSON response while refreshing inventory.", e);
		}
		return inv;
	}

	private static void checkResponse(Bundle bundle, String message) throws IabException {
		int response = bundle.getInt(kResponseCode);
		if (response != BILLING_RESPONSE_RESULT_OK) {
			throw new IabException(response, message + " (response " + response + ")");
		}
	}

	/**
	 * Starts the store's buy flow for the SKU; its result must come back through
	 * handleActivityResult with the same request code.
	 */
	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener) {
		try {
			Bundle buyIntentBundle = mService.getBuyIntent(kApiVersion, mContext.getPackageName(), sku, kItemTypeInApp, "");
			int response = buyIntentBundle.getInt(kResponseCode);
			if (response != BILLING_RESPONSE_RESULT_OK) {
				listener.onIabPurchaseFinished(new IabPurchaseResult(requestCode, response,
						"Unable to buy " + sku + " (response " + response + ")."), null);
				return;
			}
			PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
			mRequestCode = requestCode;
			mPurchasingSku = sku;
			mPurchaseListener = listener;
			act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
		}
		catch (RemoteException | IntentSender.SendIntentException e) {
			mPurchaseListener = null;
			listener.onIabPurchaseFinished(new IabPurchaseResult(requestCode, BILLING_RESPONSE_RESULT_ERROR,
					"Failed to send the buy intent for " + sku + "."), null);
		}
	}

	/**
	 * Takes the result of the purchase flow started with this request code and reports it; a
	 * cancelled or unpaid flow, or a purchase whose signature fails, is a failure. Returns false
	 * for any other request code.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != mRequestCode || mPurchaseListener == null) {
			return false;
		}
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		mPurchaseListener = null;

		IabPurchaseResult result;
		Purchase purchase = null;
		int response = (data == null) ? BILLING_RESPONSE_RESULT_ERROR : data.getIntExtra(kResponseCode, BILLING_RESPONSE_RESULT_OK);
		if (resultCode != Activity.RESULT_OK || response != BILLING_RESPONSE_RESULT_OK) {
			if (response == BILLING_RESPONSE_RESULT_OK) {
				response = BILLING_RESPONSE_RESULT_USER_CANCELED;
			}
			result = new IabPurchaseResult(requestCode, response,
					"Purchase of " + mPurchasingSku + " was not completed (response " + response + ").");
		}
		else {
			String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
			String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
			result = new IabPurchaseResult(requestCode, IABHELPER_VERIFICATION_FAILED,
					"Signature verification failed for " + mPurchasingSku + ".");
			if (purchaseData != null && signature != null && verifyPurchase(purchaseData, signature)) {
				try {
					purchase = new Purchase(purchaseData, signature);
					result = new IabPurchaseResult(requestCode, BILLING_RESPONSE_RESULT_OK, "Success");
				}
				catch (JSONException e) {
					result = new IabPurchaseResult(requestCode, BILLING_RESPONSE_RESULT_ERROR,
							"Failed to parse the purchase data of " + mPurchasingSku + ".");
				}
			}
		}
		listener.onIabPurchaseFinished(result, purchase);
		return true;
	}

	/**
	 * Consumes each purchase off the UI thread; the listener hears one result a purchase, in order,
	 * on the UI thread.
	 */
	public void consumeAsync(final List<Purchase> purchases, final OnConsumeMultiFinishedListener listener) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				final List<IabResult> results = new ArrayList<IabResult>();
				for (Purchase purchase : purchases) {
					results.add(consume(purchase));
				}
				mMainHandler.post(new Runnable() {
					@Override
					public void run() {
						listener.onConsumeMultiFinished(purchases, results);
					}
				});
			}
		}).start();
	}

	private IabResult consume(Purchase purchase) {
		try {
			int response = mService.consumePurchase(kApiVersion, mContext.getPackageName(), purchase.getToken());
			return new IabResult(response, (response == BILLING_RESPONSE_RESULT_OK)
					? "Successful consume of sku " + purchase.getSku() + "."
					: "Error consuming sku " + purchase.getSku() + " (response " + response + ").");
		}
		catch (RemoteException e) {
			return new IabResult(BILLING_RESPONSE_RESULT_ERROR, "Remote exception while consuming sku " + purchase.getSku() + ".");
		}
	}

	/**
	 * True when the signature is the store's SHA1withRSA signature of the data under the app's
	 * public key. A key or signature that can't be read never verifies.
	 */
	private boolean verifyPurchase(String signedData, String signature) {
		try {
			PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
					new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT)));
			Signature verifier = Signature.getInstance("SHA1withRSA");
			verifier.initVerify(key);
			verifier.update(signedData.getBytes());
			return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
		}
		catch (Exception e) {
			return false;
		}
	}
}
