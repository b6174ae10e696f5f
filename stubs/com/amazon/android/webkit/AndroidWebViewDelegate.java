/* Stand-in for the implementation behind the Amazon WebView (not the vendor's code): an AmazonWebViewDelegate that
 * owns an android.webkit.WebView (its AmazonWebView's only child). The inner view's WebViewClient hands every page
 * callback on to the AmazonWebViewClient, passing the outer AmazonWebView. Members nobody calls hand on to the inner
 * view where it has the same member, else do nothing. */
package com.amazon.android.webkit;

import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Picture;
import android.graphics.Rect;
import android.net.http.SslCertificate;
import android.os.Bundle;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Map;

/**
 * Until setWebViewClient replaces it, the client is the do-nothing base AmazonWebViewClient, so
 * page callbacks that arrive before then are dropped. When a page finishes, the inner client first
 * clears the outer view's loading URL and then records that page before it tells the client.
 * getUrl answers that recorded page, which stays null until the first page finishes. An
 * intercepted response is rebuilt as an android WebResourceResponse; a null answer lets the inner
 * view load the URL itself. Some members here give fixed answers: getHitTestResult,
 * copyBackForwardList and restoreState give null (restoreState still restores the inner view), and
 * setLayerType always answers true.
 */
public class AndroidWebViewDelegate extends AmazonWebViewDelegate {

	private final WebView webView;
	private final AmazonWebSettings settings;
	private AmazonWebViewClient client = new AmazonWebViewClient();
	/** The page last finished; the inner view's own getUrl() would also answer a javascript: URL that it ran. */
	private String pageUrl;

	AndroidWebViewDelegate(AmazonWebView view) {
		super(view);
		webView = new WebView(view.getContext());
		settings = new AmazonWebSettings(webView.getSettings());
		webView.setWebViewClient(new InnerClient());
	}

	WebView getInnerWebView() {
		return webView;
	}

	/**
	 * Android's WebViewClient already hands its WebResourceRequest forms (shouldOverrideUrlLoading,
	 * shouldInterceptRequest, and onReceivedError for the main frame) to the String forms overridden here.
	 */
	private class InnerClient extends WebViewClient {

		@Override
		public void onPageFinished(WebView view, String url) {
			setLoadingUrl(null);
			pageUrl = url;
			client.onPageFinished(getWebView(), url);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			client.onReceivedError(getWebView(), errorCode, description, failingUrl);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			return client.shouldOverrideUrlLoading(getWebView(), url);
		}

