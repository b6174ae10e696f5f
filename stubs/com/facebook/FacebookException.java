/* Stand-in for the Facebook SDK 3 FacebookException (not the vendor's code). */
package com.facebook;

public class FacebookException extends RuntimeException
{
	public FacebookException(String message)
	{
		super(message);
	}
}
