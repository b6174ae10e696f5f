/* Stand-in for the Facebook SDK 3 SessionState (not the vendor's code): the states a stand-in Session passes through. */
package com.facebook;

public enum SessionState
{
	CREATED,
	CREATED_TOKEN_LOADED,
	OPENING,
	/**
	 * There is no OPENED_TOKEN_UPDATED here, which the SDK has.
	 */
	OPENED,
	CLOSED_LOGIN_FAILED,
	CLOSED
}
