/*
 * Drives the game page's requests through GamePage and reads each reply from the last URL loaded
 * into the inner web view. The LOADGAME test covers the device fields of the answer, the ids kept
 * in shared config and the payment URL, whose host depends on isLiveServer and the server id. The
 * cache test shows GAMEDATAHASHCHECK missing until SAVEGAMEDATA stores data. The sound test counts
 * the MediaPlayers created, to show that only one music track stays alive. answer strips the fixed
 * javascript wrapper and parses the JSON between.
 */
package com.talrofen.blackmail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Build;

import com.talrofen.common.config.BaseAppConfig;
import com.talrofen.common.controllers.iab.InAppBillingController;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;

/** The game page's requests: LOADGAME, the game data cache, sounds and music. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class GameRequestsTest {

	@After
	public void resetIds() {
		// These ids are statics of InAppBillingController, which GamePage's reset (AppConfig
		// fields and WebViewController flags) does not touch, so they are cleared here to keep one
		// test's LOADGAME from leaking into the next.
		InAppBillingController.userId = InAppBillingController.serverID = InAppBillingController.paymentUrl = null;
	}

	@Test
	public void loadGameStoresTheIdsSetsThePaymentUrlAndAnswersWithTheDevice() throws Exception {
		// a push registration id kept from an earlier run
		RuntimeEnvironment.getApplication().getSharedPreferences("sharedConfig", Context.MODE_PRIVATE).edit()
				.putString("registration_id", "reg-1").commit();
		GamePage.start();
		GamePage.request("LOADGAME", "u42", "7");
		JSONObject answer = answer("LOADGAME");
		assertEquals("google", answer.getString("environment"));
		assertEquals("reg-1", answer.getString("register_id"));
		assertEquals("Android " + Build.VERSION.RELEASE, answer.getString("device_os"));
		// Only the end of device_name is pinned; whatever the app puts before the model is not
		// checked.
		assertTrue(answer.getString("device_name").endsWith(Build.MODEL));
		assertEquals("u42", BaseAppConfig.getSharedConfigString("userID"));
		assertEquals("7", BaseAppConfig.getSharedConfigString("serverID"));
		// With the default settings the payment host carries no server id.
		assertEquals("https://blackmail.example/payment.php", InAppBillingController.paymentUrl);

		// GamePage.start resets the statics first, so isLiveServer comes only from this link; with
		// server id 7 the host becomes 7.blackmail.example.
		GamePage.start(StartAndSettingsTest.deepLink("?settings=isLiveServer%3Dtrue"));
		GamePage.request("LOADGAME", "u42", "7");
		assertEquals("https://7.blackmail.example/payment.php", InAppBillingController.paymentUrl);
	}

	@Test
	public void hashCheckMissesThenTheSavedDataIsAnsweredForItsHash() throws Exception {
		GamePage.start();
		GamePage.request("GAMEDATAHASHCHECK", "h1");
		JSONObject miss = answer("GAMEDATAHASHCHECK");
		assertFalse(miss.getBoolean("result"));
		// A miss still answers a data object, just an empty one, so the page can read it either
		// way.
		assertEquals(0, miss.getJSONObject("data").length());

		// The JSON is URL-encoded so the space and the ';' inside "a b;c" cannot split the
		// ";;"-joined parameters; the hit below returns them decoded.
		GamePage.request("SAVEGAMEDATA", URLEncoder.encode("{\"level\":3,\"name\":\"a b;c\"}", "UTF-8"));
		// The save carries no hash of its own; the test expects it to match the h1 asked for just
		// before, while h2 below misses.
		GamePage.request("GAMEDATAHASHCHECK", "h1");
		JSONObject hit = answer("GAMEDATAHASHCHECK");
		assertTrue(hit.getBoolean("result"));
		assertEquals("a b;c", hit.getJSONObject("data").getString("name"));
		assertEquals(3, hit.getJSONObject("data").getInt("level"));

		GamePage.request("GAMEDATAHASHCHECK", "h2");
		assertFalse(answer("GAMEDATAHASHCHECK").getBoolean("result"));
	}

	@Test
	public void soundsPlayAndOneMusicTrackPlaysAtATime() {
		GamePage.start();
		List<MediaPlayer> players = new ArrayList<>();
		// Registered after start, so only players made by the four requests below are collected.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		GamePage.request("SOUNDPLAY", "sfx_money", "mp3", "false");
		GamePage.request("MUSICPLAY", "eniviroment_shop", "mp3", "true");
		GamePage.request("MUSICPLAY", "eniviroment_battle", "mp3", "true");
		GamePage.request("SOUNDPLAY", "no_such_sound", "mp3", "false");
		// Four requests give three players: the effect and both music tracks; the unknown sound
		// name creates none.
		assertEquals(3, players.size());
		assertEquals(R.raw.sfx_money, shadowOf(players.get(0)).getSourceResId());
		assertEquals(State.STARTED, shadowOf(players.get(0)).getState());
		// Starting the battle music released the shop music (END) before its own player began.
		assertEquals(State.END, shadowOf(players.get(1)).getState());
		assertEquals(R.raw.eniviroment_battle, shadowOf(players.get(2)).getSourceResId());
		assertEquals(State.STARTED, shadowOf(players.get(2)).getState());
		// The third parameter "true" made this track loop.
		assertTrue(players.get(2).isLooping());

		GamePage.request("MUSICSTOP", "1");
		assertEquals(State.END, shadowOf(players.get(2)).getState());
	}

	/** The page's answer: javascript: responseFromAppAsObject({...},ACTION); */
	private static JSONObject answer(String action) throws Exception {
		String url = GamePage.lastUrl();
		String head = "javascript: responseFromAppAsObject(", tail = "," + action + ");";
		// Passing the URL as the message shows what was actually loaded when the wrapper does not
		// match.
		assertTrue(url, url.startsWith(head) && url.endsWith(tail));
		return new JSONObject(url.substring(head.length(), url.length() - tail.length()));
	}
}