		@Override
		public void onLoadResource(WebView view, String url) {
			client.onLoadResource(getWebView(), url);
		}

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			AmazonWebResourceResponse response = client.shouldInterceptRequest(getWebView(), url);
			if (response == null)
				return null;
			return new WebResourceResponse(response.getMimeType(), response.getEncoding(), response.getData());
		}
	}

	@Override
	protected void setWebViewClient(AmazonWebViewClient client) {
		this.client = client;
	}

	@Override
	protected AmazonWebSettings getSettings() {
		return settings;
	}

	@Override protected void notifyFindDialogDismissed() { }
	@Override protected int getVerticalScrollOffset() { return 0; }
	@Override protected void exitFullscreen() { }
	@Override protected void setSelectPopupHandler(AmazonSelectPopupHandler webKitSelectPopupMenuHandler) { }
	@Override protected void dumpV8Counters() { }
	@Override protected void saveWebArchive(String filename, boolean autoName, AmazonValueCallback<String> callback) { }
	@Override protected AmazonWebBackForwardList copyBackForwardList() { return null; }
	@Override protected void stopLoading() { webView.stopLoading(); }
	@Override protected void requestFocusNodeHref(Message hrefMsg) { webView.requestFocusNodeHref(hrefMsg); }
	@Override protected void setCertificate(SslCertificate certificate) { webView.setCertificate(certificate); }
	@Override protected boolean pageDown(boolean bottom) { return webView.pageDown(bottom); }
	@Override protected boolean canGoBackOrForward(int steps) { return webView.canGoBackOrForward(steps); }
	@Override protected int findAll(String find) { return webView.findAll(find); }
	@Override protected void pauseTimers() { webView.pauseTimers(); }
	@Override protected void setWebChromeClient(AmazonWebChromeClient client) { webView.setWebChromeClient(client); }
	@Override protected void loadData(String data, String mimeType, String encoding) { webView.loadData(data, mimeType, encoding); }
	@Override protected SslCertificate getCertificate() { return webView.getCertificate(); }
	@Override protected void setInitialScale(int scaleInPercent) { webView.setInitialScale(scaleInPercent); }
	@Override protected void onWindowFocusChanged(boolean hasWindowFocus) { webView.onWindowFocusChanged(hasWindowFocus); }
	@Override protected void setVerticalScrollbarOverlay(boolean overlay) { webView.setVerticalScrollbarOverlay(overlay); }
	@Override protected void setFindIsUp(boolean isUp) { }
	@Override protected void loadUrl(String url) { webView.loadUrl(url); }
	@Override protected void dumpRenderTree(boolean toFile) { }
	@Override protected void findNext(boolean forward) { webView.findNext(forward); }
	@Override protected void setOverScrollMode(int mode) { webView.setOverScrollMode(mode); }
	@Override protected void onPause() { webView.onPause(); }
	@Override protected int getScrollBarStyle() { return webView.getScrollBarStyle(); }
	@Override protected String getTitle() { return webView.getTitle(); }
	@Override protected void setHttpAuthUsernamePassword(String host, String realm, String username, String password) { webView.setHttpAuthUsernamePassword(host, realm, username, password); }
	@Override protected void documentHasImages(Message response) { webView.documentHasImages(response); }
	@Override protected String getUrl() { return pageUrl; }
	@Override protected void setVerticalScrollBarEnabled(boolean enabled) { webView.setVerticalScrollBarEnabled(enabled); }
	@Override protected void loadWebArchive(String filename) { }
	@Override protected boolean pageUp(boolean top) { return webView.pageUp(top); }
	@Override protected boolean onTouchEvent(MotionEvent event) { return webView.onTouchEvent(event); }
	@Override protected void freeMemory() { webView.freeMemory(); }
	@Override protected void setOnKeyListener(View.OnKeyListener listener) { webView.setOnKeyListener(listener); }
	@Override protected void destroy() { webView.destroy(); }
	@Override protected void computeScroll() { webView.computeScroll(); }
	@Override protected boolean canGoForward() { return webView.canGoForward(); }
	@Override protected boolean canScrollHorizontally(int direction) { return webView.canScrollHorizontally(direction); }
	@Override protected void flingScroll(int vx, int vy) { webView.flingScroll(vx, vy); }
	@Override protected void setOnTouchListener(View.OnTouchListener listener) { webView.setOnTouchListener(listener); }
	@Override protected void clearView() { webView.clearView(); }
	@Override protected boolean canZoomOut() { return webView.canZoomOut(); }
	@Override protected void postUrl(String url, byte[] postData) { webView.postUrl(url, postData); }
	@Override protected boolean isPrivateBrowsingEnabled() { return webView.isPrivateBrowsingEnabled(); }
	@Override protected void dumpDisplayTree() { }
	@Override protected void clearCache(boolean includeDiskFiles) { webView.clearCache(includeDiskFiles); }
	@Override protected void debugDump() { webView.debugDump(); }
	@Override protected void setBackgroundColor(int color) { webView.setBackgroundColor(color); }
	@Override protected void saveState(Bundle outState) { webView.saveState(outState); }
	@Override protected void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) { webView.onInitializeAccessibilityNodeInfo(info); }
	@Override protected void clearSslPreferences() { webView.clearSslPreferences(); }
	@Override protected InputConnection onCreateInputConnection(EditorInfo outAttrs) { return webView.onCreateInputConnection(outAttrs); }
	@Override protected boolean canGoBack() { return webView.canGoBack(); }
	@Override protected String getOriginalUrl() { return webView.getOriginalUrl(); }
	@Override protected void addJavascriptInterface(Object object, String name) { webView.addJavascriptInterface(object, name); }
	@Override protected void removeJavascriptInterface(String name) { webView.removeJavascriptInterface(name); }
	@Override protected void savePassword(String host, String username, String password) { webView.savePassword(host, username, password); }
	@Override protected float getScale() { return webView.getScale(); }
	@Override protected int getContentHeight() { return webView.getContentHeight(); }
	@Override protected void setNetworkType(String normalizedType, String subtypeName) { }
	@Override protected void clearMatches() { webView.clearMatches(); }
	@Override protected void capturePicture(int width, int height, int scale, AmazonPictureReadyListener pictureReadyListener) { }
	@Override public void capturePicture(int x, int y, int width, int height, int scale, AmazonPictureReadyListener pictureReadyListener) { }
	@Override protected String getTouchIconUrl() { return webView.getTouchIconUrl(); }
	@Override protected void loadUrl(String url, Map<String, String> additionalHttpHeaders) { webView.loadUrl(url, additionalHttpHeaders); }
	@Override protected boolean setLayerType(int layerType, Paint paint) { webView.setLayerType(layerType, paint); return true; }
	@Override protected void setDownloadListener(AmazonDownloadListener downloadListener) { }
	@Override protected boolean showFindDialog(String text, boolean showIme) { return webView.showFindDialog(text, showIme); }
	@Override protected void setWebBackForwardListClient(AmazonWebBackForwardListClient client) { }
	@Override protected boolean performLongClick() { return webView.performLongClick(); }
	@Override protected Picture capturePicture() { return webView.capturePicture(); }
	@Override protected void onResume() { webView.onResume(); }
	@Override protected void goBackOrForward(int steps) { webView.goBackOrForward(steps); }
	@Override public boolean zoomOut() { return webView.zoomOut(); }
	@Override protected void setNetworkAvailable(boolean b) { webView.setNetworkAvailable(b); }
	@Override protected boolean shouldDelayChildPressedState() { return webView.shouldDelayChildPressedState(); }
	@Override protected int getProgress() { return webView.getProgress(); }
	@Override protected void dumpDomTree(boolean b) { }
	@Override protected void goBack() { webView.goBack(); }
	@Override protected boolean requestFocus(int direction, Rect previouslyFocusedRect) { return webView.requestFocus(direction, previouslyFocusedRect); }
	@Override protected void setFindListener(AmazonFindListener findListener) { }
	@Override protected void clearFormData() { webView.clearFormData(); }
	@Override protected AmazonWebBackForwardList restoreState(Bundle outState) { webView.restoreState(outState); return null; }
	@Override protected void resumeTimers() { webView.resumeTimers(); }
	@Override protected boolean isVerticalScrollBarEnabled() { return webView.isVerticalScrollBarEnabled(); }
	@Override protected boolean canZoomIn() { return webView.canZoomIn(); }
	@Override protected boolean isHorizontalScrollBarEnabled() { return webView.isHorizontalScrollBarEnabled(); }
	@Override protected void setHorizontalScrollbarOverlay(boolean b) { webView.setHorizontalScrollbarOverlay(b); }
	@Override protected void setScrollBarStyle(int style) { webView.setScrollBarStyle(style); }
	@Override protected int getSolidColor() { return webView.getSolidColor(); }
	@Override protected void findAllAsync(String searchText) { webView.findAllAsync(searchText); }
	@Override protected AmazonWebView.HitTestResult getHitTestResult() { return null; }
	@Override protected void invokeZoomPicker() { webView.invokeZoomPicker(); }
	@Override protected void clearHistory() { webView.clearHistory(); }
	@Override protected boolean performAccessibilityAction(int action, Bundle arguments) { return webView.performAccessibilityAction(action, arguments); }
	@Override protected void setContentDescription(CharSequence contentDescription) { webView.setContentDescription(contentDescription); }
	@Override protected void reload() { webView.reload(); }
	@Override protected void setMapTrackballToArrowKeys(boolean b) { webView.setMapTrackballToArrowKeys(b); }
	@Override protected Bitmap getFavicon() { return webView.getFavicon(); }
	@Override protected void requestImageRef(Message msg) { webView.requestImageRef(msg); }
	@Override protected boolean zoomIn() { return webView.zoomIn(); }
	@Override protected void saveWebArchive(String filename) { webView.saveWebArchive(filename); }
	@Override protected String[] getHttpAuthUsernamePassword(String host, String realm) { return webView.getHttpAuthUsernamePassword(host, realm); }
	@Override protected void setDownloadDelegate(AmazonDownloadDelegate downloadDelegate) { }
	@Override protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) { webView.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl); }
	@Override protected void goForward() { webView.goForward(); }
	@Override protected void onInitializeAccessibilityEvent(AccessibilityEvent event) { webView.onInitializeAccessibilityEvent(event); }
	@Override protected void setHorizontalScrollBarEnabled(boolean b) { webView.setHorizontalScrollBarEnabled(b); }
	@Override protected boolean canScrollVertically(int direction) { return webView.canScrollVertically(direction); }
	@Override protected boolean overlayHorizontalScrollbar() { return webView.overlayHorizontalScrollbar(); }
	@Override protected boolean overlayVerticalScrollbar() { return webView.overlayVerticalScrollbar(); }
}
