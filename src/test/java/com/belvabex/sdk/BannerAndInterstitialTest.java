package com.belvabex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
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

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class BannerAndInterstitialTest {
	// on shared machines a step now and then stalls for seconds
	private static final Duration WAIT = Duration.ofSeconds(30);
	private final List<String> events = new ArrayList<>();
	// the parameters of each ad request, as the ad server read them
	private final List<Map<String, String>> posted = Collections.synchronizedList(new ArrayList<>());
	private StandInAdServer server;
	private Activity host;

	@Before
	public void setUp() throws Exception {
		// super.serve runs first so the response is built, then a copy of the parameters is kept,
		// so posted holds one map per request in the order they were served.
		server = new StandInAdServer() {
			@Override
			public Response serve(IHTTPSession session) {
				Response response = super.serve(session);
				posted.add(new HashMap<>(session.getParms()));
				return response;
			}
		};
		server.start();
		// The base URL is static client state; it is set again before each test, because
		// failedLoadsTellWhy points it at a closed port.
		EbzAdServerClient.setBaseUrl(server.getBaseUrl());
		host = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void bannerLoadsExpandsAndCloses() throws Exception {
		FrameLayout container = new FrameLayout(host);
		EbzBanner banner = new EbzBanner(host, container, "home");
		banner.setListener(new Recorder());
		banner.load();
		// The banner places its AdView as the container's first child.
		AdView view = (AdView) container.getChildAt(0);
		creativeLoads(view, false);
		assertEquals("[onLoadSuccess]", events.toString());

		shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "ebz://expand");
		ActivityController<EbzFullscreenActivity> full = fullscreen();
		// Expanding moves the same view into the fullscreen frame as child 0, with the close
		// control at child 1; after closing, the view is back in the container.
		assertSame(view, frame(full).getChildAt(0));
		frame(full).getChildAt(1).performClick();
		assertTrue(full.get().isFinishing());
		full.pause().stop().destroy();
		assertSame(view, container.getChildAt(0));
		assertEquals("[onLoadSuccess, onExpand, onClose]", events.toString());
	}

	@Test
	public void bannerRequestsWaitForTheAdvertisingIdAndDropAClearedCreativeId() throws Exception {
		// the app's first ad: the advertising id is still being looked up when the banner loads
		ReflectionHelpers.setStaticField(EbzAdServerClient.class, "mAdvertisingId", null);
		FrameLayout container = new FrameLayout(host);
		EbzBanner banner = new EbzBanner(host, container, "home");
		AdView view = (AdView) container.getChildAt(0);
		// posted.get(0) is the request with cid c1; after forceCreativeId(null) the second request
		// carries no cid at all.
		banner.forceCreativeId("c1");
		banner.load();
		creativeLoads(view, false);
		banner.forceCreativeId(null);
		banner.load();
		creativeLoads(view, false);
		assertNotNull(posted.get(0).get("userId"));
		assertEquals("c1", posted.get(0).get("cid"));
		assertNull(posted.get(1).get("cid"));
	}

	@Test
	public void discardedAdsAreFreed() throws Exception {
		// The ads are held only through weak references; the loop idles the looper and requests
		// garbage collection until both are gone or WAIT runs out, and the asserts fail if either
		// is still reachable.
		WeakReference<EbzBanner> banner = new WeakReference<>(new EbzBanner(host, new FrameLayout(host), "home"));
		WeakReference<EbzInterstitial> interstitial = new WeakReference<>(new EbzInterstitial(host, "level_end"));
		long end = System.nanoTime() + WAIT.toNanos();
		while ((banner.get() != null || interstitial.get() != null) && System.nanoTime() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			System.gc();
			Thread.sleep(10);
		}
		assertNull(banner.get());
		assertNull(interstitial.get());
	}

	@Test
	public void rewardedInterstitialShowsRewardsAndCloses() throws Exception {
		EbzInterstitial ad = new EbzInterstitial(host, "level_end", true);
		ad.setRewardInfo("player-7", false);
		ad.setListener(new Recorder());
		// Reflection reads the private field that holds the view the creative is loaded into.
		Field field = EbzInterstitial.class.getDeclaredField("mCurrentInterstitialAdView");
		field.setAccessible(true);
		AdView view = (AdView) field.get(ad);

		ad.load();
		creativeLoads(view, false);
		ad.show();
		ActivityController<EbzFullscreenActivity> full = fullscreen();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, full.get().getRequestedOrientation());
		assertTrue(ad.isVisible());
		shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "ebz://reward");
		shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "ebz://close");
		assertTrue(full.get().isFinishing());
		full.pause().stop().destroy();
		assertEquals("[onLoadSuccess, onDisplayFullscreen, onRewardUnlocked, onCloseFullscreen]", events.toString());

		// The same ad and view are loaded a second time after the events are cleared.
		events.clear();
		ad.load();
		creativeLoads(view, false);
		ad.show();
		full = fullscreen();
		full.get().onBackPressed();
		assertTrue(full.get().isFinishing());
		full.pause().stop().destroy();
		assertEquals("[onLoadSuccess, onDisplayFullscreen, onCloseFullscreen]", events.toString());
	}

	@Test
	public void failedLoadsTellWhy() throws Exception {
		FrameLayout container = new FrameLayout(host);
		EbzBanner banner = new EbzBanner(host, container, "home");
		banner.setListener(new Recorder());
		banner.load();
		// The expected events come in this order: the page error -2 gives EbzAdFailsToLoad, the
		// unknown tag no_such_tag EbzNoAdsAvailable, the closed port EbzAdServerError and the
		// missing network EbzNetworkError.
		creativeLoads((AdView) container.getChildAt(0), true);
		EbzInterstitial ad = new EbzInterstitial(host, "no_such_tag");
		ad.setListener(new Recorder());
		ad.load();
		await();
		server.stop();
		// Binding port 0 and closing the socket after the base URL is set leaves a port with
		// nothing listening.
		ServerSocket closed = new ServerSocket(0);
		EbzAdServerClient.setBaseUrl("http://127.0.0.1:" + closed.getLocalPort());
		closed.close();
		ad.load();
		await();
		shadowOf((ConnectivityManager) host.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		// No await follows: the assert right after shows the network failure is reported during
		// load itself.
		ad.load();
		assertEquals("[onLoadFail EbzAdFailsToLoad, onLoadFail EbzNoAdsAvailable, onLoadFail EbzAdServerError, onLoadFail EbzNetworkError]",
				events.toString());
	}

	// the ad server answers on its own thread; then the device loads the creative into the view
	private void creativeLoads(AdView view, boolean fails) throws InterruptedException {
		ShadowWebView web = shadowOf(view);
		// The last load is compared by identity, so a new load into the same view counts even when
		// its data equals the previous one.
		Object before = web.getLastLoadDataWithBaseURL();
		long end = System.nanoTime() + WAIT.toNanos();
		while (web.getLastLoadDataWithBaseURL() == before && System.nanoTime() < end) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// The message lists the events so far, which tells a reported load failure apart from a
		// load that never came.
		assertNotSame("no creative came; listener events so far: " + events, before, web.getLastLoadDataWithBaseURL());
		if (fails) {
			// The error comes before page-finished, so the view has already seen it when the page
			// ends.
			web.getWebViewClient().onReceivedError(view, -2, "unreachable", server.getBaseUrl());
		}
		web.getWebViewClient().onPageFinished(view, web.getLastLoadDataWithBaseURL().baseUrl);
	}

	private void await() throws InterruptedException {
		int count = events.size();
		long end = System.nanoTime() + WAIT.toNanos();
		// Returns once any new event arrives or WAIT runs out; it does not check which event came.
		while (events.size() == count && System.nanoTime() < end) {
			Thread.sleep(10);
			// the client's retries sleep on the looper clock
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		}
	}

	private ActivityController<EbzFullscreenActivity> fullscreen() {
		// The host's next started activity is the intent the ad sent to open its fullscreen
		// screen; Robolectric does not start it, so it is built here.
		Intent intent = shadowOf(host).getNextStartedActivity();
		return Robolectric.buildActivity(EbzFullscreenActivity.class, intent).setup();
	}

	/**
	 * Child 0 of the content view is the frame that holds the ad view and its close control.
	 */
	private static ViewGroup frame(ActivityController<EbzFullscreenActivity> full) {
		return (ViewGroup) ((ViewGroup) full.get().findViewById(android.R.id.content)).getChildAt(0);
	}

	/**
	 * One recorder serves both listener types; every callback returns true.
	 */
	private class Recorder implements EbzBanner.EbzBannerListener, EbzInterstitial.EbzInterstitialListener {
		private boolean add(String event) {
			events.add(event);
			return true;
		}

		public boolean onLoadSuccess() { return add("onLoadSuccess"); }
		public boolean onLoadFail(EbzError error) { return add("onLoadFail " + error); }
		public boolean onExpand() { return add("onExpand"); }
		public boolean onClose() { return add("onClose"); }
		public boolean onDisplayFullscreen() { return add("onDisplayFullscreen"); }
		public boolean onCloseFullscreen() { return add("onCloseFullscreen"); }
		public boolean onRewardUnlocked() { return add("onRewardUnlocked"); }
	}
}
