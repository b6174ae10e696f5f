/* Stand-in for the Amazon WebView SDK AmazonWebKitFactories (not the vendor's code): one shared factory. */
package com.amazon.android.webkit;

public class AmazonWebKitFactories {

	private static final AmazonWebKitFactory defaultFactory = new AmazonWebKitFactory();

	public static AmazonWebKitFactory getDefaultFactory() {
		return defaultFactory;
	}
}
