/* Stand-in for Google Play services' ConnectionResult (not the vendor's code): the status codes
 * that GooglePlayServicesUtil answers. */
package com.google.android.gms.common;

public class ConnectionResult {

	public static final int SUCCESS = 0;
	public static final int SERVICE_MISSING = 1;
	public static final int SERVICE_DISABLED = 3;
}
