/*
 * Checks that the fullscreen activity closes itself when its video ends or fails, for both the
 * classic VideoView player and the YouTube web player. start builds the intent the activity reads,
 * a video Bundle with player properties and the URL under the type extra, and runs the activity
 * through setup. For the YouTube type, youtube first checks that the page loaded into the player
 * carries the id taken from either URL form. It then calls the named bridge method by reflection
 * and drains the main looper before isFinishing is read.
 */
package com.belvabex.sdk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.VideoView;

import com.belvabex.sdk.activities.EbzFullscreenActivity;
import com.belvabex.sdk.controller.AdController;
import com.belvabex.sdk.controller.util.EbzYoutubePlayer;

import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class FullscreenVideoTest {

	@Test
	public void videoTypesFinishOnCompletionAndOnError() throws Exception {
		EbzFullscreenActivity activity = start(EbzFullscreenActivity.VIDEO_CLASSIC_FULLSCREEN_TYPE, "http://127.0.0.1/ad.mp4");
		// Robolectric's VideoView shadow keeps the listeners the activity registered, so firing
		// the completion listener directly acts as the player reporting the end.
		shadowOf((VideoView) player(activity)).getOnCompletionListener().onCompletion(null);
		assertTrue(activity.isFinishing());

		// Each case builds a fresh activity because the previous one is already finishing.
		activity = start(EbzFullscreenActivity.VIDEO_CLASSIC_FULLSCREEN_TYPE, "http://127.0.0.1/ad.mp4");
		shadowOf((VideoView) player(activity)).getOnErrorListener().onError(null, 1, 0);
		assertTrue(activity.isFinishing());

		activity = start(EbzFullscreenActivity.VIDEO_YOUTUBE_FULLSCREEN_TYPE, "https://www.youtube.com/watch?v=abc123");
		youtube(activity, "onStateChange", 0);
		assertTrue(activity.isFinishing());

		// The short youtu.be form must give the same id abc123 as the watch?v= form, which
		// youtube() asserts.
		activity = start(EbzFullscreenActivity.VIDEO_YOUTUBE_FULLSCREEN_TYPE, "https://youtu.be/abc123");
		youtube(activity, "onStateChange", 1);
		// State 1 leaves the activity running, so not every state change finishes it; only the
		// onError call that follows does.
		assertTrue(!activity.isFinishing());
		youtube(activity, "onError", 150);
		assertTrue(activity.isFinishing());
	}

	private static EbzFullscreenActivity start(int type, String url) {
		Bundle video = new Bundle();
		video.putParcelable("player_properties", new AdController.PlayerProperties(true, false));
		video.putString("expand_url", url);
		Intent intent = new Intent().putExtra(EbzFullscreenActivity.EBZ_FULLSCREEN_TYPE, type)
				.putExtra(EbzFullscreenActivity.EBZ_VIDEO_DATA, video);
		return Robolectric.buildActivity(EbzFullscreenActivity.class, intent).setup().get();
	}

	private static View player(EbzFullscreenActivity activity) {
		// Relies on the layout: the content view's first child is a container whose first child is
		// the player, so a change to the activity's view tree breaks these casts.
		return ((ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
	}

	// the player page calls the bridge as the YouTube player's events come
	private static void youtube(EbzFullscreenActivity activity, String event, int value) throws Exception {
		EbzYoutubePlayer player = (EbzYoutubePlayer) player(activity);
		assertTrue(shadowOf(player).getLastLoadDataWithBaseURL().data.contains("videoId:'abc123'"));
		Object bridge = shadowOf(player).getJavascriptInterface("EbzYoutube");
		Method method = bridge.getClass().getMethod(event, int.class);
		// getMethod finds only public methods, and setAccessible lets invoke go through even when
		// the bridge's own class is not public.
		method.setAccessible(true);
		method.invoke(bridge, value);
		// Runs anything the bridge handler posted to the main thread before the caller checks
		// isFinishing.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
