/*
 * Serves as the base for the engine-specific object that backs an AmazonWebView: it keeps the
 * AmazonWebView it was built for, plus a set of optional callbacks installed through its setters.
 * The onWebView… and onUrlLoadRequested hooks pass touch, scroll, overscroll and URL-load events
 * to those callbacks, and do nothing for any callback that is still null. The pending-load URL it
 * stores takes priority over the engine's current URL until it is reset to null. Most of the
 * browser API is abstract and must be supplied by a subclass; a few members have defaults: a
 * generic MIME type, a no-op layout call, and two operations that throw.
 */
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
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import java.util.Map;

/**
 * Base delegate for the implementation that backs an AmazonWebView
 */
public abstract class AmazonWebViewDelegate {

    /**
     * Set once in the constructor and never replaced; passed as the source View to the touch
     * override and as the view argument to the URL-load listener.
     */
    private final AmazonWebView view;
    /**
     * Null until setOnTouchOverride is called; while null, onWebViewTouchEvent reports touches as
     * unhandled.
     */
    private View.OnTouchListener onTouchListenerOverride = null;
    /**
     * While null, overscroll notifications are dropped rather than forwarded.
     */
    private AmazonOverScrollByListener overScrollByListener = null;
    /**
     * While null, scroll-change notifications are dropped.
     */
    private AmazonOnScrollChangedListener onScrollChangedListener = null;
    /**
     * While null, URL-load requests are not reported to anyone.
     */
    private AmazonWebView.OnUrlLoadRequestedListener onUrlLoadRequestedListener = null;
    /**
     * Starts out null like the other listeners, so onWebViewScrolling does nothing until a
     * listener is set.
     */
    private AmazonOnScrollingListener onScrollingListener;
    /**
     * A non-null value overrides the engine's reported URL in getLoadingUrl; setting it back to
     * null restores the fallback to getUrl.
     */
    private String loadingUrl = null;

    protected AmazonWebViewDelegate(AmazonWebView view) {
        this.view = view;
    }

    protected void setOnTouchOverride(View.OnTouchListener listener) {
        this.onTouchListenerOverride = listener;
    }

    protected void setOnOverscrollByListener(AmazonOverScrollByListener overScrollByListener) {
        this.overScrollByListener = overScrollByListener;
    }

    protected void setOnScrollChangedListener(AmazonOnScrollChangedListener onScrollChangedListener) {
        this.onScrollChangedListener = onScrollChangedListener;
    }

    protected void setOnUrlLoadRequested(AmazonWebView.OnUrlLoadRequestedListener onUrlLoadRequestedListener) {
        this.onUrlLoadRequestedListener = onUrlLoadRequestedListener;
    }

    protected void setOnScrollingListener(AmazonOnScrollingListener onScrollingListener) {
        this.onScrollingListener = onScrollingListener;
    }

    /**
     * Resolves the stored URL first and only then asks the engine. For example, after
     * setLoadingUrl("a") this returns "a" whatever getUrl reports; after setLoadingUrl(null) the
     * result is whatever the subclass's getUrl returns, which may itself be null.
     */
    protected String getLoadingUrl() {
        if (loadingUrl != null) {
            return loadingUrl;
        }
        return getUrl();
    }

    protected void setLoadingUrl(String url) {
        loadingUrl = url;
    }

    /**
     * The && short-circuits, so a missing override gives false without a call. When an override
     * exists, its return value decides whether the touch counts as consumed, and the wrapped view,
     * not the delegate, is passed as the touched View.
     */
    protected boolean onWebViewTouchEvent(MotionEvent event) {
        return onTouchListenerOverride != null && onTouchListenerOverride.onTouch(view, event);

    }

