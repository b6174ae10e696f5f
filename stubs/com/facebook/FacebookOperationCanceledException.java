/* Stand-in for the Facebook SDK 3 FacebookOperationCanceledException (not the vendor's code): the user canceled a login or dialog. */
package com.facebook;

public class FacebookOperationCanceledException extends FacebookException
{
	public FacebookOperationCanceledException(String message)
	{
		super(message);
	}
}
