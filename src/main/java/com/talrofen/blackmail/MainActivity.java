/*
 * Starts the game activity: sets up logging and the shared config, lets DataController read the
 * launching intent, copies the settings into the controllers' statics, then builds the
 * controllers. Lifecycle callbacks are forwarded to the controllers that need them. Answers from
 * billing, video ads and payment handlers are sent to the game page on the UI thread. The device
 * manufacturer decides which store and messaging services are used.
 */
package com.talrofen.blackmail;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import com.talrofen.blackmail.controllers.DataController;
import com.talrofen.blackmail.controllers.SoundController;
import com.talrofen.blackmail.controllers.WebViewController;
import com.talrofen.common.Logger;
import com.talrofen.common.config.BaseAppConfig;
import com.talrofen.common.controllers.ad.IVideoAdvertismentHandler;
import com.talrofen.common.controllers.ad.SponsorPayController;
import com.talrofen.common.controllers.ad.SupersonicAdsController;
import com.talrofen.common.controllers.ad.VideoAdvertismentPartnerQueue;
import com.talrofen.common.controllers.facebook.FacebookController;
import com.talrofen.common.controllers.facebook.IFacebookHandler;
import com.talrofen.common.controllers.iab.AmazonInAppBillingController;
import com.talrofen.common.controllers.iab.GoogleInAppBillingController;
import com.talrofen.common.controllers.iab.IInAppBillingHandler;
import com.talrofen.common.controllers.iab.InAppBillingController;
import com.talrofen.common.controllers.notification.AmazonAdmController;
import com.talrofen.common.controllers.notification.AmazonAdmMessageHandler;
import com.talrofen.common.controllers.notification.DeviceMessagingController;
import com.talrofen.common.controllers.notification.GoogleGcmBroadcastReceiver;
import com.talrofen.common.controllers.notification.GoogleGcmController;
import com.talrofen.common.controllers.rating.AppRatingController;
import com.talrofen.common.main.BaseActivity;
import com.talrofen.common.main.IApplicationHandler;

import org.json.JSONObject;

/**
 * The app's start: shows the game in the web view and joins the controllers that serve its requests.
 */
public class MainActivity extends BaseActivity implements IVideoAdvertismentHandler, IInAppBillingHandler, IFacebookHandler {

	/**
	 * Shared-config key whose absence marks a first run; markAsFirstLoadIsCompleted stores it.
	 */
	private static final String FIRST_LOAD_COMPLETED = "firstLoadCompleted";

	/**
	 * All set in onCreate; the lifecycle methods below use them without null checks, which holds
	 * because onCreate runs first.
	 */
	public InAppBillingController iabController;
	public VideoAdvertismentPartnerQueue videoAdvertismentPartnerQueue;
	public SoundController soundController;
	public AppRatingController appRatingController;
	public FacebookController facebookController;
	public WebViewController webViewController;
	public SupersonicAdsController supersonicAdsController;
	public SponsorPayController sponsorPayController;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger.init("Blackmail");
		Logger.debug("MA -> onCreate");
		// BaseAppConfig needs init before any read or write; isFirstRun reads through it.
		BaseAppConfig.init(this);
		// BaseActivity.reportError is static, so the handler is an object of its own
		applicationHandler = new IApplicationHandler() {
			// Errors reported through this handler are only logged.
			public void reportError(Exception exception) {
				Logger.error("MA -> reportError: " + exception);
			}
		};

		setContentView(R.layout.activity_main);

		// Runs before applyConfig, so any AppConfig values changed while handling the intent are
		// the ones copied into the controllers.
		new DataController(this).controlIntent(getIntent().getScheme(), getIntent());
		applyConfig();

		DeviceMessagingController deviceMessagingController;
		// An Amazon manufacturer gets Amazon billing and ADM; any other device gets Google billing
		// and GCM.
		if (BaseAppConfig.isPlatformAmazon()) {
			iabController = new AmazonInAppBillingController(this, this);
			deviceMessagingController = new AmazonAdmController(this);
		} else {
			iabController = new GoogleInAppBillingController(this, this);
			deviceMessagingController = new GoogleGcmController(this);
		}
		// Both are started here; iabController is also driven by onResume, onActivityResult and
		// onDestroy.
		iabController.onCreate();
		deviceMessagingController.onCreate();

