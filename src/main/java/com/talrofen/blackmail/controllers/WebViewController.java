package com.talrofen.blackmail.controllers;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.adjust.sdk.Adjust;
import com.amazon.android.webkit.AmazonWebKitFactories;
import com.amazon.android.webkit.AmazonWebKitFactory;
import com.amazon.android.webkit.AmazonWebResourceResponse;
import com.amazon.android.webkit.AmazonWebSettings;
import com.amazon.android.webkit.AmazonWebView;
import com.amazon.android.webkit.AmazonWebViewClient;
import com.talrofen.blackmail.AppConfig;
import com.talrofen.blackmail.GeneralEnums;
import com.talrofen.blackmail.MainActivity;
import com.talrofen.blackmail.R;
import com.talrofen.common.Logger;
import com.talrofen.common.config.BaseAppConfig;
import com.talrofen.common.controllers.iab.InAppBillingController;
import com.talrofen.common.controllers.notification.DeviceMessagingController;
import com.talrofen.common.controllers.web.JavaScriptInterface;
import com.talrofen.common.controllers.web.MyWebChromeClient;
import com.talrofen.common.main.BaseActivity;
import com.talrofen.common.util.DeviceInfo;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class initializes the AmazonWebView and loads the game from the server.
 * This class manages the communication between the app and the html file loaded in the AmazonWebView.
 */

@SuppressLint({ "SetJavaScriptEnabled", "JavascriptInterface" })
public class WebViewController extends AmazonWebViewClient {

	// Scheme put in front of every URL built here: the game URL, the payment URL and the host
	// compared in the Facebook login check.
	public static String prefix = "https://";
	// Subdomain that loadGame puts in front of gameUrl; null, empty or "none" means gameUrl is
	// used without a subdomain.
	public static String defaultServer = "www";
	// Game host and path without a scheme; shouldOverrideUrlLoading also uses it to decide which
	// links stay in the view.
	public static String gameUrl;
	// Payment host without a scheme; on the live server, the server ID from the LOADGAME request
	// is added as its subdomain.
	public static String paymentUrl;
	// Query text appended to the game URL and to Facebook return URLs, without the leading ? or &.
	public static String urlParameters;
	// The view that every static send method writes to; it is set only by the constructor, so
	// those methods need an instance to exist first.
	public static AmazonWebView webView;
	// Asset folder that takes the place of gameResourceServerUrlWithPrefix when
	// shouldInterceptRequest maps a URL to a file; URL_MOBILE_CDN does the same for the mobile
	// prefix.
	public static String URL_CDN;
	public static String URL_MOBILE_CDN;
	// Scheme of the URLs the page uses to call the app; while it is null, onLoadResource handles
	// nothing.
	public static String APP_REQUEST_PREFIX;

	// Last constructed controller; the reload button in the static showReloadDialogue reloads
	// through it.
	public static WebViewController Instance;

	private MainActivity mainActivityInstance;

	// Process-wide flag so the factory is initialized once; it stays false in a render process, so
	// a later construction tries again.
	private static boolean sFactoryInit = false;
	private AmazonWebKitFactory factory = null;
	// Set by stopGameLoadTimer and read when the countdown ends; nothing here sets it back to
	// false, so once true, every later countdown finish does nothing.
	private static boolean isGameLoaded = false;
	// Set when onReceivedError shows the dialog, so that the following onPageFinished neither
	// shows a second dialog nor hides the splash; the reload button clears it.
	private static boolean IsErrorPage = false;
	// Replaced by a new countdown on every loadGame; the dialog cancels it while open and restarts
	// it from either button.
	public static CountDownTimer gameloadTimer;

	private ProgressBar progressBar;
	private TextView progressText;
	// Step counter of the ticker thread; each startProgressIndicator resets it to 0.
	private static int myProgress;
	// Loop value of the ticker thread; the loop ends when it reaches 1000, and it is reset to 0
	// through the handler.
	private int progressStatus = 0;
	private Handler progressBarHandler = new Handler();
	// Guards against stacked dialogs: showReloadDialogue does nothing while this is true.
	public static Boolean isDialogShown = false;

	// Last URL, other than the login page, that was allowed to load in the view; the back button
	// uses it to leave the login page.
	private String previousGameUrl = null;
	// Facebook return URL; it is also kept in shared config under the key fbLoginReturnUrl, which
	// openGameWithFacebokLogin reads back.
	private String fbLoginReturnUrl = null;
	/**
	 * The game url with the url parameters appended, for example
	 * name.example/?cmd=10&dft=1
	 */
	private String domainUrlWithParameter = null;
	// Decides which image hideSplashScreen hides: imageView1 on the first call, imageView2 on
	// every call after that.
	private boolean isFirstLoading = true;

	// Full resource URL prefix that shouldInterceptRequest matches and replaces with URL_CDN; the
	// mobile field below pairs with URL_MOBILE_CDN.
	public static String gameResourceServerUrlWithPrefix;
	public static String gameResourceMobileUrlWithPrefix;

