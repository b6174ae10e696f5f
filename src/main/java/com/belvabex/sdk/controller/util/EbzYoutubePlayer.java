/*
 * Plays a YouTube video in a web view: setYoutubeUrl extracts the video id, and playVideo loads a
 * page that creates the IFrame player for it. The page calls back through the bridge when ready,
 * each second with the position in milliseconds, on state changes and on errors. Each bridge call
 * is posted to the UI thread before the listener is reached; end and error blank the page first.
 */
package com.belvabex.sdk.controller.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

/**
 * Plays a YouTube video in a web view through the YouTube IFrame player API; the page reports its
 * events back through a JavaScript interface.
 */
public class EbzYoutubePlayer extends WebView {
	private static String LOG_TAG = "EbzYoutubePlayer";
	/**
	 * Must match the object name the page script calls, EbzYoutube.
	 */
	private static final String BRIDGE_NAME = "EbzYoutube";
	// YT.PlayerState.ENDED
	private static final int STATE_ENDED = 0;

	/**
	 * playVideo replaces VIDEO_ID with the id; the timer sends getCurrentTime seconds times 1000,
	 * rounded, so 12.3456 s arrives as 12346.
	 */
	private static final String PLAYER_PAGE = "<!DOCTYPE html><html><body style=\"margin:0;background:#000\">"
			+ "<div id=\"player\"></div><script src=\"https://www.youtube.com/iframe_api\"></script><script>"
			+ "var player;function onYouTubeIframeAPIReady(){player=new YT.Player('player',{width:'100%',height:'100%',"
			+ "videoId:'VIDEO_ID',playerVars:{autoplay:1,playsinline:1},events:{"
			+ "onReady:function(){EbzYoutube.onPrepared();player.playVideo();},"
			+ "onStateChange:function(e){EbzYoutube.onStateChange(e.data);},"
			+ "onError:function(e){EbzYoutube.onError(e.data);}}});"
			+ "setInterval(function(){if(player.getCurrentTime){EbzYoutube.onProgress(Math.round(player.getCurrentTime()*1000));}},1000);}"
			+ "</script></body></html>";

	private String mVideoId;
	private EbzVideoListener mListener;

	@SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
	public EbzYoutubePlayer(Context context) {
		super(context);
		getSettings().setJavaScriptEnabled(true);
		if (Build.VERSION.SDK_INT >= 17) {
			// Lets the page autoplay without a tap; the setting exists from API 17.
			getSettings().setMediaPlaybackRequiresUserGesture(false);
		}
		addJavascriptInterface(new PlayerBridge(), BRIDGE_NAME);
	}

	// Accepts watch (?v=ID), short (youtu.be/ID) and embed (/embed/ID) URLs
	public void setYoutubeUrl(String url) {
		Uri uri = Uri.parse(url);
		// For watch?v=abc the id abc comes from the query; youtu.be/abc has no v, so the last path
		// segment abc is used.
		mVideoId = uri.getQueryParameter("v");
		if (mVideoId == null) {
			mVideoId = uri.getLastPathSegment();
		}
	}

	public void setListener(EbzVideoListener listener) {
		mListener = listener;
	}

	public void playVideo() {
		Log.d(LOG_TAG, "playVideo: " + mVideoId);
		// The base URL gives the page the YouTube site as its origin.
		loadDataWithBaseURL("https://www.youtube.com", PLAYER_PAGE.replace("VIDEO_ID", mVideoId),
				"text/html", "UTF-8", null);
	}

	public void releasePlayer() {
		// Loading a blank page ends the player page and its progress timer.
		loadUrl("about:blank");
	}

	// Called by the player page on the web view's JavaScript thread; the listener is called on the UI thread
	private class PlayerBridge {

		@JavascriptInterface
		public void onPrepared() {
			post(new Runnable() {
				@Override
				public void run() {
					if (mListener != null) {
						mListener.onPrepared();
					}
				}
			});
		}

		@JavascriptInterface
		public void onProgress(final int position) {
			post(new Runnable() {
				@Override
				public void run() {
					if (mListener != null) {
						mListener.onProgress(position);
					}
				}
			});
		}

		@JavascriptInterface
		public void onStateChange(final int state) {
			// Only the ended state, 0, is acted on; every other state is ignored.
			if (state != STATE_ENDED) {
				return;
			}
			post(new Runnable() {
				@Override
				public void run() {
					releasePlayer();
					if (mListener != null) {
						mListener.onComplete();
					}
				}
			});
		}

		@JavascriptInterface
		public void onError(final int code) {
			Log.e(LOG_TAG, "youtube player error: " + code);
			post(new Runnable() {
				@Override
				public void run() {
					releasePlayer();
					if (mListener != null) {
						mListener.onError();
					}
				}
			});
		}
	}
}
