/* Stand-in for the Belvabex ad server (not the vendor's service): answers EbzAdServerClient's POST to
 * /mobile/api/getAd.htm on 127.0.0.1 with the creative stored for the posted tagType and tag in
 * creatives/<tagType>/<tag>.html on the classpath, with the orientation named in the creative's
 * <meta name="orientation"> (if any) as the orientation header; an empty body where there is no creative. */
package com.belvabex.adserver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import fi.iki.elonen.NanoHTTPD;

public class StandInAdServer extends NanoHTTPD {
	public static final String AD_PATH = "/mobile/api/getAd.htm";
	private static final Pattern ORIENTATION = Pattern.compile("<meta name=\"orientation\" content=\"(\\w+)\"");

	// a free port on the loopback address, chosen when started
	public StandInAdServer() {
		super("127.0.0.1", 0);
	}

	// the value for EbzAdServerClient.setBaseUrl, once started
	public String getBaseUrl() {
		return "http://127.0.0.1:" + getListeningPort();
	}

	@Override
	public Response serve(IHTTPSession session) {
		if (session.getMethod() != Method.POST || !AD_PATH.equals(session.getUri())) {
			return new Response(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "not found");
		}
		try {
			session.parseBody(new HashMap<String, String>());
			Map<String, String> params = session.getParms();
			String creative = readCreative(params.get("tagType"), params.get("tag"));
			if (creative == null) {
				// no ad for this placement
				return new Response(Response.Status.OK, MIME_HTML, "");
			}
			Response response = new Response(Response.Status.OK, MIME_HTML, creative);
			Matcher orientation = ORIENTATION.matcher(creative);
			if (orientation.find()) {
				response.addHeader("orientation", orientation.group(1));
			}
			return response;
		} catch (IOException | ResponseException e) {
			return new Response(Response.Status.BAD_REQUEST, MIME_PLAINTEXT, e.toString());
		}
	}

	private String readCreative(String tagType, String tag) throws IOException {
		InputStream in = StandInAdServer.class.getResourceAsStream("creatives/" + tagType + "/" + tag + ".html");
		if (in == null) {
			return null;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0; ) {
			out.write(buffer, 0, n);
		}
		in.close();
		return out.toString("UTF-8");
	}
}
