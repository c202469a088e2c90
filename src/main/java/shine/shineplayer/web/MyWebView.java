/*
 * Main interactive web view owned by the home activity. It is transparent, drawn on top, and has
 * JavaScript and DOM storage on, zoom off and no cache. Touch and long-press handling follow the
 * element manager's playing flag, read through the activity.
 */
package shine.shineplayer.web;

import android.content.Context;
import android.view.MotionEvent;

import org.xwalk.core.XWalkSettings;

import shine.shineplayer.HomeActivity;

public class MyWebView extends BaseWebView {
    private HomeActivity homeActivity;

    /**
     * Called from the constructor after homeActivity is assigned; the listener below reads it on
     * each long press.
     */
    protected void init() {
        onResumeWebView();
        setBackgroundColor(0);

        setZOrderOnTop(true);

        XWalkSettings settings = this.getSettings();
        settings.setCacheMode(XWalkSettings.LOAD_NO_CACHE);//不使用缓存
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(true);
        settings.setJavaScriptEnabled(true);

        settings.setSupportZoom(false);
        settings.setBuiltInZoomControls(false);
        // A long press is consumed while a JS element plays; otherwise it is left to default
        // handling.
        setOnLongClickListener(v -> {
            if (homeActivity.elementManager.getEleJsPlayingFlag())
                return true;
            return false;
        });

    }

    public MyWebView(Context context, HomeActivity homeActivity) {
        super(context, homeActivity.elementManager);
        this.homeActivity = homeActivity;
        init();
    }

    /**
     * 销毁网页视图
     */
    public void onDestroyWebView() {
        super.onDestroy();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Same gate as the base class but without its single-pointer check, so multi-touch
        // gestures pass while playing.
        if (homeActivity.elementManager.getEleJsPlayingFlag()) {
            return super.onTouchEvent(event);
        }
        return false;
    }
}
