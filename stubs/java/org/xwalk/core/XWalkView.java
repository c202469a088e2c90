// Stand-in for the Crosswalk web runtime (org.xwalk.core): XWalkView, handing on to a platform android.webkit.WebView.
package org.xwalk.core;

import android.content.Context;
import android.net.http.SslError;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A web view: a ViewGroup that fills itself with a platform WebView and hands loads, settings
 * and timers on to it. Touches and keys come to this view first (so subclasses can filter them
 * in onTouchEvent, onKeyDown and onKeyUp) and are passed on to the WebView from there; keys go
 * through XWalkUIClient.shouldOverrideKeyEvent first. Page ends arrive as
 * XWalkResourceClient.onLoadFinished. Objects given to addJavascriptInterface reach the page
 * through a JavascriptBridge each, whose script runs when a page starts and when it finishes
 * loading; a call made while the page is still loading may come before window[name] is there.
 */
public class XWalkView extends FrameLayout {

    private final WebView webView;
    private final XWalkSettings settings;
    private XWalkResourceClient resourceClient;
    private XWalkUIClient uiClient;
    private final Map<String, JavascriptBridge> bridges = new LinkedHashMap<>();

    public XWalkView(Context context) {
        super(context);
        webView = new WebView(context);
        addView(webView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        settings = new XWalkSettings(webView.getSettings());
        setFocusable(true);
        setFocusableInTouchMode(true);
        setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return resourceClient != null && resourceClient.shouldOverrideUrlLoading(XWalkView.this, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, android.graphics.Bitmap favicon) {
                exposeInterfaces();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                exposeInterfaces();
                if (resourceClient != null) {
                    resourceClient.onLoadFinished(XWalkView.this, url);
                }
            }

            @Override
            public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
                if (resourceClient == null) {
                    handler.cancel();
                    return;
                }
                resourceClient.onReceivedSslError(XWalkView.this, proceed -> {
                    if (proceed != null && proceed) {
                        handler.proceed();
                    } else {
                        handler.cancel();
                    }
                }, error);
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsTimeout() {
                return uiClient == null || uiClient.onJsTimeout();
            }
        });
    }

    public void loadUrl(String url) {
        webView.loadUrl(url);
    }

    public void loadData(String data, String mimeType, String encoding) {
        webView.loadData(data, mimeType, encoding);
    }

    public void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
        webView.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
    }

    public String getUrl() {
        return webView.getUrl();
    }

    public XWalkSettings getSettings() {
        return settings;
    }

    public void clearCache(boolean includeDiskFiles) {
        webView.clearCache(includeDiskFiles);
    }

    public void addJavascriptInterface(Object object, String name) {
        JavascriptBridge bridge = new JavascriptBridge(object);
        bridges.put(name, bridge);
        webView.addJavascriptInterface(bridge, JavascriptBridge.PREFIX + name);
    }

    private void exposeInterfaces() {
        for (Map.Entry<String, JavascriptBridge> entry : bridges.entrySet()) {
            webView.evaluateJavascript(entry.getValue().script(entry.getKey()), null);
        }
    }

    public void setInitialScale(int scaleInPercent) {
        webView.setInitialScale(scaleInPercent);
    }

    public void setResourceClient(XWalkResourceClient client) {
        resourceClient = client;
    }

    public void setUIClient(XWalkUIClient client) {
        uiClient = client;
    }

    public void pauseTimers() {
        webView.pauseTimers();
    }

    public void resumeTimers() {
        webView.resumeTimers();
    }

    public void onDestroy() {
        webView.destroy();
    }

    /** The platform WebView draws inside the view tree, so there is no surface to raise. */
    public void setZOrderOnTop(boolean onTop) {
    }

    @Override
    public void setBackgroundColor(int color) {
        super.setBackgroundColor(color);
        webView.setBackgroundColor(color);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return webView.dispatchTouchEvent(event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (uiClient != null && uiClient.shouldOverrideKeyEvent(this, event)) {
            return true;
        }
        return webView.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (uiClient != null && uiClient.shouldOverrideKeyEvent(this, event)) {
            return true;
        }
        return webView.onKeyUp(keyCode, event);
    }
}
