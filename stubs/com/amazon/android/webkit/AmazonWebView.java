/* Stand-in for the Amazon WebView SDK AmazonWebView (not the vendor's code): a FrameLayout (inflated from the
 * layout) whose called members go through its AmazonWebViewDelegate, given by AmazonWebKitFactory.initializeWebView;
 * the delegate's inner android WebView is its only child. */
package com.amazon.android.webkit;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AmazonWebView extends FrameLayout {

	public interface OnUrlLoadRequestedListener {
		void urlLoadRequested(AmazonWebView view, String url);
	}

	/**
	 * Empty here; the SDK's result has getType and getExtra.
	 */
	public static class HitTestResult {
	}

	private AmazonWebViewDelegate delegate;

	public AmazonWebView(Context context) {
		super(context);
	}

	public AmazonWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	void setDelegate(AndroidWebViewDelegate delegate) {
		this.delegate = delegate;
		addView(delegate.getInnerWebView(), new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public AmazonWebSettings getSettings() {
		return delegate.getSettings();
	}

	/** A javascript: URL runs script in the page that is shown or loading and changes neither. */
	public void loadUrl(String url) {
		if (url == null)
			return;
		if (!url.startsWith("javascript:"))
			delegate.setLoadingUrl(url);
		delegate.onUrlLoadRequested(url);
		delegate.loadUrl(url);
	}

	public String getUrl() {
		return delegate.getLoadingUrl();
	}

	public String getTitle() {
		return delegate.getTitle();
	}

	public void setWebViewClient(AmazonWebViewClient client) {
		delegate.setWebViewClient(client);
	}

	public void setWebChromeClient(AmazonWebChromeClient client) {
		delegate.setWebChromeClient(client);
	}

	public void addJavascriptInterface(Object object, String name) {
		delegate.addJavascriptInterface(object, name);
	}
}
