/*
 * Launches MainActivity through Robolectric's full lifecycle after wiring in the device's billing
 * service, drains the main looper, then reads the URL the web view last loaded and renders the
 * decor view into an ARGB bitmap written as PNG.
 */
package com.talrofen.blackmail;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import com.talrofen.blackmail.controllers.WebViewController;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The host's part under Robolectric: starts MainActivity (with -Duri=... as a VIEW deep link), prints the
 * URL that the web view loaded and saves the window as target/app.png.
 * Run: mvn test -Dtest=StartApp [-Duri='blackmail://start?settings=...']
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		String uri = System.getProperty("uri", "");
		// Without a uri property the app gets a plain MAIN launch intent; with one, a VIEW intent
		// carrying the parsed URI.
		Intent intent = uri.isEmpty() ? new Intent(Intent.ACTION_MAIN) : new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
		// Installed before the activity is built, so a billing bind made while MainActivity starts
		// finds the service.
		RobolectricDevice.install(RuntimeEnvironment.getApplication());
		MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		// Idling runs the work posted to the main thread during start-up before the page is read.
		shadowOf(Looper.getMainLooper()).idle();

		WebView page = (WebView) WebViewController.webView.getChildAt(0);
		System.out.println("Loaded URL: " + shadowOf(page).getLastLoadedUrl());

		View window = activity.getWindow().getDecorView();
		// The bitmap takes the decor view's laid-out size; NATIVE graphics mode makes draw produce
		// real pixels.
		Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(bitmap));
		File png = new File("target/app.png");
		png.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Window saved as " + png.getAbsolutePath());
	}
}
