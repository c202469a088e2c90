// Stand-in for the Crosswalk web runtime (org.xwalk.core): XWalkSettings, handing on to android.webkit.WebSettings.
package org.xwalk.core;

import android.webkit.WebSettings;

/**
 * Settings of an XWalkView; each setter goes to the settings of the platform WebView inside it.
 */
public class XWalkSettings {

    public static final int LOAD_NO_CACHE = WebSettings.LOAD_NO_CACHE;

    private final WebSettings settings;

    XWalkSettings(WebSettings settings) {
        this.settings = settings;
    }

    public void setCacheMode(int mode) {
        settings.setCacheMode(mode);
    }

    public void setDomStorageEnabled(boolean flag) {
        settings.setDomStorageEnabled(flag);
    }

    public void setAllowFileAccess(boolean allow) {
        settings.setAllowFileAccess(allow);
    }

    public void setJavaScriptEnabled(boolean flag) {
        settings.setJavaScriptEnabled(flag);
    }

    public void setSupportZoom(boolean support) {
        settings.setSupportZoom(support);
    }

    public void setBuiltInZoomControls(boolean enabled) {
        settings.setBuiltInZoomControls(enabled);
    }

    public boolean getBuiltInZoomControls() {
        return settings.getBuiltInZoomControls();
    }
}
