/*
 * Robolectric tests for the video-ad and offerwall requests the game page sends through
 * GamePage.request, checked by the javascript answer GamePage.lastUrl reports, by the
 * partner-queue log lines and by the activities MainActivity starts. Each test starts the app with
 * GamePage.start and seeds partner videos with SponsorPayPublisher.addVideo or
 * SSAPublisher.addVideo. Every SHOWVIDEO here comes after a REQUESTVIDEO. On the SponsorPay path
 * the test takes the video intent started for result, builds that activity and hands its result
 * back to MainActivity, idling the main looper between the steps.
 */
package com.talrofen.common.controllers.ad;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import com.sponsorpay.publisher.SPOfferWallActivity;
import com.sponsorpay.publisher.SponsorPayPublisher;
import com.sponsorpay.publisher.mbe.SPBrandEngageActivity;
import com.supersonicads.sdk.OfferWallActivity;
import com.supersonicads.sdk.SSAPublisher;
import com.talrofen.blackmail.AppConfig;
import com.talrofen.blackmail.GamePage;
import com.talrofen.blackmail.MainActivity;

import android.app.Activity;
import android.content.Intent;

import java.util.Arrays;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class VideoAdTest {

	/**
	 * Prefix of every partner-queue log message; the first test keeps only the lines that start
	 * with it followed by "Requesting" or "No more" and checks them in order.
	 */
	private static final String QUEUE = "VideoAdvertismentPartnerQueue -> ";

	/**
	 * Builds the exact URL the page is expected to load, e.g. ("{\"videoStatus\":false}",
	 * "REQUESTVIDEO") gives javascript:
	 * responseFromAppAsObject({"videoStatus":false},REQUESTVIDEO); with the action left unquoted.
	 */
	private static String answer(String json, String action) {
		return "javascript: responseFromAppAsObject(" + json + "," + action + ");";
	}

	@Test
	public void requestVideoAsksSupersonicThenSponsorPayThenHasNoPartnerLeft() {
		// No video is seeded, so every partner is asked and the answer is videoStatus false.
		GamePage.start();
		GamePage.request("REQUESTVIDEO", "any", "u1");
		assertEquals(answer("{\"videoStatus\":false}", "REQUESTVIDEO"), GamePage.lastUrl());
		// List equality checks the order supersonic, then sponsorpay, and that the queue then runs
		// out, with no partner asked twice.
		assertEquals(Arrays.asList(QUEUE + "Requesting videos for partner supersonic", QUEUE + "Requesting videos for partner sponsorpay", QUEUE + "No more video partners"),
				ShadowLog.getLogs().stream().map(log -> log.msg).filter(msg -> msg.startsWith(QUEUE + "Requesting") || msg.startsWith(QUEUE + "No more")).collect(Collectors.toList()));
	}

	@Test
	public void showVideoPlaysTheSponsorPayVideoAndReportsItFinished() {
		MainActivity main = GamePage.start();
		// Only SponsorPay holds a video, so the request passes supersonic and answers videoStatus
		// true.
		SponsorPayPublisher.addVideo("trailer");
		GamePage.request("REQUESTVIDEO", "any", "u1");
		assertEquals(answer("{\"videoStatus\":true}", "REQUESTVIDEO"), GamePage.lastUrl());

		GamePage.request("SHOWVIDEO", "en", "u1", "ad7");
		// the device runs the video screen and returns its result to the app
		Intent shown = shadowOf(main).getNextStartedActivityForResult().intent;
		// setup() runs the video activity's lifecycle, which sets the result code and intent read
		// from its shadow next.
		Activity video = Robolectric.buildActivity(SPBrandEngageActivity.class, shown).setup().get();
		GamePage.idle();
		shadowOf(main).receiveResult(shown, shadowOf(video).getResultCode(), shadowOf(video).getResultIntent());
		// The answer is loaded only once the result handling has run on the main looper.
		GamePage.idle();
		assertEquals(answer("{\"videoAdvertismentId\":\"ad7\",\"finished\":\"true\"}", "SHOWVIDEO"), GamePage.lastUrl());

		// the user backs out of the next video: its screen returns no data
		SponsorPayPublisher.addVideo("teaser");
		GamePage.request("REQUESTVIDEO", "any", "u1");
		GamePage.request("SHOWVIDEO", "en", "u1", "ad9");
		// RESULT_CANCELED with null data must answer finished "false"; finished is sent as a
		// string, unlike the boolean videoStatus.
		shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		GamePage.idle();
		assertEquals(answer("{\"videoAdvertismentId\":\"ad9\",\"finished\":\"false\"}", "SHOWVIDEO"), GamePage.lastUrl());
	}

	@Test
	public void showVideoPlaysTheSupersonicVideoWhenSupersonicHasOneAndReportsOneClosedEarlyNotFinished() {
		GamePage.start();
		SSAPublisher.addVideo(5);
		GamePage.request("REQUESTVIDEO", "any", "u1");
		assertEquals(answer("{\"videoStatus\":true}", "REQUESTVIDEO"), GamePage.lastUrl());
		// No activity round trip is played for Supersonic: the SHOWVIDEO answer is checked right
		// after the request.
		GamePage.request("SHOWVIDEO", "en", "u1", "ad8");
		assertEquals(answer("{\"videoAdvertismentId\":\"ad8\",\"finished\":\"true\"}", "SHOWVIDEO"), GamePage.lastUrl());

		SSAPublisher.addVideo(0); // closed by the user before it is credited
		GamePage.request("REQUESTVIDEO", "any", "u1");
		GamePage.request("SHOWVIDEO", "en", "u1", "ad9");
		assertEquals(answer("{\"videoAdvertismentId\":\"ad9\",\"finished\":\"false\"}", "SHOWVIDEO"), GamePage.lastUrl());
	}

	@Test
	public void requestOfferwallOpensTheChosenPartnersOfferwall() {
		MainActivity main = GamePage.start();
		// With no partner named, the SponsorPay offerwall is the one started for result.
		GamePage.request("REQUESTOFFERWALL", "u1", "Gold");
		IntentForResult sponsorPay = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(SPOfferWallActivity.class.getName(), sponsorPay.intent.getComponent().getClassName());
		assertEquals(SponsorPayController.OFFERWALL_REQUEST_CODE, sponsorPay.requestCode);
		assertEquals(AppConfig.sponsorPayOfferwallAppId, sponsorPay.intent.getStringExtra(SPOfferWallActivity.EXTRA_APP_ID));
		assertEquals("Gold", sponsorPay.intent.getStringExtra(SPOfferWallActivity.EXTRA_CURRENCY_NAME));

		// The SponsorPay intent taken above is still queued among the plain started activities;
		// clearing them makes the next getNextStartedActivity return the Supersonic one.
		shadowOf(main).clearNextStartedActivities();
		// The extra "supersonic" argument picks that partner's offerwall instead.
		GamePage.request("REQUESTOFFERWALL", "u1", "Gold", "supersonic");
		Intent supersonic = shadowOf(main).getNextStartedActivity();
		assertEquals(OfferWallActivity.class.getName(), supersonic.getComponent().getClassName());
		assertEquals(AppConfig.supersonicAdsOfferwallAppKey, supersonic.getStringExtra(OfferWallActivity.EXTRA_APP_KEY));
	}
}
