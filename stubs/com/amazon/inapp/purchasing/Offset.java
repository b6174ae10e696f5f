/* Stand-in for Amazon's in-app purchasing SDK Offset (not the vendor's code): where a purchase updates
 * request starts; only the beginning is used. */
package com.amazon.inapp.purchasing;

public final class Offset {

	public static final Offset BEGINNING = new Offset();

	private Offset() {
	}
}
