/*
 * Shows a banner, interstitial or video ad full screen, picking the content from the launching
 * intent's extras. onCreate reads the type and ad view id, then either fetches an existing AdView
 * through EbzBanner or EbzInterstitial or builds a classic or YouTube player from the video
 * bundle. It then locks the orientation and adds the content to a root FrameLayout. onPostCreate
 * tells the ad view it has been expanded or displayed, and onResume and onPause switch
 * interstitial viewability. Closing runs through handleClose, which the AdView calls as this
 * activity's listener; onDestroy detaches the view and listener.
 */
package com.belvabex.sdk.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;
import android.widget.ImageView;

import com.belvabex.sdk.controller.AdController;
import com.belvabex.sdk.controller.util.EbzClassicPlayer;
import com.belvabex.sdk.controller.util.EbzUtils;
import com.belvabex.sdk.controller.util.EbzVideoListener;
import com.belvabex.sdk.controller.util.EbzYoutubePlayer;
import com.belvabex.sdk.interfaces.EbzBanner;
import com.belvabex.sdk.interfaces.EbzInterstitial;
import com.belvabex.sdk.view.AdView;

/**
 * Implements AdView.AdViewActivityListener so the hosted ad view can ask this activity to close
 * through handleClose.
 */
public class EbzFullscreenActivity extends Activity implements AdView.AdViewActivityListener {
	public static String LOG_TAG = "EbzFullscreenActivity";
	
	/**
	 * Values expected in the EBZ_FULLSCREEN_TYPE extra; the launching code must send one of these
	 * or onCreate throws.
	 */
	public static final int BANNER_FULLSCREEN_TYPE = 0;
	public static final int INTERSTITIAL_FULLSCREEN_TYPE = 1;
	public static final int TAB_FULLSCREEN_TYPE = 2;
	public static final int VIDEO_CLASSIC_FULLSCREEN_TYPE = 3;
	public static final int VIDEO_YOUTUBE_FULLSCREEN_TYPE = 4;
	
	public static String EBZ_FULLSCREEN_TYPE = "ebz_fullscreen_type";
	public static String EBZ_ORIENTATION_LOCK = "ebz_orientation_lock";
	public static String EBZ_VIDEO_DATA = "ebz_video_data";
	public static String EBZ_AD_VIEW_ID = "ebz_ad_view_id";
	
	/**
	 * Values for the EBZ_ORIENTATION_LOCK extra, each mapped in onCreate to a sensor-driven
	 * ActivityInfo orientation.
	 */
	public static final int SCREEN_ORIENTATION_ALL = 0;
	public static final int SCREEN_ORIENTATION_PORTRAIT = 1;
	public static final int SCREEN_ORIENTATION_LANDSCAPE = 2;
	
    /**
     * Root container: transparent for ad types so the app shows behind the ad, and set to black
     * for the video types.
     */
    private FrameLayout mAdContentView;
    private int mEbzFullscreenType;
    private AdView mAdView;
    private EbzClassicPlayer mClassicVideo;
    private EbzYoutubePlayer mYoutubeVideo;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Must run before setContentView, because Android rejects window features requested after
        // content is added.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        mAdContentView = new FrameLayout(this);
        mAdContentView.setBackgroundColor(Color.TRANSPARENT);
        
        LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
        
        mAdContentView.setLayoutParams(params);
        
        setContentView(mAdContentView);
        
        Intent intent = getIntent();
        // A missing type extra makes the activity behave as a banner fullscreen.
        mEbzFullscreenType = intent.getIntExtra(EBZ_FULLSCREEN_TYPE, BANNER_FULLSCREEN_TYPE);
        // Id passed to the static lookup of EbzBanner or EbzInterstitial to get the AdView that
        // already exists; it defaults to 0 when absent.
        int adViewId = intent.getIntExtra(EBZ_AD_VIEW_ID, 0);
        
        // Each branch sets at most one of mAdView, mClassicVideo or mYoutubeVideo. The tab type
        // sets none of them, so no content is added for it.
        switch (mEbzFullscreenType) {
	        case BANNER_FULLSCREEN_TYPE:
	        	mAdView = EbzBanner.getBannerAdView(adViewId);
	        	break;
	        case INTERSTITIAL_FULLSCREEN_TYPE:
	        	mAdView = EbzInterstitial.getInterstitialAdView(adViewId);
	        	break;
	        case VIDEO_CLASSIC_FULLSCREEN_TYPE:
	        	Bundle videoBundle = intent.getBundleExtra(EBZ_VIDEO_DATA);
	        	initClassicPlayer(videoBundle);
	        	mAdContentView.setBackgroundColor(Color.BLACK);
	        	break;
	        case VIDEO_YOUTUBE_FULLSCREEN_TYPE:
	        	Bundle youtubeBundle = intent.getBundleExtra(EBZ_VIDEO_DATA);
	        	initYoutubePlayer(youtubeBundle);
	        	mAdContentView.setBackgroundColor(Color.BLACK);
	        	break;
	        case TAB_FULLSCREEN_TYPE:
	        	break;
	        default:
	        	Log.e(LOG_TAG, "Wrong fullscreen type passed to ebzFullscreenActivity");
	        	throw new ExceptionInInitializerError("Wrong fullscreen type passed to ebzFullscreenActivity");
        }
        
        // A missing extra falls to SCREEN_ORIENTATION_ALL and the default branch, leaving rotation
        // free with the sensor.
        int orientation = intent.getIntExtra(EBZ_ORIENTATION_LOCK, SCREEN_ORIENTATION_ALL);
        switch (orientation) {
	        case SCREEN_ORIENTATION_PORTRAIT:
	        	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
	        	break;
	        case SCREEN_ORIENTATION_LANDSCAPE:
	        	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
	        	break;
	        default:
	        	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
	        	break;
        }
        
