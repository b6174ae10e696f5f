/*
 * Fans one install broadcast out to two tracking SDKs, handing the same context and intent to each
 * receiver in turn.
 */
package com.talrofen.common.controllers.tracking;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.adjust.sdk.ReferrerReceiver;
import com.sponsorpay.advertiser.InstallReferrerReceiver;

public class InstallReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
        // A fresh receiver instance is built for each broadcast; the Adjust one runs before the
        // SponsorPay one.
        ReferrerReceiver adjustRefReceiver = new ReferrerReceiver();
        adjustRefReceiver.onReceive(context, intent);
        
        InstallReferrerReceiver sponsorPayReceiver = new InstallReferrerReceiver();
        sponsorPayReceiver.onReceive(context, intent);
	}
}
