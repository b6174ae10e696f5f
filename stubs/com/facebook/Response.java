/* Stand-in for the Facebook SDK 3 Response (not the vendor's code): the answer of a stand-in Request, with its error if any. */
package com.facebook;

public class Response
{
	/**
	 * The SDK's Response gives its error through getError; this one only prints it.
	 */
	private final FacebookException error;

	Response(FacebookException error)
	{
		this.error = error;
	}

	@Override
	public String toString()
	{
		return "Response{error=" + (error == null ? "none" : error.getMessage()) + "}";
	}
}
