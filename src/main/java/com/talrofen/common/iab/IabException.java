package com.talrofen.common.iab;

/**
 * Thrown when a synchronous billing operation fails; carries the failing IabResult.
 */
public class IabException extends Exception {
	private static final long serialVersionUID = 1L;
	private IabResult mResult;

	public IabException(int response, String message) {
		this(new IabResult(response, message));
	}

	public IabException(IabResult result) {
		// The message is the result's message, which already ends with the response code.
		super(result.getMessage());
		mResult = result;
	}

	public IabResult getResult() {
		return mResult;
	}
}