    /**
     * Forwards all nine arguments unchanged. Because neither this method nor the call returns a
     * value, the listener can observe an overscroll but cannot change its outcome here.
     */
    protected void onWebViewOverScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX, int scrollRangeY, int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {
        if (overScrollByListener != null) {
            overScrollByListener.onOverScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY, maxOverScrollX, maxOverScrollY, isTouchEvent);
        }
    }

    /**
     * Only the new offsets are forwarded; a listener that needs the previous position has to track
     * it itself or use the scrolling listener.
     */
    protected void onWebViewScrollChanged(int newScrollX, int newScrollY) {
        if (onScrollChangedListener != null) {
            onScrollChangedListener.onScrollChanged(newScrollX, newScrollY);
        }
    }

    /**
     * Passes the wrapped view along with the URL. Nothing is returned, so this hook only notifies
     * and cannot cancel or redirect the load.
     */
    protected void onUrlLoadRequested(String url) {
        if (onUrlLoadRequestedListener != null) {
            onUrlLoadRequestedListener.urlLoadRequested(view, url);
        }
    }

    /**
     * Unlike onWebViewScrollChanged, this forwards both the current offsets (scrollX, scrollY) and
     * the target offsets (newScrollX, newScrollY).
     */
    protected void onWebViewScrolling(int scrollX, int scrollY, int newScrollX, int newScrollY) {
        if (onScrollingListener != null) {
            onScrollingListener.onScrolling(scrollX, scrollY, newScrollX, newScrollY);
        }
    }

    protected AmazonWebView getWebView() {
        return view;
    }

    /**
     * Default reports the generic binary type; a subclass overrides this to report the real type
     * of the loaded content.
     */
    protected String getMimeType() {
        return "application/octet-stream";
    }

    /**
     * Not supported by default: callers get UnsupportedOperationException unless the subclass
     * overrides it.
     */
    protected void scrollBy(int x, int y) {
        throw new UnsupportedOperationException();
    }

    /**
     * Layout parameters are ignored by default, so a subclass whose engine view needs them must
     * override this.
     */
    protected void setLayoutParams(ViewGroup.LayoutParams params) {
        // Do nothing..
    }

    /**
     * Throws UnsupportedOperationException unless overridden, so callers should not assume
     * printing is available.
     */
    protected boolean print() {
        throw new UnsupportedOperationException();
    }
    /**
     * The abstract methods from here to the end make up the engine contract; a concrete delegate
     * must implement every one of them before it can be instantiated.
     */
    protected abstract void notifyFindDialogDismissed();

    protected abstract int getVerticalScrollOffset();

    protected abstract void exitFullscreen();

    protected abstract void setSelectPopupHandler(AmazonSelectPopupHandler webKitSelectPopupMenuHandler);

    protected abstract void dumpV8Counters();

    /**
     * Asynchronous variant: the file name is reported through the callback. The single-argument
     * saveWebArchive overload further down takes only a file name.
     */
    protected abstract void saveWebArchive(String filename, boolean autoName, AmazonValueCallback<String> callback);

    protected abstract AmazonWebBackForwardList copyBackForwardList();

    protected abstract void stopLoading();

    protected abstract void requestFocusNodeHref(Message hrefMsg);

    protected abstract void setCertificate(SslCertificate certificate);

    protected abstract boolean pageDown(boolean bottom);

    /**
     * Checks the same step count that goBackOrForward takes, so callers can test a jump before
     * making it.
     */
    protected abstract boolean canGoBackOrForward(int steps);

    protected abstract int findAll(String find);

    protected abstract void pauseTimers();

    protected abstract void setWebChromeClient(AmazonWebChromeClient client);

    protected abstract void loadData(String data, String mimeType, String encoding);

    protected abstract SslCertificate getCertificate();

    protected abstract void setInitialScale(int scaleInPercent);

    protected abstract void onWindowFocusChanged(boolean hasWindowFocus);

    protected abstract void setVerticalScrollbarOverlay(boolean overlay);

    protected abstract void setFindIsUp(boolean isUp);

    /**
     * Plain overload; the variant that takes a header map is declared separately, and a subclass
     * must implement both.
     */
    protected abstract void loadUrl(String url);

    protected abstract void dumpRenderTree(boolean toFile);

    protected abstract void findNext(boolean forward);

    protected abstract void setOverScrollMode(int mode);

    protected abstract void onPause();

    protected abstract int getScrollBarStyle();

    protected abstract String getTitle();

    protected abstract void setHttpAuthUsernamePassword(String host, String realm, String username,
                                                        String password);

    protected abstract void documentHasImages(Message response);

    /**
     * Also serves as the fallback in getLoadingUrl whenever no loading URL has been stored.
     */
    protected abstract String getUrl();

    protected abstract void setVerticalScrollBarEnabled(boolean enabled);

    protected abstract void loadWebArchive(String filename);

    protected abstract boolean pageUp(boolean top);

    protected abstract boolean onTouchEvent(MotionEvent event);

    protected abstract void freeMemory();

    protected abstract void setOnKeyListener(View.OnKeyListener listener);

    protected abstract void destroy();

    protected abstract void computeScroll();

    protected abstract boolean canGoForward();

    protected abstract boolean canScrollHorizontally(int direction);

    protected abstract void flingScroll(int vx, int vy);

    protected abstract void setOnTouchListener(View.OnTouchListener listener);

    protected abstract void clearView();

    protected abstract boolean canZoomOut();

    protected abstract void postUrl(String url, byte[] postData);

    protected abstract boolean isPrivateBrowsingEnabled();

    protected abstract void dumpDisplayTree();

    protected abstract void clearCache(boolean includeDiskFiles);

    protected abstract void debugDump();

    protected abstract void setBackgroundColor(int color);

    protected abstract void saveState(Bundle outState);

    protected abstract void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info);

    protected abstract void clearSslPreferences();

    protected abstract InputConnection onCreateInputConnection(EditorInfo outAttrs);

    protected abstract boolean canGoBack();

    protected abstract String getOriginalUrl();

    protected abstract void addJavascriptInterface(Object object, String name);

    protected abstract void removeJavascriptInterface(String name);

    protected abstract void savePassword(String host, String username, String password);

    protected abstract float getScale();

    protected abstract int getContentHeight();

    protected abstract void setNetworkType(String normalizedType, String subtypeName);

    protected abstract void clearMatches();

    /**
     * Result is delivered to the listener rather than returned; the overload below adds an x/y
     * origin and is public, unlike most members here.
     */
    protected abstract void capturePicture(int width, int height, int scale, AmazonPictureReadyListener pictureReadyListener);

    public abstract void capturePicture(int x, int y, int width, int height, int scale, AmazonPictureReadyListener pictureReadyListener);

    protected abstract String getTouchIconUrl();

    protected abstract void loadUrl(String url, Map<String, String> additionalHttpHeaders);

    protected abstract boolean setLayerType(int layerType, Paint paint);

    protected abstract void setDownloadListener(AmazonDownloadListener downloadListener);

    protected abstract boolean showFindDialog(String text, boolean showIme);

    protected abstract void setWebViewClient(AmazonWebViewClient client);

    protected abstract void setWebBackForwardListClient(AmazonWebBackForwardListClient client);

    protected abstract boolean performLongClick();

    /**
     * Unlike the listener-based overloads, this returns the Picture directly to the caller.
     */
    protected abstract Picture capturePicture();

    protected abstract void onResume();

    protected abstract void goBackOrForward(int steps);

    /**
     * Declared public, while its counterpart zoomIn is protected.
     */
    public abstract boolean zoomOut();

    protected abstract void setNetworkAvailable(boolean b);

    protected abstract boolean shouldDelayChildPressedState();

    protected abstract int getProgress();

    protected abstract void dumpDomTree(boolean b);

    protected abstract void goBack();

    protected abstract boolean requestFocus(int direction, Rect previouslyFocusedRect);

    protected abstract void setFindListener(AmazonFindListener findListener);

    protected abstract void clearFormData();

    /**
     * Takes the Bundle from which state is restored (the parameter is named outState) and returns
     * the restored back/forward list.
     */
    protected abstract AmazonWebBackForwardList restoreState(Bundle outState);

    protected abstract void resumeTimers();

    protected abstract boolean isVerticalScrollBarEnabled();

    protected abstract boolean canZoomIn();

    protected abstract boolean isHorizontalScrollBarEnabled();

    protected abstract void setHorizontalScrollbarOverlay(boolean b);

    protected abstract void setScrollBarStyle(int style);

    protected abstract int getSolidColor();

    protected abstract void findAllAsync(String searchText);

    /**
     * Result type is the nested HitTestResult of AmazonWebView, not the platform WebView's.
     */
    protected abstract AmazonWebView.HitTestResult getHitTestResult();

    protected abstract void invokeZoomPicker();

    protected abstract void clearHistory();

    protected abstract boolean performAccessibilityAction(int action, Bundle arguments);

    protected abstract void setContentDescription(CharSequence contentDescription);

    protected abstract void reload();

    protected abstract void setMapTrackballToArrowKeys(boolean b);

    protected abstract Bitmap getFavicon();

    protected abstract void requestImageRef(Message msg);

    protected abstract boolean zoomIn();

    /**
     * Synchronous counterpart of the callback-based saveWebArchive overload above.
     */
    protected abstract void saveWebArchive(String filename);

    protected abstract String[] getHttpAuthUsernamePassword(String host, String realm);

    protected abstract void setDownloadDelegate(AmazonDownloadDelegate downloadDelegate);

    protected abstract void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl);

    protected abstract void goForward();

    protected abstract AmazonWebSettings getSettings();

    protected abstract void onInitializeAccessibilityEvent(AccessibilityEvent event);

    protected abstract void setHorizontalScrollBarEnabled(boolean b);

    protected abstract boolean canScrollVertically(int direction);

    protected abstract boolean overlayHorizontalScrollbar();

    /**
     * Like overlayHorizontalScrollbar, this is a query that returns the current overlay setting;
     * the setters are setVerticalScrollbarOverlay and setHorizontalScrollbarOverlay.
     */
    protected abstract boolean overlayVerticalScrollbar();
}