	/**
	 * A temporary variable to save the game data hash, when it is sent from the
	 * server.
	 */
	private String tempGameDataHash = "";

	public WebViewController(MainActivity mainAct) {
		mainActivityInstance = mainAct;
		Logger.debug("WVC -> WebViewController: Initializing");
		
		// Published before loadGame runs, so that a reload from the dialog already has an instance
		// to call.
		Instance = this;

		// The factory must be ready before the view is looked up and initialized with it.
		initWebviewFactory();
		webView = (AmazonWebView) mainActivityInstance.findViewById(R.id.webView1);
		factory.initializeWebView(webView, 0xffffff, false, null);
		webView.getSettings().setJavaScriptEnabled(true);

		webView.getSettings().setLoadWithOverviewMode(true);
		webView.getSettings().setUseWideViewPort(true);

		
		// This controller receives page and navigation events, and the bridge object becomes
		// visible to page scripts under the name Android.
		webView.setWebViewClient(this);
		webView.setWebChromeClient(new MyWebChromeClient());
		webView.getSettings().setDomStorageEnabled(true);
		webView.addJavascriptInterface(new JavaScriptInterface(mainActivityInstance), "Android");
		webView.getSettings().setRenderPriority(AmazonWebSettings.RenderPriority.HIGH);

		// Loading starts at once, so gameUrl, urlParameters and the server fields must already be
		// set.
		loadGame();
	}

	// Gets the default factory; only the first time, and only outside a render process, does it
	// also initialize the factory and turn on cookies.
	private void initWebviewFactory() {

		if (!sFactoryInit) {
			factory = AmazonWebKitFactories.getDefaultFactory();
			if (!factory.isRenderProcess(mainActivityInstance)) {
				factory.initialize(mainActivityInstance);
				// Enable cookies
				factory.getCookieManager().setAcceptCookie(true);
				sFactoryInit = true;
			}
		} else {
			factory = AmazonWebKitFactories.getDefaultFactory();
		}

	}

	/**
	 * Send a response to the web client.
	 * 
	 * @param obj Response data.
	 */
	public static void sendResponseToWebClient(JSONObject obj) {
		// The JSON text is placed into the script as an object literal, so the page's
		// responseFromAppAsObject receives an object rather than a string.
		webView.loadUrl("javascript: responseFromAppAsObject(" + obj.toString() + ");");
		Logger.debug("WVC: A response is sent to web server : " + obj.toString());
	}

	public static void sendResponseToWebClient(JSONObject obj, String requestAction) {
		// The action name is inserted as written, without quotes, as the second argument after the
		// JSON object.
		webView.loadUrl("javascript: responseFromAppAsObject(" + obj.toString() + "," + requestAction + ");");
		Logger.debug("WVC: A response is sent to web server : action= " + requestAction + "  response= " + obj.toString());
	}

	/**
	 * Send a call to the web client without a request from the web server.
	 * 
	 * @param obj Call data.
	 */
	public static void sendCallToWebClient(JSONObject obj) {
		// Calls the page's callFromApp instead of the response function, for messages the app
		// starts on its own, such as the back button.
		webView.loadUrl("javascript: callFromApp(" + obj.toString() + ");");
		Logger.debug("WVC: A call is sent to web server : " + obj.toString());
	}

	/**
	 * Shows the progress indicator on the loading screen. 
	 */
	public void startProgressIndicator() {
		Logger.debug("WVC -> startProgressIndicator: Progress indicator will be shown");
		// Restarts the shared step counter from 0 for this indicator.
		myProgress = 0;
		progressBar = (ProgressBar) mainActivityInstance.findViewById(R.id.myProgress);
		progressText = (TextView) mainActivityInstance.findViewById(R.id.progressText);
		progressBar.setVisibility(View.VISIBLE);
		progressText.setVisibility(View.VISIBLE);
		if (mainActivityInstance.isFirstRun()) {
			progressText.setText(R.string.loading_text_firstrun);
		} else {
			progressText.setText(R.string.loading_text1);
		}
		
		// The one-second sleeps run on a background thread; hiding the bar is posted through the
		// Handler that was created with this controller.
		new Thread(new Runnable() {
			public void run() {
				// Runs until a step returns 1000 or more, which is about 1000 seconds from a fresh
				// start; hideSplashScreen usually hides the bar long before that.
				while (progressStatus < 1000) {
					progressStatus = performTask();

				}
				progressBarHandler.post(new Runnable() {
					public void run() {
						progressBar.setVisibility(View.GONE);
						// Resetting here lets the thread of the next indicator run its loop again.
						progressStatus = 0;
					}

				});
			}

			// Sleeps 1s per step so the progress advances slowly
			private int performTask() {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				return ++myProgress;
			}
		}).start();
	}

