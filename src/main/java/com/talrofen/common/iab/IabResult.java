package com.talrofen.common.iab;

/**
 * The outcome of an in-app billing operation: a response code (0 is success) and a message.
 */
public class IabResult {
	int mResponse;
	String mMessage;

	public IabResult(int response, String message) {
		mResponse = response;
		// The code is appended once, e.g. (3, "No service") gives "No service (code 3)";
		// getMessage and toString both carry it.
		mMessage = message + " (code " + response + ")";
	}

	public boolean isSuccess() {
		return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK;
	}

	public boolean isFailure() {
		return !isSuccess();
	}

	public String getMessage() {
		return mMessage;
	}

	@Override
	public String toString() {
		return "Billing result: " + mMessage;
	}
}
