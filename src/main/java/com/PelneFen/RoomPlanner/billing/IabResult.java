package com.PelneFen.RoomPlanner.billing;

/**
 * The outcome of an in-app billing operation: the store's response code (0 OK, 1 cancelled,
 * 3 billing unavailable, 6 error, 7 already owned, 8 not owned) and a message.
 */
public class IabResult {
	int mResponse;
	String mMessage;

	public IabResult(int response, String message) {
		mResponse = response;
		mMessage = message;
	}

	public int getResponse() { return mResponse; }
	public String getMessage() { return mMessage; }
	public boolean isSuccess() { return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK; }
	public boolean isFailure() { return !isSuccess(); }
}
