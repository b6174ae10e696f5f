/* Stand-in for the Supersonic Ads SDK's AdUnitsReady (not the vendor's code): how many rewarded
 * videos are ready. */
package com.supersonicads.sdk.data;

public class AdUnitsReady {

	private final int numOfAdUnits;

	public AdUnitsReady(int numOfAdUnits) {
		this.numOfAdUnits = numOfAdUnits;
	}

	public boolean isNumOfAdUnitsExist() {
		return numOfAdUnits > 0;
	}
}
