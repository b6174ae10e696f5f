/* Stand-in for the Amazon WebView SDK AmazonWebResourceResponse (not the vendor's code): a response that a client
 * gives for an intercepted request; AndroidWebViewDelegate turns it into android.webkit.WebResourceResponse. */
package com.amazon.android.webkit;

import java.io.InputStream;

public class AmazonWebResourceResponse {

	private final String mimeType;
	private final String encoding;
	private final InputStream data;

	public AmazonWebResourceResponse(String mimeType, String encoding, InputStream data) {
		this.mimeType = mimeType;
		this.encoding = encoding;
		this.data = data;
	}

	public String getMimeType() {
		return mimeType;
	}

	public String getEncoding() {
		return encoding;
	}

	public InputStream getData() {
		return data;
	}
}
