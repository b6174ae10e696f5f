/*
 * Serves a temporary directory through AdHttpServer and checks each answer as one string of
 * status, content type and body: files under the root come back with the type of their extension,
 * while paths that climb above the root give 500 text/plain with an empty body.
 */
package com.belvabex.sdk;

import static org.junit.Assert.assertEquals;

import com.belvabex.sdk.controller.AdHttpServer;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class AdHttpServerTest {

	@Test
	public void servesFilesUnderItsRootWithTheirType() throws Exception {
		File top = Files.createTempDirectory("ads").toFile();
		File root = new File(top, "root");
		root.mkdir();
		Files.write(new File(root, "ad.html").toPath(), "<p>ad</p>".getBytes());
		Files.write(new File(root, "ad.js").toPath(), "go();".getBytes());
		Files.write(new File(top, "secret.txt").toPath(), "key".getBytes());
		// Binding port 0 lets the system pick a free port, which is closed again and handed to the
		// server.
		ServerSocket free = new ServerSocket(0);
		int port = free.getLocalPort();
		free.close();
		AdHttpServer server = new AdHttpServer(root.getPath(), port);
		server.start();
		try {
			assertEquals("200 text/html <p>ad</p>", get(server, "/ad.html"));
			assertEquals("200 text/javascript go();", get(server, "/ad.js"));
			// secret.txt lies one level above the root, so both paths point at it from outside the
			// root.
			assertEquals("500 text/plain ", get(server, "/../secret.txt"));
			assertEquals("500 text/plain ", get(server, "/root/../../secret.txt"));
		} finally {
			server.stop();
		}
	}

	private static String get(AdHttpServer server, String path) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(server.getBaseUrl() + path).openConnection();
		// Status 400 and above is read from the error stream, and a missing body counts as empty
		// text.
		InputStream body = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
		String text = body == null ? "" : new String(body.readAllBytes());
		return connection.getResponseCode() + " " + connection.getContentType() + " " + text;
	}
}
