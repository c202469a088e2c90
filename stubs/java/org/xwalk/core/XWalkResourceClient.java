// Stand-in for the Crosswalk web runtime (org.xwalk.core): XWalkResourceClient, called from the WebViewClient inside XWalkView.
package org.xwalk.core;

import android.net.http.SslError;
import android.webkit.ValueCallback;

/**
 * Load callbacks of an XWalkView. The defaults let every URL load in the view and refuse pages
 * with certificate errors.
 */
public class XWalkResourceClient {

    public XWalkResourceClient(XWalkView view) {
    }

    public boolean shouldOverrideUrlLoading(XWalkView view, String url) {
        return false;
    }

    /** Called when a page has finished loading. */
    public void onLoadFinished(XWalkView view, String url) {
    }

    /** callback.onReceiveValue(true) goes on with the page, false cancels it. */
    public void onReceivedSslError(XWalkView view, ValueCallback<Boolean> callback, SslError error) {
        callback.onReceiveValue(false);
    }
}
