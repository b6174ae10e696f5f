package com.talrofen.blackmail;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The start and the deep-link settings. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class StartAndSettingsTest {

	private static final String GAME = "https://www.blackmail.example/?cmd=10&dft=1";

	@Test
	public void startLoadsTheGameBehindTheSplashWithTheFirstRunTextUntilAPageFinished() {
		MainActivity activity = GamePage.start();
		assertEquals(GAME, GamePage.lastUrl());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.imageView1).getVisibility());
		TextView text = activity.findViewById(R.id.progressText);
		assertEquals(activity.getString(R.string.loading_text_firstrun), text.getText().toString());

		shadowOf(GamePage.inner()).getWebViewClient().onPageFinished(GamePage.inner(), GAME);
		assertEquals(View.GONE, activity.findViewById(R.id.imageView1).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.myProgress).getVisibility());
		assertEquals(View.GONE, text.getVisibility());

		activity = GamePage.start();
		text = activity.findViewById(R.id.progressText);
		// Second start: no longer the first run.
		assertEquals(activity.getString(R.string.loading_text1), text.getText().toString());
	}

	@Test
	public void deepLinkSettingsChangeTheGameUrlAndALinkWithoutSettingsKeepsTheDefaults() {
		// Uri.encode escapes the & and = so the whole list is one settings value; gameUrl replaces
		// only the host, the https scheme and the path and query stay, and the other two keys
		// leave that result unchanged.
		GamePage.start(deepLink("?settings=" + Uri.encode("gameUrl=127.0.0.1:8080&defaultServer=none&noSuchSetting=1")));
		assertEquals("https://127.0.0.1:8080/?cmd=10&dft=1", GamePage.lastUrl());

		GamePage.start(deepLink("?other=1"));
		// Statics are reset, so the earlier gameUrl does not linger.
		assertEquals(GAME, GamePage.lastUrl());
	}

	static Intent deepLink(String query) {
		return new Intent(Intent.ACTION_VIEW, Uri.parse("blackmail://start" + query));
	}
}
