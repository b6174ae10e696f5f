/* Stand-in for the Adjust SDK's ReferrerReceiver (not the vendor's code): hands the referrer extra
 * of an install broadcast to Adjust. */
package com.adjust.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ReferrerReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Adjust.setReferrer(intent.getStringExtra("referrer"));
	}
}
