/*
 * Plays a video URL in a VideoView and reports its events to an EbzVideoListener. setPlayData must
 * run before playVideo, which installs the callbacks, starts playback and schedules a progress
 * tick each second. Completion and errors both stop the tick and playback before the listener
 * hears of them.
 */
package com.belvabex.sdk.controller.util;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;
import android.widget.MediaController;
import android.widget.VideoView;

import com.belvabex.sdk.controller.AdController;

/**
 * Plays a video file or stream with the platform's VideoView.
 */
public class EbzClassicPlayer extends VideoView implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
	private static String LOG_TAG = "EbzClassicPlayer";
	private static final int PROGRESS_INTERVAL = 1000;

	private AdController.PlayerProperties mProperties;
	private String mUrl;
	private EbzVideoListener mListener;

	/**
	 * Reposts itself every second once scheduled, whether or not the video is playing, until
	 * releasePlayer removes it; the position is reported only while playing.
	 */
	private final Runnable mProgress = new Runnable() {
		@Override
		public void run() {
			if (isPlaying() && mListener != null) {
				mListener.onProgress(getCurrentPosition());
			}
			postDelayed(this, PROGRESS_INTERVAL);
		}
	};

	public EbzClassicPlayer(Context context) {
		super(context);
	}

	public void setPlayData(AdController.PlayerProperties properties, String url) {
		mProperties = properties;
		mUrl = url;
	}

	public void setListener(EbzVideoListener listener) {
		mListener = listener;
	}

	public void playVideo() {
		Log.d(LOG_TAG, "playVideo: " + mUrl);
		// mProperties must have been set by setPlayData first.
		if (mProperties.showControl) {
			MediaController controller = new MediaController(getContext());
			controller.setAnchorView(this);
			setMediaController(controller);
		}
		setOnPreparedListener(this);
		setOnCompletionListener(this);
		setOnErrorListener(this);
		setVideoURI(Uri.parse(mUrl));
		start();
		postDelayed(mProgress, PROGRESS_INTERVAL);
	}

	public void releasePlayer() {
		removeCallbacks(mProgress);
		stopPlayback();
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// Looping is applied to the MediaPlayer that the VideoView hands over once it is prepared.
		mp.setLooping(mProperties.doLoop);
		if (mListener != null) {
			mListener.onPrepared();
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		releasePlayer();
		if (mListener != null) {
			mListener.onComplete();
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		Log.e(LOG_TAG, "video error: " + what + " " + extra);
		releasePlayer();
		if (mListener != null) {
			mListener.onError();
		}
		// Returning true marks the error as handled, so the VideoView does not also call the
		// completion listener.
		return true;
	}
}
