/* Stand-in for Google Play services' GooglePlayServicesRepairableException (not the vendor's code):
 * Play services are on the device but the user must repair them (e.g. enable them). */
package com.google.android.gms.common;

public class GooglePlayServicesRepairableException extends Exception {

	/**
	 * The status is only in the message; there is no getConnectionStatusCode or getIntent here.
	 */
	public GooglePlayServicesRepairableException(int connectionStatusCode, String message) {
		super(message + ", status " + connectionStatusCode);
	}
}
