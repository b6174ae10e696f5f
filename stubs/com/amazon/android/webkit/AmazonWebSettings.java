/* Stand-in for the Amazon WebView SDK AmazonWebSettings (not the vendor's code): the called setters, handed on to
 * the inner android WebView's WebSettings. */
package com.amazon.android.webkit;

import android.webkit.WebSettings;

public class AmazonWebSettings {

	public enum RenderPriority {
		/**
		 * The SDK also has NORMAL and LOW.
		 */
		HIGH
	}

	private final WebSettings settings;

	AmazonWebSettings(WebSettings settings) {
		this.settings = settings;
	}

	public void setJavaScriptEnabled(boolean flag) {
		settings.setJavaScriptEnabled(flag);
	}

	public void setLoadWithOverviewMode(boolean overview) {
		settings.setLoadWithOverviewMode(overview);
	}

	public void setUseWideViewPort(boolean use) {
		settings.setUseWideViewPort(use);
	}

	public void setDomStorageEnabled(boolean flag) {
		settings.setDomStorageEnabled(flag);
	}

	public void setRenderPriority(RenderPriority priority) {
		settings.setRenderPriority(WebSettings.RenderPriority.valueOf(priority.name()));
	}
}
