// Stand-in for the Crosswalk web runtime (org.xwalk.core): XWalkUIClient, consulted by XWalkView for keys and script timeouts.
package org.xwalk.core;

import android.view.KeyEvent;

/**
 * UI callbacks of an XWalkView. By default the page gets every key and long scripts go on.
 */
public class XWalkUIClient {

    public XWalkUIClient(XWalkView view) {
    }

    /** Returning true keeps the key from the page. */
    public boolean shouldOverrideKeyEvent(XWalkView view, KeyEvent event) {
        return false;
    }

    /** Returning true stops a script that runs too long. */
    public boolean onJsTimeout() {
        return true;
    }
}