		appRatingController = new AppRatingController(this);
		facebookController = new FacebookController(this, savedInstanceState, this);
		sponsorPayController = new SponsorPayController(this);
		supersonicAdsController = new SupersonicAdsController(this);
		videoAdvertismentPartnerQueue = new VideoAdvertismentPartnerQueue(this, this);
		soundController = new SoundController(this);
		// Built last, after applyConfig has set the statics it reads.
		webViewController = new WebViewController(this);
	}

	/**
	 * Hands the settings on to the statics that the controllers read.
	 */
	private void applyConfig() {
		// Copies values once: a later change to AppConfig does not reach these statics unless
		// applyConfig runs again.
		WebViewController.prefix = AppConfig.prefix;
		WebViewController.defaultServer = AppConfig.defaultServer;
		WebViewController.gameUrl = AppConfig.gameUrl;
		WebViewController.paymentUrl = AppConfig.paymentUrl;
		WebViewController.urlParameters = AppConfig.urlParameters;
		WebViewController.APP_REQUEST_PREFIX = AppConfig.appRequestPrefix;
		WebViewController.gameResourceServerUrlWithPrefix = AppConfig.prefix + AppConfig.gameResourceServerUrl;
		WebViewController.gameResourceMobileUrlWithPrefix = AppConfig.prefix + AppConfig.gameResourceMobileUrl;
		WebViewController.URL_CDN = AppConfig.cdnAssetFolder;
		WebViewController.URL_MOBILE_CDN = AppConfig.mobileCdnAssetFolder;

		InAppBillingController.isDebugMode = AppConfig.isDebugMode;
		GoogleInAppBillingController.GOOGLE_IAB_PUBLIC_KEY = AppConfig.googleIabPublicKey;

		SponsorPayController.sponsorPayOfferwallAppId = AppConfig.sponsorPayOfferwallAppId;
		SponsorPayController.sponsorPayOfferwallKey = AppConfig.sponsorPayOfferwallKey;
		SponsorPayController.sponsorPayVideoAppId = AppConfig.sponsorPayVideoAppId;
		SponsorPayController.sponsorPayVideoKey = AppConfig.sponsorPayVideoKey;
		SupersonicAdsController.supersonicAdsOfferwallAppKey = AppConfig.supersonicAdsOfferwallAppKey;
		SupersonicAdsController.supersonicAdsVideoAppKey = AppConfig.supersonicAdsVideoAppKey;
		SupersonicAdsController.supersonicAdsMaxVideoLength = AppConfig.supersonicAdsMaxVideoLength;

		// The app id comes from the string resource, not AppConfig, so loadFromQueryString cannot
		// change it.
		FacebookController.Facebook_APP_ID = getString(R.string.app_id);

		GoogleGcmController.GCM_SENDER_ID = AppConfig.gcmSenderId;
		// Both messaging handlers get MainActivity as their class and the same notification icon.
		GoogleGcmBroadcastReceiver.cls = MainActivity.class;
		GoogleGcmBroadcastReceiver.notificationIconId = R.drawable.ic_stat_notification;
		AmazonAdmMessageHandler.cls = MainActivity.class;
		AmazonAdmMessageHandler.notificationIconId = R.drawable.ic_stat_notification;
		AmazonAdmMessageHandler.intentActionId = R.string.intent_msg_action;

		// The rating prompt thresholds, 5 launches and 3 days by default.
		AppRatingController.LAUNCH_UNTIL_PROMPT = AppConfig.launchUntilPrompt;
		AppRatingController.DAYS_UNTIL_PROMPT = AppConfig.daysUntilPrompt;
		AppRatingController.APP_PACKAGE_NAME = getPackageName();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Logger.debug("MA -> onActivityResult: requestCode=" + requestCode + ", resultCode=" + resultCode);
		// Billing gets first claim on a result; if it returns true the result is consumed and
		// nothing else sees it.
		if (iabController.onActivityResult(requestCode, resultCode, data))
			return;
		// SponsorPay's video result stops here too, so neither the base class nor Facebook sees
		// it.
		if (requestCode == SponsorPayController.sponsorPayVideoActivityRequestCode) {
			sponsorPayController.onActivityResult(requestCode, resultCode, data);
			return;
		}
		// Every other result goes to the base class and then to Facebook.
		super.onActivityResult(requestCode, resultCode, data);
		facebookController.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onStart() {
		super.onStart();
		facebookController.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		iabController.onResume();
		supersonicAdsController.onResume();
		facebookController.activateApp();
	}

	@Override
	protected void onPause() {
		supersonicAdsController.onPause();
		super.onPause();
	}

	@Override
	protected void onStop() {
		facebookController.onStop();
		super.onStop();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		facebookController.onSaveInstanceState(outState);
	}

	@Override
	protected void onDestroy() {
		iabController.onDestroy();
		supersonicAdsController.onDestroy();
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back is not passed on to the default handling, so it does not finish the activity;
			// the web view controller decides what it does.
			webViewController.handleBackButtonPress();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean isFirstRun() {
		// True until markAsFirstLoadIsCompleted stores the flag; the default false makes a fresh
		// install a first run.
		return !BaseAppConfig.getSharedConfigBoolean(FIRST_LOAD_COMPLETED, false);
	}

	public void markAsFirstLoadIsCompleted() {
		BaseAppConfig.setSharedConfigBoolean(FIRST_LOAD_COMPLETED, true);
	}

	@Override
	public boolean isAppOnForeground() {
		ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		// getRunningAppProcesses can return null; the app then counts as not in the foreground.
		if (activityManager.getRunningAppProcesses() == null)
			return false;
		for (ActivityManager.RunningAppProcessInfo process : activityManager.getRunningAppProcesses()) {
			// Only this package's own process counts, and only at foreground importance.
			if (process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND && process.processName.equals(getPackageName()))
				return true;
		}
		return false;
	}

	public void closeApp() {
		Logger.debug("MA -> closeApp");
		// finish ends this activity only.
		finish();
	}

	@Override
	public void requestVideo(JSONObject data) {
		sendToPage(data, GeneralEnums.REQUESTVIDEO);
	}

	@Override
	public void showVideo(JSONObject data) {
		sendToPage(data, GeneralEnums.SHOWVIDEO);
	}

	@Override
	public void createPaymentOptions(JSONObject obj) {
		sendToPage(obj, GeneralEnums.CREATEPAYMENTOPTIONS);
	}

	@Override
	public void onPaymentResult(JSONObject obj) {
		// Payment results go to the page under the BUYINTENT action.
		sendToPage(obj, GeneralEnums.BUYINTENT);
	}

	@Override
	public void openGameWithFacebokLogin(String id, String accessToken) {
		webViewController.openGameWithFacebokLogin(id, accessToken);
	}

	// The web view is used on the main thread only; answers from other threads are posted there.
	private void sendToPage(final JSONObject obj, final GeneralEnums action) {
		// runOnUiThread runs the send at once when already on the main thread, and queues it
		// otherwise.
		runOnUiThread(new Runnable() {
			public void run() {
				WebViewController.sendResponseToWebClient(obj, action.toString());
			}
		});
	}
}