        if (mAdView != null) {
        	mAdView.setAdViewActivityListener(this);
        	mAdContentView.addView(mAdView);

			// A close button is drawn only when the ad does not supply its own close control.
			// Tapping it goes through notifyClose rather than finishing directly.
			if(!mAdView.shouldUseCustomClose()) {
				ImageView closeButton = mAdView.buildCloseButton();
				closeButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mAdView.notifyClose();
					}
				});

				// 50 dp converted to pixels and rounded, e.g. density 1.5 gives 50*1.5+0.5 = 75.5,
				// cast to 75 px square.
				int padding = (int) (50 * mAdView.getDensity() + 0.5f);
				LayoutParams closeParams = new FrameLayout.LayoutParams(
						padding,
						padding,
						Gravity.RIGHT);
				// Added after the ad view, so the button draws on top of it in the top-right
				// corner.
				mAdContentView.addView(closeButton, closeParams);
			}
        } else if(mClassicVideo != null) {
        	mAdContentView.addView(mClassicVideo);
        	mClassicVideo.playVideo();
        } else if(mYoutubeVideo != null) {
        	mAdContentView.addView(mYoutubeVideo);
        	mYoutubeVideo.playVideo();
        }
    }
    
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        // Runs after onCreate has attached the ad view. It relies on mAdView being non-null for
        // the banner and interstitial types.
        switch (mEbzFullscreenType) {
            case BANNER_FULLSCREEN_TYPE:
            	mAdView.onExpandBanner();
            	break;
            case INTERSTITIAL_FULLSCREEN_TYPE:
            	mAdView.onDisplayInterstitial();
            	break;
        }
    	super.onPostCreate(savedInstanceState);
    }
    
    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
    }
    
    /* 
     * Video player Init
     */
	private void initClassicPlayer(Bundle videoBundle) {
		// The bundle is read for a parcelable under "player_properties" and a URL under
		// "expand_url".
		AdController.PlayerProperties videoFmt = (AdController.PlayerProperties) videoBundle.getParcelable("player_properties"); 
        mClassicVideo = new EbzClassicPlayer(this);
        mClassicVideo.setPlayData(videoFmt, EbzUtils.getData("expand_url", videoBundle));
        LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;
        mClassicVideo.setLayoutParams(params);
        mClassicVideo.setZOrderOnTop(true);
        // Error and completion both end the activity; progress and prepared only log.
        mClassicVideo.setListener(new EbzVideoListener() {
			
			@Override
			public void onProgress(int position) {
				Log.v(LOG_TAG, "video progress: " + position);
			}
			
			@Override
			public void onPrepared() {
				Log.v(LOG_TAG, "video prepared");				
			}
			
			@Override
			public void onError() {
				Log.e(LOG_TAG, "video error");
				finish();
			}
			
			@Override
			public void onComplete() {
				Log.v(LOG_TAG, "video complete");
				finish();
			}
		});
	}
	
	private void initYoutubePlayer(Bundle videoBundle) {
        mYoutubeVideo = new EbzYoutubePlayer(this);
        // Only the URL is passed here; unlike the classic player, no player properties or layout
        // params are set.
        mYoutubeVideo.setYoutubeUrl(EbzUtils.getData("expand_url", videoBundle));
        mYoutubeVideo.setListener(new EbzVideoListener() {
			
			@Override
			public void onProgress(int position) {
				Log.v(LOG_TAG, "video progress: " + position);
			}
			
			@Override
			public void onPrepared() {
				Log.v(LOG_TAG, "video prepared");				
			}
			
			@Override
			public void onError() {
				Log.e(LOG_TAG, "video error");
				finish();
			}
			
			@Override
			public void onComplete() {
				Log.v(LOG_TAG, "video complete");
				finish();
			}
		});
	}
	
	@Override
	public void onBackPressed() {
		// Interstitials close through notifyClose, which ends in handleClose. Video types release
		// their player before the default back handling finishes the activity. Banner and tab
		// types ignore back.
		if(mEbzFullscreenType == INTERSTITIAL_FULLSCREEN_TYPE) {
			mAdView.notifyClose();
		} else if(mEbzFullscreenType == VIDEO_CLASSIC_FULLSCREEN_TYPE) {
			mClassicVideo.releasePlayer();
			super.onBackPressed();
		} else if(mEbzFullscreenType == VIDEO_YOUTUBE_FULLSCREEN_TYPE) {
			mYoutubeVideo.releasePlayer();
			super.onBackPressed();
		}
	}
	
	@Override
	protected void onDestroy() {
		// Null for the video and tab types, which have no ad view to detach.
		if(mAdView != null) {
			mAdContentView.removeView(mAdView);
			// The listener is detached and the view removed before the ad view is told the
			// fullscreen has closed.
			mAdView.removeActivityListener();
			mAdView.onCloseInterstitial();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Viewability follows foreground state only for interstitials: true here and false again
		// in onPause.
		if(mEbzFullscreenType == INTERSTITIAL_FULLSCREEN_TYPE) {
			mAdView.setViewable(true);
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		if(mEbzFullscreenType == INTERSTITIAL_FULLSCREEN_TYPE) {
			mAdView.setViewable(false);
		}
	}

	@Override
	public boolean handleClose() {
		// The ad view is removed from this layout before finishing. Returning true reports to the
		// caller that the close was handled.
		mAdContentView.removeView(mAdView);
		finish();
		return true;
	}
}
