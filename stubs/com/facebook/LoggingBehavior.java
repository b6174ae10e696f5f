/* Stand-in for the Facebook SDK 3 LoggingBehavior (not the vendor's code): the behaviour FacebookController turns on. */
package com.facebook;

public enum LoggingBehavior
{
	INCLUDE_ACCESS_TOKENS
}
