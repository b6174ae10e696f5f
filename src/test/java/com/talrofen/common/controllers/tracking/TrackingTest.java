/*
 * Tests that a TRACKEVENT request from the game page reaches Adjust's tracked events, and that one
 * install-referrer broadcast hands the same referrer to both the Adjust and SponsorPay receivers.
 */
package com.talrofen.common.controllers.tracking;

import static org.junit.Assert.assertEquals;

import com.adjust.sdk.Adjust;
import com.sponsorpay.advertiser.InstallReferrerReceiver;
import com.talrofen.blackmail.GamePage;

import android.content.Context;
import android.content.Intent;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class TrackingTest {

	@Test
	public void trackEventTracksItsToken() {
		GamePage.start();
		GamePage.request("TRACKEVENT", "lvl5done");
		List<String> events = Adjust.getTrackedEvents();
		// The list keeps every token tracked in the process, so only its last entry belongs to
		// this request.
		assertEquals("lvl5done", events.get(events.size() - 1));
	}

	@Test
	public void installReceiverHandsOneReferrerToBothReceivers() {
		Context app = RuntimeEnvironment.getApplication();
		// nanoTime makes the referrer unique, so no value left from an earlier broadcast can pass.
		String referrer = "utm_source=test" + System.nanoTime();
		app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").setPackage(app.getPackageName()).putExtra("referrer", referrer));
		GamePage.idle();
		assertEquals(referrer, Adjust.getReferrer());
		assertEquals(referrer, InstallReferrerReceiver.getReferrer());
	}
}
