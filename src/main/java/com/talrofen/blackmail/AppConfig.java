package com.talrofen.blackmail;

import com.talrofen.common.Logger;
import com.talrofen.common.config.BaseAppConfig;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URLDecoder;

/**
 * The app's settings. The defaults are placeholders (example-domain hosts, example ids); a deep link
 * blackmail://start?settings=key%3Dvalue%26key2%3Dvalue2 sets them by name before the game loads.
 */
public class AppConfig extends BaseAppConfig {

	// game server: prefix + defaultServer + "." + gameUrl + "/?" + urlParameters
	public static String prefix = "https://";
	public static String defaultServer = "www";
	public static String gameUrl = "blackmail.example";
	public static String urlParameters = "cmd=10&dft=1";
	// live: prefix + serverID + "." + paymentUrl, else prefix + paymentUrl
	public static String paymentUrl = "blackmail.example/payment.php";
	public static boolean isLiveServer = false;
	public static String appRequestPrefix = "blackmail";

	// game resources answered from the assets: <resource url> -> <asset folder>
	public static String gameResourceServerUrl = "static.blackmail.example/";
	public static String gameResourceMobileUrl = "mobile.blackmail.example/";
	public static String cdnAssetFolder = "cdn/";
	public static String mobileCdnAssetFolder = "cdn_mobile/";

	public static boolean isDebugMode = false;
	public static String googleIabPublicKey = null;
	public static String gcmSenderId = "000000000000";

	public static String sponsorPayOfferwallAppId = "00000";
	public static String sponsorPayOfferwallKey = "offerwall-security-token";
	public static String sponsorPayVideoAppId = "00001";
	public static String sponsorPayVideoKey = "video-security-token";
	public static String supersonicAdsOfferwallAppKey = "offerwall-app-key";
	public static String supersonicAdsVideoAppKey = "video-app-key";
	public static String supersonicAdsMaxVideoLength = "30";

	public static int launchUntilPrompt = 5;
	public static int daysUntilPrompt = 3;

	public static String getPlatform() {
		return isPlatformAmazon() ? "amazon" : "google";
	}

	/**
	 * Sets the settings named in a query string such as "gameUrl=127.0.0.1:8080&defaultServer=none".
	 * Null or empty leaves the defaults; unknown keys are ignored.
	 */
	public static void loadFromQueryString(MainActivity mainActivity, String queryString) {
		if (queryString == null || queryString.isEmpty()) {
			Logger.debug("AppConfig -> loadFromQueryString: no settings, defaults kept");
			return;
		}
		// Each pair is key=value. Only the value is URL-decoded, e.g.
		// "isDebugMode=true&launchUntilPrompt=7".
		for (String pair : queryString.split("&")) {
			int separator = pair.indexOf('=');
			// A pair with no '=' or with an empty key is skipped.
			if (separator <= 0)
				continue;
			String key = pair.substring(0, separator);
			try {
				String value = URLDecoder.decode(pair.substring(separator + 1), "UTF-8");
				// Only fields declared here are found, not those of BaseAppConfig.
				Field field = AppConfig.class.getDeclaredField(key);
				if (!Modifier.isStatic(field.getModifiers()))
					continue;
				// Values are parsed by field type. For a boolean, anything but "true" (in any
				// case) gives false. An int that fails to parse is only logged. Any other type
				// gets the decoded string.
				if (field.getType() == boolean.class)
					field.setBoolean(null, Boolean.parseBoolean(value));
				else if (field.getType() == int.class)
					field.setInt(null, Integer.parseInt(value));
				else
					field.set(null, value);
				Logger.debug("AppConfig -> loadFromQueryString: " + key + "='" + value + "'");
			} catch (NoSuchFieldException e) {
				Logger.debug("AppConfig -> loadFromQueryString: unknown setting '" + key + "' ignored");
			} catch (IllegalAccessException | UnsupportedEncodingException | NumberFormatException e) {
				Logger.warn("AppConfig -> loadFromQueryString: " + key + ": " + e.getMessage());
			}
		}
	}
}
