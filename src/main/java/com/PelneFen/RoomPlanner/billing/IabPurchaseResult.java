package com.PelneFen.RoomPlanner.billing;

/**
 * IabResult that represents the result of in-app purchasing.
 * Also carries the request code of the purchase.
 */
public class IabPurchaseResult extends IabResult {
	/**
	 * Lets a caller match this result to the purchase request it launched.
	 */
	int mRequestCode;

	public IabPurchaseResult(int requestCode, int response, String message) {
		super(response, message);

		mRequestCode = requestCode;
	}

	public int getRequestCode() { return mRequestCode; }
}
