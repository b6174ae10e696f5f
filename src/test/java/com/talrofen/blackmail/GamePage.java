package com.talrofen.blackmail;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.talrofen.blackmail.controllers.WebViewController;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

/**
 * Test helper: starts MainActivity as the device does and acts as the game page in its web view.
 */
public class GamePage {

	/**
	 * Each field's value the first time start() sees it; every later start() restores that value.
	 */
	private static final Map<Field, Object> defaultSettings = new HashMap<>();

	public static MainActivity start() {
		return start(new Intent(Intent.ACTION_MAIN));
	}

	public static MainActivity start(Intent intent) {
		resetStatics();
		RobolectricDevice.install(RuntimeEnvironment.getApplication());
		// the device plays any sound: a second long
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		// setup() takes the activity through create, start and resume before the test acts.
		MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		// Runs what the start posted, so callers see the first load already made.
		idle();
		return activity;
	}

	/** The page loads <prefix>://requestToApp/?!;!;ACTION!;!;p1;;p2 */
	public static void request(String action, String... params) {
		WebView inner = inner();
		// Calls onLoadResource directly, as the page's request URL would reach it. Params are
		// joined with ;; and not encoded, so callers encode any that hold separators.
		shadowOf(inner).getWebViewClient().onLoadResource(inner, WebViewController.APP_REQUEST_PREFIX + "://requestToApp/?!;!;" + action + "!;!;" + String.join(";;", params));
		idle();
	}

	public static String lastUrl() {
		return shadowOf(inner()).getLastLoadedUrl();
	}

	public static WebView inner() {
		return (WebView) WebViewController.webView.getChildAt(0);
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	// The app keeps its state in statics that outlive one activity; each test starts from the defaults.
	private static void resetStatics() {
		try {
			for (Field field : AppConfig.class.getDeclaredFields()) {
				// Final fields cannot be restored, and instance fields have no value to read with
				// a null target.
				if (!Modifier.isStatic(field.getModifiers()) || Modifier.isFinal(field.getModifiers()))
					continue;
				if (!defaultSettings.containsKey(field))
					defaultSettings.put(field, field.get(null));
				field.set(null, defaultSettings.get(field));
			}
		} catch (IllegalAccessException e) {
			throw new AssertionError(e);
		}
		// These WebViewController flags are static too, and every start begins with them false.
		for (String flag : new String[] { "isGameLoaded", "IsErrorPage", "isDialogShown", "sFactoryInit" })
			ReflectionHelpers.setStaticField(WebViewController.class, flag, false);
	}
}
