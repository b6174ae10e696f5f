package com.belvabex.sdk.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.belvabex.adserver.StandInAdServer;
import com.belvabex.sdk.activities.EbzFullscreenActivity;
import com.belvabex.sdk.adserver.EbzAdServerClient;
import com.belvabex.sdk.interfaces.EbzBanner;
import com.belvabex.sdk.interfaces.EbzError;
import com.belvabex.sdk.interfaces.EbzInterstitial;
import com.belvabex.sdk.view.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;

/**
 * The ad SDK against the stand-in ad server: a rewarded interstitial is loaded, shown in
 * EbzFullscreenActivity and closed, then a banner is loaded. Run: mvn test -Dtest=AdSdkExample
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class AdSdkExample {

	@Test
	public void run() throws Exception {
		StandInAdServer server = new StandInAdServer();
		server.start();
		// Points the SDK at the local server before any load, so every ad request reaches it.
		EbzAdServerClient.setBaseUrl(server.getBaseUrl());
		// A plain Activity as host; the SDK starts its fullscreen screen from it.
		Activity app = Robolectric.buildActivity(Activity.class).setup().get();

		EbzInterstitial interstitial = new EbzInterstitial(app, "level_end", true);
		interstitial.setRewardInfo("player-1", false);
		interstitial.setListener(new EbzInterstitial.EbzInterstitialListener() {
			public boolean onLoadSuccess() { return print("interstitial onLoadSuccess"); }
			public boolean onLoadFail(EbzError error) { return print("interstitial onLoadFail " + error); }
			public boolean onDisplayFullscreen() { return print("interstitial onDisplayFullscreen"); }
			public boolean onCloseFullscreen() { return print("interstitial onCloseFullscreen"); }
			public boolean onRewardUnlocked() { return print("interstitial onRewardUnlocked"); }
		});
		interstitial.load();
		// the first interstitial of this run has the ad view id 0
		AdView interstitialView = EbzInterstitial.getInterstitialAdView(0);
		creativeLoads(interstitialView);

		interstitial.show();
		// Robolectric only records the started activity; the fullscreen screen is built here from
		// that recorded intent.
		Intent intent = shadowOf(app).getNextStartedActivity();
		ActivityController<EbzFullscreenActivity> fullscreen = Robolectric.buildActivity(EbzFullscreenActivity.class, intent).setup();
		// the creative unlocks the reward, then the user taps the close button
		shadowOf(interstitialView).getWebViewClient().shouldOverrideUrlLoading(interstitialView, "ebz://reward");
		// The content view's first child is the SDK's frame, with the ad view at 0 and the close
		// button at 1.
		ViewGroup frame = (ViewGroup) ((ViewGroup) fullscreen.get().findViewById(android.R.id.content)).getChildAt(0);
		frame.getChildAt(1).performClick();
		// Runs the rest of the screen's lifecycle, which Robolectric does not do on finish by
		// itself.
		fullscreen.pause().stop().destroy();

		FrameLayout container = new FrameLayout(app);
		EbzBanner banner = new EbzBanner(app, container, "home");
		banner.setListener(new EbzBanner.EbzBannerListener() {
			public boolean onLoadSuccess() { return print("banner onLoadSuccess"); }
			public boolean onLoadFail(EbzError error) { return print("banner onLoadFail " + error); }
			public boolean onExpand() { return print("banner onExpand"); }
			public boolean onClose() { return print("banner onClose"); }
		});
		banner.load();
		// The banner puts its ad view in the container as child 0.
		creativeLoads((AdView) container.getChildAt(0));
		server.stop();
	}

	private static boolean print(String callback) {
		System.out.println(callback);
		return true;
	}

	// Waits for the ad server's answer to reach the view, then does the device's part: Robolectric's
	// WebView renders nothing, so the page-finished callback is given by hand.
	private static void creativeLoads(AdView view) throws InterruptedException {
		ShadowWebView web = shadowOf(view);
		// Up to 500 rounds of 10 ms, about 5 seconds; the main looper is idled each round so
		// posted answers reach the view.
		for (int i = 0; i < 500 && web.getLastLoadDataWithBaseURL() == null; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// After a timeout nothing is finished and the run goes on.
		if (web.getLastLoadDataWithBaseURL() != null) {
			web.getWebViewClient().onPageFinished(view, web.getLastLoadDataWithBaseURL().baseUrl);
		}
	}
}
