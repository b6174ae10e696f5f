/*
 * Robolectric tests for CREATEPAYMENTOPTIONS and BUYINTENT on Google Play and, when ShadowBuild
 * reports the manufacturer "Amazon", on the Amazon store. Each test runs its own HttpServer on a
 * free local port; its /pay handler queues every request body in posts, and form() parses a body
 * back into fields. startWithOptions points WebViewController at that server, loads the game for
 * user7 and fetches prices, so later purchase posts carry amount and currency. Google answers
 * arrive off the main thread, so waitFor polls lastUrl, and answer() checks the javascript wrapper
 * and parses the JSON inside it.
 */
package com.talrofen.common.controllers.iab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;

import com.amazon.inapp.purchasing.PurchasingManager;
import com.android.vending.billing.PlayBillingService;
import com.sun.net.httpserver.HttpServer;
import com.talrofen.blackmail.GamePage;
import com.talrofen.blackmail.MainActivity;
import com.talrofen.blackmail.RobolectricDevice;
import com.talrofen.blackmail.controllers.WebViewController;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;

/**
 * Payment options and purchases from the game page, on Google Play and on Amazon; the payment
 * server is a local one that answers "verified".
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class InAppBillingTest {

	/**
	 * One server per test, started in startPaymentServer and stopped after it.
	 */
	private HttpServer server;
	/**
	 * The handler runs on the server's thread while the test reads on its own, hence a concurrent
	 * queue.
	 */
	private final BlockingQueue<String> posts = new LinkedBlockingQueue<String>();

	@Before
	public void startPaymentServer() throws Exception {
		// isProcessing is static and outlives a test, so every test starts with it cleared.
		InAppBillingController.isProcessing = false;
		// Port 0 lets the system pick a free port, read back through
		// server.getAddress().getPort(); backlog 0 takes the system default.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/pay", exchange -> {
			posts.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			byte[] reply = "verified".getBytes(StandardCharsets.UTF_8);
			// The declared length must equal the reply's byte count, so the page receives exactly
			// "verified".
			exchange.sendResponseHeaders(200, reply.length);
			exchange.getResponseBody().write(reply);
			exchange.close();
		});
		server.start();
	}

	@After
	public void stopPaymentServer() {
		// Stops at once, without waiting for open exchanges.
		server.stop(0);
	}

	@Test
	public void googlePaymentOptionsNeedThePlayBillingService() throws Exception {
		MainActivity app = GamePage.start();
		String before = GamePage.lastUrl();
		// Removes the Play billing service component from the package manager, so no options
		// answer may arrive.
		shadowOf(app.getPackageManager()).removeService(new ComponentName("com.android.vending", PlayBillingService.class.getName()));
		GamePage.request("CREATEPAYMENTOPTIONS", "gold_100", "gold_300");
		// waitFor gives up after its polls and returns the unchanged URL, which must still be the
		// one before the request.
		assertEquals(before, waitFor("CREATEPAYMENTOPTIONS"));

		// After RobolectricDevice.install, the same request answers with prices.
		RobolectricDevice.install(RuntimeEnvironment.getApplication());
		GamePage.request("CREATEPAYMENTOPTIONS", "gold_100", "gold_300");
		JSONObject options = answer(waitFor("CREATEPAYMENTOPTIONS"), "CREATEPAYMENTOPTIONS");
		assertEquals("{\"price\":\"1.99\",\"symbol\":\"€\"}", options.getJSONObject("gold_100").toString());
		assertEquals("{\"price\":\"4.99\",\"symbol\":\"$\"}", options.getJSONObject("gold_300").toString());
		// Exactly the two requested skus, no more.
		assertEquals(2, options.length());
	}

	@Test
	public void amazonPaymentOptionsOnlyWhenEverySkuIsInTheStore() throws Exception {
		// Amazon answers on the main thread here, so lastUrl is read at once without waitFor.
		ShadowBuild.setManufacturer("Amazon");
		GamePage.start();
		GamePage.request("CREATEPAYMENTOPTIONS", "gold_300", "gold_1000");
		JSONObject options = answer(GamePage.lastUrl(), "CREATEPAYMENTOPTIONS");
		assertEquals("{\"price\":\"4.99\",\"symbol\":\"$\"}", options.getJSONObject("gold_300").toString());
		assertEquals("{\"price\":\"1249.00\",\"symbol\":\"£\"}", options.getJSONObject("gold_1000").toString());

		String before = GamePage.lastUrl();
		// These skus fail the rule that every sku must be in the store, so no answer is loaded.
		GamePage.request("CREATEPAYMENTOPTIONS", "gold_100", "gems_5");
		assertEquals(before, GamePage.lastUrl());
	}

	@Test
	public void googleUnpaidOrUnverifiablePurchasePostsNothing() throws Exception {
		MainActivity app = startWithOptions();
		GoogleInAppBillingController iab = (GoogleInAppBillingController) app.iabController;
		String before = GamePage.lastUrl();
		GamePage.request("BUYINTENT", "gold_300");
		// Kept to show that the second BUYINTENT starts a new purchase screen.
		ShadowActivity.IntentSenderRequest firstBuy = shadowOf(app).getLastIntentSenderRequest();
		// Finishing the screen with no purchase queued is an unpaid purchase, and the processing
		// flag must be cleared.
		RobolectricDevice.finishIntentSenderScreen(app);
		assertFalse(InAppBillingController.isProcessing);

		// paid in the store, but the app holds no public key, so no signature passes
		GamePage.request("BUYINTENT", "gold_300");
		assertNotSame(firstBuy, shadowOf(app).getLastIntentSenderRequest());
		PlayBillingService.payNextPurchase(purchaseJson("gold_300", iab.payload), "c2lnbmF0dXJl");
		RobolectricDevice.finishIntentSenderScreen(app);
		// The signature check fails, so the helper never marks the payment successful.
		assertFalse(iab.mHelper.isPaymentSuccesful);
		assertFalse(InAppBillingController.isProcessing);
		assertEquals(before, GamePage.lastUrl());
		assertTrue(posts.isEmpty());
	}

	@Test
	public void googlePaidPurchaseIsPostedAndTheAnswerReachesThePage() throws Exception {
		MainActivity app = startWithOptions();
		GoogleInAppBillingController iab = (GoogleInAppBillingController) app.iabController;
		GamePage.request("BUYINTENT", "gold_300", "offer9");
		String json = purchaseJson("gold_300", iab.payload);
		PlayBillingService.payNextPurchase(json, "c2lnbmF0dXJl");
		// begins behind the signature check: what a purchase that passed it leaves in the helper
		iab.mHelper.isPaymentSuccesful = true;
		iab.mHelper.purchaseAndSignitureDatas = new String[] { json, "c2lnbmF0dXJl" };
		RobolectricDevice.finishIntentSenderScreen(app);

		// remove() does not wait: it throws unless the post has reached the server by the time the
		// purchase screen is finished.
		Map<String, String> post = form(posts.remove());
		assertEquals(json, post.get("purchase_data"));
		assertEquals("c2lnbmF0dXJl", post.get("signature"));
		// user7 comes from LOADGAME, and 4.99 and $ match the price loaded for gold_300 in
		// startWithOptions.
		assertEquals(Arrays.asList("user7", "4.99", "$", "offer9"),
				Arrays.asList(post.get("user_id"), post.get("amount"), post.get("currency"), post.get("item_offer_id")));
		// The server's body "verified" is answered to the page as its status.
		assertEquals("{\"status\":\"verified\"}", answer(GamePage.lastUrl(), "BUYINTENT").toString());
		// Both flags are cleared after the round trip, ready for the next purchase.
		assertFalse(iab.mHelper.isPaymentSuccesful);
		assertFalse(InAppBillingController.isProcessing);
	}

	@Test
	public void amazonUnpaidPurchasePostsNothingAndAPaidOneIsPosted() throws Exception {
		ShadowBuild.setManufacturer("Amazon");
		startWithOptions();
		String before = GamePage.lastUrl();
		GamePage.request("BUYINTENT", "gold_300", "offer9");
		// No paid purchase is queued for Amazon, so nothing is posted or answered.
		assertEquals(before, GamePage.lastUrl());
		assertTrue(posts.isEmpty());
		assertFalse(InAppBillingController.isProcessing);

		// Queues a paid Amazon purchase with this receipt token for the next BUYINTENT, which
		// names no offer, so item_offer_id is absent.
		PurchasingManager.payNextPurchase("amzn-token-1");
		GamePage.request("BUYINTENT", "gold_100");
		Map<String, String> post = form(posts.remove());
		assertEquals(Arrays.asList("amzn-token-1", "amzn1.account.sandbox-user", "user7", "1.99", "€", null),
				Arrays.asList(post.get("receipt_purchase_token"), post.get("receipt_user_id"), post.get("user_id"),
						post.get("amount"), post.get("currency"), post.get("item_offer_id")));
		assertEquals("{\"status\":\"verified\"}", answer(GamePage.lastUrl(), "BUYINTENT").toString());
	}

	@Test
	public void splitPriceAndSymbolTakesTheLastSeparatorBeforeTwoDigitsAsTheDecimalMark() {
		assertEquals(Arrays.asList("1.99", "€"), Arrays.asList(InAppBillingController.splitPriceAndSymbol("1,99 €")));
		assertEquals(Arrays.asList("4.99", "$"), Arrays.asList(InAppBillingController.splitPriceAndSymbol("$4.99")));
		assertEquals(Arrays.asList("1249.00", "£"), Arrays.asList(InAppBillingController.splitPriceAndSymbol("£1,249.00")));
		assertEquals(Arrays.asList("1234.56", "€"), Arrays.asList(InAppBillingController.splitPriceAndSymbol("€1.234,56")));
		assertEquals(Arrays.asList("1234", "€"), Arrays.asList(InAppBillingController.splitPriceAndSymbol("1.234 €")));
	}

	/** Starts the app, lets the page log in with the local payment server and ask for gold_300's price. */
	private MainActivity startWithOptions() throws Exception {
		MainActivity app = GamePage.start();
		// the local payment server speaks plain HTTP
		WebViewController.prefix = "http://";
		// Host, port and path only; prefix supplies the scheme.
		WebViewController.paymentUrl = "127.0.0.1:" + server.getAddress().getPort() + "/pay";
		// user7 is the user id that later purchase posts carry.
		GamePage.request("LOADGAME", "user7", "srv1");
		GamePage.request("CREATEPAYMENTOPTIONS", "gold_300", "gold_100");
		// The parsed options are not needed; answer() only asserts that they arrived.
		answer(waitFor("CREATEPAYMENTOPTIONS"), "CREATEPAYMENTOPTIONS");
		return app;
	}

	// Google's inventory is queried off the main thread
	private static String waitFor(String action) throws InterruptedException {
		// Up to 100 polls of 20 ms, about two seconds, idling the main looper each time so answers
		// handed back to it are loaded; it stops early once lastUrl ends with ",ACTION);".
		for (int i = 0; i < 100 && !GamePage.lastUrl().endsWith("," + action + ");"); i++) {
			Thread.sleep(20);
			GamePage.idle();
		}
		return GamePage.lastUrl();
	}

	private static JSONObject answer(String url, String action) throws Exception {
		String head = "javascript: responseFromAppAsObject(";
		assertTrue(url, url.startsWith(head) && url.endsWith("," + action + ");"));
		// Cuts off the head and the trailing "," + action + ");", which is action.length() + 3
		// characters, e.g. 12 for ",BUYINTENT);".
		return new JSONObject(url.substring(head.length(), url.length() - action.length() - 3));
	}

	private static String purchaseJson(String sku, String payload) throws Exception {
		// The payload is passed in by the caller, who takes it from the controller.
		return new JSONObject().put("orderId", "GPA.1").put("productId", sku).put("purchaseToken", "tok-" + sku)
				.put("developerPayload", payload).toString();
	}

	private static Map<String, String> form(String body) throws Exception {
		Map<String, String> fields = new HashMap<String, String>();
		// Each pair must contain '='; only values are URL-decoded, and keys are kept as sent.
		for (String pair : body.split("&")) {
			String[] kv = pair.split("=", 2);
			fields.put(kv[0], URLDecoder.decode(kv[1], "UTF-8"));
		}
		return fields;
	}
}