	/**
	 * Show a reload dialog, e.g. when the load did not finish in 50 seconds
	 * or an error page was loaded.
	 * 
	 * @param mContext Context instance from the MainActivity.
	 * @param title Title of the message popup.
	 * @param message Message text displayed in the popup.
	 * @param buttonYesText Text displayed on the reload button.
	 * @param buttonNoText Text displayed on the cancel button.
	 */
	public static void showReloadDialogue(Context mContext, String title, String message, String buttonYesText, String buttonNoText) {
		Logger.debug("WVC -> showReloadDialogue: Reload dialogue will be shown");
		// Only one dialog at a time: a timeout or error while the dialog is open is dropped.
		if (!isDialogShown) {
			isDialogShown = true;
			// The countdown is stopped while the user decides; loadGame must already have created
			// gameloadTimer.
			gameloadTimer.cancel();
			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			builder.setMessage(message).setTitle(title).setIcon(mContext.getApplicationInfo().icon).setCancelable(false).setPositiveButton(buttonYesText, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Clearing IsErrorPage lets the next onPageFinished check the title again;
					// loadGame creates and starts a fresh countdown, and the start below restarts
					// that new one.
					isDialogShown = false;
					IsErrorPage = false;
					WebViewController.Instance.loadGame();
					dialog.dismiss();

					gameloadTimer.start();
				}
			}).setNeutralButton(buttonNoText, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					isDialogShown = false;

					dialog.dismiss();

					// Cancel keeps the current page but restarts the countdown, so the dialog can
					// come back after another 50 seconds unless the game has reported ready.
					gameloadTimer.start();
				}
			});
			AlertDialog alert = builder.create();
			alert.show();
		}
	}

	/**
	 * Start the game loading timer. It starts once the game loading operation 
	 * has been started.
	 */
	private void startGameLoadTimer() {
		Logger.debug("WVC -> startGameLoadTimer: Timer will be started");
		// 50000 ms in total with 1000 ms ticks; the ticks are unused and only the finish matters.
		gameloadTimer = new CountDownTimer(50000, 1000) {
			@Override
			public void onTick(long millisUntilFinished) {
			}

			@Override
			public void onFinish() {
				// GAMEREADY sets isGameLoaded through stopGameLoadTimer; if it is still false
				// after 50 seconds, the user is offered a reload.
				if (!isGameLoaded) {

					String title = mainActivityInstance.getResources().getString(R.string.loading_warning_title);
					String message = mainActivityInstance.getResources().getString(R.string.loading_warning_text);
					String buttonYesText = mainActivityInstance.getResources().getString(R.string.loading_warning_button_reload);
					String buttonNoText = mainActivityInstance.getResources().getString(R.string.loading_warning_button_cancel);
					WebViewController.showReloadDialogue(mainActivityInstance, title, message, buttonYesText, buttonNoText);

				}
			}
		}.start();
	}

	/**
	 * Stop the game loading timer. Stopped once the game was loaded.
	 */
	public static void stopGameLoadTimer() {
		Logger.debug("WVC -> stopGameLoadTimer: Game is loaded");
		// Setting the flag also makes the finish of any later countdown do nothing.
		isGameLoaded = true;
		gameloadTimer.cancel();
	}

	/**
	 * Start to load the game on the web view. 
	 */
	public void loadGame() {
		Logger.debug("WVC -> loadGame: Game will be loaded");
		
		startProgressIndicator();		
		startGameLoadTimer();
		// Parameters follow "/?" unless gameUrl already contains one, in which case they are
		// joined with "&"; for example, gameUrl "a.example/?x=1" with urlParameters "cmd=10" gives
		// "a.example/?x=1&cmd=10".
		String parameterToAdd = "/?" + urlParameters;
		if (gameUrl.contains("/?"))
			parameterToAdd = "&" + urlParameters;

		// Kept without scheme or subdomain, so the FACEBOOKLOGIN branch can splice it into a
		// return URL.
		domainUrlWithParameter = gameUrl + parameterToAdd;
		String targetURL;
		if (defaultServer != null && !defaultServer.isEmpty() && !defaultServer.equals("none"))
			targetURL = prefix + defaultServer + '.' + gameUrl + parameterToAdd;
		else
			targetURL = prefix + gameUrl + parameterToAdd;
	
		Logger.debug("WVC -> loadGame: Loading URL='" + targetURL +"'");
		webView.loadUrl(targetURL);
	}

	public void loadPreviousGameURL() 
	{
		Logger.debug("WVC -> loadPreviousGameURL: Loading URL='" + previousGameUrl +"'");
		// previousGameUrl is set only once shouldOverrideUrlLoading has let a non-login URL load
		// in the view.
		webView.loadUrl(previousGameUrl);
	}

	/**
	 * Load the game with Facebook login information.
	 * @param user_id  The platform user ID.
	 * @param access_token The access token that was used to verify the user’s identity.
	 */
	public void openGameWithFacebokLogin(String user_id, String access_token) 
	{
		Logger.debug("MWC -> openGameWithFacebokLogin: Preparing game load with user_id='" + user_id +"'");
		// The second splash image and the indicator cover the view until hideSplashScreen runs on
		// the next good page or on GAMEREADY.
		showProgressImage();
		startProgressIndicator();

		// Reads the return URL stored by the FACEBOOKLOGIN request; when none is stored, nothing
		// is loaded and the progress image stays visible.
		fbLoginReturnUrl =  BaseAppConfig.getSharedConfigString("fbLoginReturnUrl", null);
		if (fbLoginReturnUrl != null) {
			// The credentials are appended as extra query parameters, so the stored URL needs a
			// query already; for example, h/?a=1 with user 5 and token t gives
			// h/?a=1&platform_user_id=5&access_token=t.
			String completeUrl = String.format("%s&platform_user_id=%s&access_token=%s", fbLoginReturnUrl, user_id, access_token);
			webView.loadUrl(completeUrl);
		}
	}

	@Override
	public void onLoadResource(AmazonWebView view, String url) {
		// Expected form: <prefix>://requestToApp/?ACTION!;!;param1;;param2
		if (APP_REQUEST_PREFIX != null && url.startsWith(APP_REQUEST_PREFIX + "://requestToApp") && url.contains("!;!;")) {
			Logger.debug("WVC -> onLoadResource");
			String[] separated = url.split("!;!;");
			String action = separated[1];
			String params = separated[2];

			processRequest(action, params);
		}
	}

	/**
	 * Process the requests from the web html.
	 * 
	 * @param requestAction Type of the action. This is more crucial than data.
	 * @param requestParams Data related with the action. Not all requests have 
	 * data attached. 
	 */
	private void processRequest(String requestAction, String requestParams) {
	
		// Parameters longer than 100 characters are shortened in the log only; the full string is
		// still processed.
		Logger.debug("WVC -> processRequest: requestAction='" + requestAction + "', requestParams='" + ((requestParams != null && requestParams.length() > 100) ? requestParams.substring(0, 100) : requestParams) + "'");
		
		// Each branch reads its parameters by position from a ";;" split; an action that matches
		// no branch is ignored.
		if (requestAction.equals(GeneralEnums.LOADGAME.toString())) {
			String[] params = requestParams.split(";;");
			InAppBillingController.userId = params[0];
			InAppBillingController.serverID = params[1];
			if (AppConfig.isLiveServer) {
				InAppBillingController.paymentUrl = prefix + InAppBillingController.serverID  + "." + paymentUrl;
			} else {
				InAppBillingController.paymentUrl = prefix + paymentUrl;
			}
				
			BaseAppConfig.setSharedConfigString("userID", InAppBillingController.userId);
			BaseAppConfig.setSharedConfigString("serverID", InAppBillingController.serverID);
			
			// The reply gives the page the platform, the messaging registration ID and device
			// details, tagged with the LOADGAME action name.
			JSONObject temp = new JSONObject();
			try {
				temp.put("environment", AppConfig.getPlatform());
				temp.put("register_id", DeviceMessagingController.regid);
				temp.put("device_os", DeviceInfo.getAndroidVersion());
				temp.put("device_name", DeviceInfo.getDeviceName());
				sendResponseToWebClient(temp, GeneralEnums.LOADGAME.toString());
				
			} catch (JSONException e) {
				Logger.debug("JSONException : " + e.getMessage());
				e.printStackTrace();
				BaseActivity.reportError(e);
			}

		} else if (requestAction.equals(GeneralEnums.BUYINTENT.toString())) {
			String[] params = requestParams.split(";;");
			String itemOfferId = null;
			// The offer ID is optional: it is taken only when exactly two parameters arrive,
			// otherwise null is passed.
			if (params.length == 2)
				itemOfferId = params[1];

			String nativeId = params[0];
			mainActivityInstance.iabController.buyProduct(nativeId, itemOfferId);

		}
		// Create native payment options requests from JS
		else if (requestAction.equals(GeneralEnums.CREATEPAYMENTOPTIONS.toString())) {
			String[] params = requestParams.split(";;");
			// All parameters are handed on as one array, in the order the page sent them.
			mainActivityInstance.iabController.createNativePaymentOptions(params);
		}  else if (requestAction.equals(GeneralEnums.REGISTER.toString())) {
			// Nothing to do for registration requests

		} else if (requestAction.equals(GeneralEnums.REQUESTVIDEO.toString())) {

			String[] params = requestParams.split(";;");

			String videoPartner = params[0];
			String userId = params[1];
			mainActivityInstance.videoAdvertismentPartnerQueue.requestVideo(userId);

		} else if (requestAction.equals(GeneralEnums.SHOWVIDEO.toString())) {

			String[] params = requestParams.split(";;");

			String locale = params[0];
			String userId = params[1];
			String videoAdvertisementId = params[2];
			mainActivityInstance.videoAdvertismentPartnerQueue.showVideo(locale, userId, videoAdvertisementId);

		} else if (requestAction.equals(GeneralEnums.SOUNDPLAY.toString())) {

			String[] params = requestParams.split(";;");

			String soundName = params[0];
			String extension = params[1];
			// Looping is on only for the exact text "true"; any other value, "TRUE" included,
			// plays once.
			Boolean looped = params[2].equals("true");
			mainActivityInstance.soundController.playSound(soundName, extension, looped);
		} else if (requestAction.equals(GeneralEnums.MUSICPLAY.toString())) {

			String[] params = requestParams.split(";;");

			String soundName = params[0];
			String extension = params[1];
			Boolean looped = params[2].equals("true");
			mainActivityInstance.soundController.playMusic(soundName, extension, looped);
		} else if (requestAction.equals(GeneralEnums.MUSICSTOP.toString())) {

			mainActivityInstance.soundController.stopMusic();
		} else if (requestAction.equals(GeneralEnums.OPENRATEDIALOG.toString())) {

			String parameters = requestParams;

			try {
				// The whole parameter string is decoded before the split, so the five texts can
				// carry URL-encoded characters.
				parameters = URLDecoder.decode(parameters, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				BaseActivity.reportError(e);
			}

			String[] params = parameters.split(";;");

			String title = params[0];
			String message = params[1];
			String buttonYesText = params[2];
			String buttonNoText = params[3];
			String buttonLaterText = params[4];
			Boolean testWithOutConfig = false;
			// A sixth parameter is optional and counts as true only for the exact text "true".
			if (params.length > 5)
				testWithOutConfig = params[5].equals("true");
			mainActivityInstance.appRatingController.showRateDialog(mainActivityInstance, title, message, buttonYesText, buttonNoText, buttonLaterText, testWithOutConfig);

		} else if (requestAction.equals(GeneralEnums.FACEBOOKLOGIN.toString())) {
			String[] params = requestParams.split(";;");
			fbLoginReturnUrl = params[0];

			// A return URL on the local host named here has that host and its "/?" replaced by the
			// game URL with parameters plus "&"; any other URL gets urlParameters inserted after
			// each "/?", so h/?a=1 becomes h/?cmd=10&a=1.
			if (fbLoginReturnUrl.contains("www.blackmail.local"))
				fbLoginReturnUrl = fbLoginReturnUrl.replace("www.blackmail.local/?", domainUrlWithParameter +"&");
			else {
				fbLoginReturnUrl = fbLoginReturnUrl.replace("/?", "/?" + urlParameters + "&");
			}

			// The access token is appended to the return URL, so it must stay on the game's site
			String gameHost = Uri.parse(prefix + gameUrl).getHost();
			String returnHost = Uri.parse(fbLoginReturnUrl).getHost();
			if (returnHost == null || !(returnHost.equals(gameHost) || returnHost.endsWith("." + gameHost))) {
				Logger.warn("WVC -> processRequest: Facebook - return URL outside the game refused: '" + fbLoginReturnUrl + "'");
				return;
			}

			// Only a URL that passed the check is stored, and openGameWithFacebokLogin reads it
			// from this key.
			BaseAppConfig.setSharedConfigString("fbLoginReturnUrl", fbLoginReturnUrl);
			Logger.debug("WVC -> processRequest: Facebook - fbLoginReturnUrl='" + fbLoginReturnUrl +"'");

			mainActivityInstance.facebookController.startFacebookLogin();
		} else if (requestAction.equals(GeneralEnums.FACEBOOKSHARE.toString())) {

			String parameters = requestParams;

			try {
				// If decoding fails, the error is reported and the raw string is split instead.
				parameters = URLDecoder.decode(parameters, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				BaseActivity.reportError(e);
			} catch (Exception e) {
				e.printStackTrace();
				BaseActivity.reportError(e);
			}
			String[] params = parameters.split(";;");

			String caption = params[0];
			String name = params[1];
			String description = params[2];
			String pictureURL = params[3];
			String invitationLink = params[4];
			mainActivityInstance.facebookController.publishFeed(caption, name, description, pictureURL, invitationLink);

		} else if (requestAction.equals(GeneralEnums.GAMEDATAHASHCHECK.toString())) {

			String[] params = requestParams.split(";;");
			String GameDataHash = params[0];
			String savedGameDataHash = BaseAppConfig.getSharedConfigString("gameDataHash", "");

			String gameData = "";
			Boolean result = false;
			// A saved hash that matches means the cached file is current, so its content is
			// returned; otherwise the new hash is held until the next SAVEGAMEDATA stores it along
			// with the data.
			if (GameDataHash.equals(savedGameDataHash)) {
				gameData = getGameData();
				result = true;
			} else {
				tempGameDataHash = GameDataHash;
			}

			JSONObject temp = new JSONObject();
			try {
				temp.put("result", result);
				// The cached text must parse as a JSON object; if parsing fails, the error is
				// logged and the reply is sent with only the result field.
				if (result)
					temp.put("data", new JSONObject(gameData));
				else
					temp.put("data", new JSONObject());
			} catch (JSONException e) {

				Logger.debug("JSONException : " + e.getMessage());
				e.printStackTrace();
			}
			sendResponseToWebClient(temp, GeneralEnums.GAMEDATAHASHCHECK.toString());
		} else if (requestAction.equals(GeneralEnums.SAVEGAMEDATA.toString())) {
			String[] params = requestParams.split(";;");
			String gameData = params[0];
			try {

				try {
					// The data arrives URL-encoded and is decoded before writing; saveGameData
					// also records the hash held from the last mismatched check.
					gameData = URLDecoder.decode(gameData, "UTF-8");
					saveGameData(gameData);
				} catch (UnsupportedEncodingException e) {
					BaseActivity.reportError(e);
					e.printStackTrace();
				}

			} catch (Exception e) {
				BaseActivity.reportError(e);
				e.printStackTrace();
			}
		} else if (requestAction.equals(GeneralEnums.FACEBOOKLOGOUT.toString())) {
			Logger.debug("WVC -> processRequest: FacebookLogout");
			mainActivityInstance.facebookController.endSession();
			// Removes the stored return URL and reloads the game with its usual parameters.
			mainActivityInstance.webViewController.openGameWithFacebokLogout();
		}else if (requestAction.equals(GeneralEnums.GAMEREADY.toString())) {
			// The page's ready signal ends the timeout watch and removes the splash.
			stopGameLoadTimer();
			hideSplashScreen();
		}else if (requestAction.equals(GeneralEnums.CLOSEAPP.toString())) {
			mainActivityInstance.closeApp();			
		}else if (requestAction.equals(GeneralEnums.REQUESTOFFERWALL.toString())) {
			String[] params = requestParams.split(";;");
			String userId = params[0];			
			String currencyName = params[1];
			// Without a third parameter the default partner is used; only the exact name tested
			// below selects the other controller, and any other name falls back to the default.
			String offerWallPartner = "sponsorpay";
			if(params.length >= 3){								
				offerWallPartner = params[2];
			}
			if(offerWallPartner.equals("supersonic")) {
				mainActivityInstance.supersonicAdsController.showOfferwall(userId);				
			}
			else {
				mainActivityInstance.sponsorPayController.requestOfferwall(currencyName, userId);
			}
		}else if (requestAction.equals(GeneralEnums.SHOWINTERSTITIALAD.toString())) {
			// Interstitial ads are not handled
		} else if (requestAction.equals(GeneralEnums.TRACKEVENT.toString())) {
			String[] params = requestParams.split(";;");
			String eventToken = params[0];
			if(eventToken != null)
				Adjust.trackEvent(eventToken);		
		}

	}

	/**
	 * Save the data related to the game's the state.
	 * 
	 * @param gameData Game data object encoded in string.
	 */
	private void saveGameData(String gameData) {
		Logger.debug("WVC -> saveGameData: Game data will be saved");
		String filename = "gameDataCache";
		// MODE_PRIVATE replaces the file content on each save, so only the latest state is kept.
		try (OutputStreamWriter outputStreamWriter = new OutputStreamWriter(mainActivityInstance.openFileOutput(filename, mainActivityInstance.MODE_PRIVATE))) {
			outputStreamWriter.write(gameData);
			outputStreamWriter.close();
			// The hash is stored only after the write has succeeded, so the saved hash never
			// points to data that was not written.
			BaseAppConfig.setSharedConfigString("gameDataHash", tempGameDataHash);
		} catch (IOException e) {
			Logger.error("File write failed: " + e.toString());
			BaseActivity.reportError(e);
		}
	}

	/**
	 * Get the data related to the game's state from the local storage for 
	 * later use. 
	 * 
	 * @return Game data as string.
	 */
	private String getGameData() {
		Logger.debug("WVC -> getGameData: Getting game data");
		String gameData = "";
		String filename = "gameDataCache";
		try {

			InputStream inputStream = mainActivityInstance.openFileInput(filename);

			if (inputStream != null) {
				InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
				BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
				String receiveString = "";

				// Only the first line is read, so the data must be saved as a single line; with no
				// file, an empty string is returned and the error is reported.
				if ((receiveString = bufferedReader.readLine()) != null) {
					gameData = receiveString;
				}

				inputStream.close();
			}
		} catch (FileNotFoundException e) {
			Logger.error("Login Activity: File not found: " + e.toString());
			BaseActivity.reportError(e);
		} catch (IOException e) {
			Logger.error("Login Activity: Can not read file: " + e.toString());
			BaseActivity.reportError(e);
		}
		return gameData;
	}

	@Override
	public void onPageFinished(AmazonWebView view, String url) {

		// Runs for every finished page, error pages included.
		mainActivityInstance.markAsFirstLoadIsCompleted();

		Logger.debug("WVC -> onPageFinished: Loaded URL = '" + url +"'");

		String pageTitle = view.getTitle();		
		Logger.debug("WVC -> onPageFinished: Page Title = '" + pageTitle +"'");		
	
		// Skipped while onReceivedError has already shown a dialog for this load.
		if( IsErrorPage == false && pageTitle != null)
		{
			// A title that is empty, starts with 40 or 50, or reads as the "not available" page
			// counts as an error, unless it starts with "40:" or "50:"; so "404 Not Found" shows
			// the dialog and "40: Main" hides the splash.
			if ((pageTitle.isEmpty() || pageTitle.startsWith("40") || pageTitle.startsWith("50") || pageTitle.equalsIgnoreCase("web page not available") || pageTitle.equalsIgnoreCase("webpage not available")) && (!pageTitle.startsWith("40:")) && (!pageTitle.startsWith("50:"))  ) 
			{				
				Logger.debug("WVC -> onPageFinished: An error page loaded, show server connection warning");
				
				// Ask the user whether the game should be reloaded.
				String title = mainActivityInstance.getResources().getString(R.string.loading_warning_title);
				String message = mainActivityInstance.getResources().getString(R.string.connection_problem_text);
				String buttonYesText = mainActivityInstance.getResources().getString(R.string.loading_warning_button_reload);
				String buttonNoText = mainActivityInstance.getResources().getString(R.string.loading_warning_button_cancel);
				WebViewController.showReloadDialogue(mainActivityInstance, title, message, buttonYesText, buttonNoText);
				BaseActivity.reportError(new Exception("WebViewError-> PageTitle:" + pageTitle));
			
			} else{
				hideSplashScreen();	
			}
		}
	
	}	
	

	@Override
	public void onReceivedError(AmazonWebView view, int errorCode, String description, String failingUrl) {
		Logger.debug("WVC -> onReceivedError: Page loading failed. ErrorCode=" + errorCode + ", description='" + description + "', failingUrl='" + failingUrl + "'");
		
		//Only show the dialogue if the failing url is not a specific resource URL 
		if (failingUrl.indexOf("/html/container.html") == -1 && failingUrl.indexOf("/refLoginLoader.php") == -1 && failingUrl.indexOf("/refLevelUpLoader.php") == -1 && failingUrl.indexOf("/refRegLoader.php") == -1 
					&& failingUrl.indexOf(".couchtools.") == -1 && failingUrl.indexOf(".adscale.") == -1){			
			// Failures of the listed resources are only logged; any other failing URL stops
			// onPageFinished from judging titles until the user reloads.
			IsErrorPage = true;
			String title = mainActivityInstance.getResources().getString(R.string.loading_warning_title);
			String message = mainActivityInstance.getResources().getString(R.string.connection_problem_text);
			String buttonYesText = mainActivityInstance.getResources().getString(R.string.loading_warning_button_reload);
			String buttonNoText = mainActivityInstance.getResources().getString(R.string.loading_warning_button_cancel);
			WebViewController.showReloadDialogue(mainActivityInstance, title, message, buttonYesText, buttonNoText);
			BaseActivity.reportError(new Exception("WebViewError-> ErrorCode:" + errorCode + " Description: " + description + " FailingUrl: " + failingUrl));
		}
	}

	/**
	 * Hide splash screen and progress indicator.
	 */
	public void hideSplashScreen() {
		Logger.debug("WVC -> hideSplashScreen");
		// The first call hides the first splash image; every later call hides the second image,
		// the one showProgressImage shows.
		if(isFirstLoading){
			isFirstLoading = false;
			ImageView img = (ImageView) mainActivityInstance.findViewById(R.id.imageView1);
			img.setVisibility(View.GONE);
		}else{
			ImageView img = (ImageView) mainActivityInstance.findViewById(R.id.imageView2);
			img.setVisibility(View.GONE);
		}
		// Requires startProgressIndicator to have run, since that is where the bar and text are
		// looked up.
		progressBar.setVisibility(View.GONE);
		progressText.setVisibility(View.GONE);
	}	

	@Override
	public boolean shouldOverrideUrlLoading(AmazonWebView view, String url) {
		Logger.debug("WVC -> shouldOverrideUrlLoading: Url='" + ((url != null && url.length() > 100) ? url.substring(0, 100) : url) + "'");
		// App requests are always consumed so the view never navigates to them; those without the
		// marker are dropped.
		if (url.startsWith(APP_REQUEST_PREFIX + "://requestToApp")) {
			if (url.contains("!;!;")) {
				onLoadResource(view, url);
			}
			return true;
			
			// links outside the game are opened externally
		} else if (!url.contains(gameUrl) && !url.contains("?d=1") && !url.contains("mobileLogin.php") || (url.contains("forum") || url.contains("support"))) {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			mainActivityInstance.startActivity(intent);
			return true;

		} else {

			// All remaining URLs load in the view, and every one except the login page is
			// remembered for the back button.
			if(!url.contains("mobileLogin.php"))
				previousGameUrl = url;
			return false;
		}
	}

	/**
	 * Handles a press of the back button.
	 */
	public void handleBackButtonPress() {
		Logger.debug("WVC -> handleBackButtonPress");
		
		String url = webView.getUrl();
		// Nothing happens before the view has a URL; from the login page, back returns to the last
		// game URL, and anywhere else the page receives BACKTOMAIN and decides for itself.
		if (url != null) {
			mainActivityInstance.soundController.playSound("ui_button_click", "mp3", false);

			// Return from the login page to the previous game url
			if (url.contains("mobileLogin.php")) {
				loadPreviousGameURL();
			} else {
				
				JSONObject temp = new JSONObject();
				try {
					temp.put("action", GeneralEnums.BACKTOMAIN.toString());
					
				} catch (JSONException e) {
					Logger.debug("JSONException : " + e.getMessage());
					e.printStackTrace();
					BaseActivity.reportError(e);
				}
				sendCallToWebClient(temp);
			}
		}
	}

	/**
	 * Load the game with Facebook logout.
	 */
	public void openGameWithFacebokLogout() {
		Logger.debug("WVC -> openGameWithFacebokLogout: Loading game");
		// Once this is removed, a later openGameWithFacebokLogin loads nothing until a new
		// FACEBOOKLOGIN request stores a URL.
		BaseAppConfig.removeSharedConfig("fbLoginReturnUrl");
		showProgressImage();		
		startProgressIndicator();
		loadGame();
	}

	/**
	 * Show the Progress Image when a Facebook action is done.
	 */
	public void showProgressImage()
	{
		ImageView img = (ImageView) mainActivityInstance.findViewById(R.id.imageView2);
		img.setVisibility(View.VISIBLE);
	}

	@Override
	@TargetApi(11)
	public AmazonWebResourceResponse shouldInterceptRequest (AmazonWebView view, String url)
	{
		AmazonWebResourceResponse result = null;
		// The body runs once; do/while(false) lets the resource branch leave early with break.
		do
		{
			if(url.contains(gameResourceServerUrlWithPrefix) || url.contains(gameResourceMobileUrlWithPrefix))
			{
				String mimeType = null;
				// The type comes from extension text anywhere in the URL; CSS and JS match only
				// when a query follows, so "a.css" with no "?" gets no type and is not served from
				// assets.
				if(url.contains(".jpg") || url.contains(".jpeg") || url.contains(".png") || url.contains(".gif"))
					mimeType = "image/*";
				else if(url.contains(".ttf"))
					mimeType = "font/ttf";
				else if(url.contains(".TTF"))
					mimeType = "font/ttf";
				else if(url.contains(".css?"))
					mimeType = "text/css";
				else if(url.contains(".js?"))
					mimeType = "application/javascript";

				String filePath = null;
				if(url.contains(gameResourceMobileUrlWithPrefix))
					filePath = url.replace(gameResourceMobileUrlWithPrefix, URL_MOBILE_CDN);
				else if(url.contains(gameResourceServerUrlWithPrefix))
					filePath = url.replace(gameResourceServerUrlWithPrefix, URL_CDN);

				if((filePath != null) && (mimeType != null))
				{
					// Remove URL params
					if(filePath.contains("?"))
						filePath = filePath.substring(0, filePath.indexOf("?"));

					result = geWebResourceResponseFromAsset(mimeType, filePath);
					if(result != null)
						Logger.debug("WVC -> shouldInterceptRequest: Intercepted " + url);
					else
						Logger.debug("WVC -> shouldInterceptRequest: Couldn't load " + url);
				}
				else
					Logger.debug("WVC -> shouldInterceptRequest: Unknown " + url);

				break;
			}
			else if(url.endsWith("request.php")==true)
				Logger.debug("WVC -> shouldInterceptRequest: Ignoring php request " + url);
			else if(url.contains("://requestToApp/"))
				Logger.debug("WVC -> shouldInterceptRequest: Ignoring request to app" + url);
			else
				Logger.debug("WVC -> shouldInterceptRequest: Ignoring " + url);
		}
		while(false);

		// Anything not served from assets gets the base client's answer instead.
		if(result == null)
			result = super.shouldInterceptRequest(view, url);

		return result;
	}

	private AmazonWebResourceResponse geWebResourceResponseFromAsset(String mimeType, String fileName)
	{
		AmazonWebResourceResponse result = null;
		try
		{
			// A missing asset throws IOException, which leaves null here, so the caller falls
			// back.
			result = getUtf8EncodedWebResourceResponse(mimeType, mainActivityInstance.getAssets().open(fileName));
		}
		catch(IOException e) { }

		return result;
	}

	@SuppressLint("NewApi")
	private AmazonWebResourceResponse getUtf8EncodedWebResourceResponse(final String mimeType, final InputStream data)
	{
		// UTF-8 is declared for every type, images included; the open asset stream is passed on
		// and is not read here.
		return new AmazonWebResourceResponse(mimeType, "UTF-8", data);
	}
}
