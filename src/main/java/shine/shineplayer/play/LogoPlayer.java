/*
 * Shows one logo image as a floating system window, placed at the coordinates in a LogoXml and
 * filled with a bitmap decoded off the main thread through UtilBitmapCache. initPluginLayout must
 * run before setPluginXml, because setPluginXml draws at once and the drawing takes its context
 * from baseView. Each draw removes the previous logo window first. stopPluginPlayer removes the
 * window, clears the bitmap cache and drops the xml, so playPlugin does nothing until a new xml is
 * set.
 */
package shine.shineplayer.play;

import android.content.Context;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import io.reactivex.Flowable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;

import shine.shineplayer.task.TaskManager;
import shine.shineplayer.view.image.UtilBitmapCache;
import shine.shineplayer.xml.LogoXml;

public class LogoPlayer {
    private WindowManager windowManager;
    private RelativeLayout baseView;
    private LogoXml logoXml;
    private TaskManager taskManager;

    private ImageView imageView;
    /**
     * Logo windows currently added; logoSetMethod empties it before adding one, so it holds at
     * most one view.
     */
    private ArrayList<ImageView> views = new ArrayList<>();

    public LogoPlayer(TaskManager taskManager) {
        this.taskManager = taskManager;
        windowManager = (WindowManager) taskManager.homeActivity.getSystemService(Context.WINDOW_SERVICE);
    }

    public void initPluginLayout(RelativeLayout baseView){
        this.baseView = baseView;
    }

    public void setPluginXml(LogoXml logoXml) {
        this.logoXml = logoXml;
        playPlugin();
    }

    /**
     * isChange is passed straight to clearAllCache; windows are removed only while an xml is set,
     * but the cache is cleared either way.
     */
    public void stopPluginPlayer(boolean isChange) {
        if(logoXml != null) {
            if(views.size() > 0) {
                for(int k=0;k<views.size();k++) {
                    if(windowManager!=null) {
                        windowManager.removeView(views.get(k));
                    }
                }
                views.clear();
            }
        }
        UtilBitmapCache.getInstance().clearAllCache(isChange);
        logoXml = null;
    }

    public void playPlugin(){
        if(logoXml != null) {
            logoSetMethod(baseView, logoXml);
        }
    }

    private void logoSetMethod(RelativeLayout baseView, LogoXml logoXml) {
        if (views.size() > 0) {
            for(int k=0;k<views.size();k++) {
                this.windowManager.removeView(views.get(k));
            }
            views.clear();
        }
        imageView = new ImageView(baseView.getContext().getApplicationContext());
        String taskStamp = logoXml.taskStamp;
        String taskId = logoXml.taskId;
        String logoSrc = logoXml.logoSrc;

        // A null path means no logo is shown: the old window is already removed and the new view
        // is never added.
        String srcPath = taskManager.checkAndGetSrcExistPath(taskStamp,taskId,logoSrc);
        if(null == srcPath){
            return ;
        }
        UtilBitmapCache.getInstance().setContext(baseView.getContext().getApplicationContext());
        // A later call replaces the imageView field, so the lambda captures this call's view and
        // the bitmap cannot land on a newer one.
        final ImageView targetView = imageView;
        Flowable.just(srcPath)
                .subscribeOn(Schedulers.io())
                .map(s -> UtilBitmapCache.getInstance().decodeFile(s))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(o -> {
                    targetView.setImageBitmap(o);
                });

        // LEFT|TOP gravity makes x and y pixel offsets from the screen's top-left, so logox 100
        // and logoy 50 put the logo 100 px right and 50 px down. The flags keep the window from
        // taking focus or blocking touches outside it, so input still reaches the windows below.
        WindowManager.LayoutParams wlp=  new WindowManager.LayoutParams();
        wlp.x = logoXml.logox;
        wlp.y = logoXml.logoy;
        wlp.width = WindowManager.LayoutParams.WRAP_CONTENT;
        wlp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        wlp.type = WindowManager.LayoutParams.TYPE_TOAST;
        wlp.format = PixelFormat.RGBA_8888;
        wlp.gravity = Gravity.LEFT | Gravity.TOP;
        wlp.flags =  WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        if(windowManager!=null) {
            // The window is added before the decode finishes, so with WRAP_CONTENT it stays empty
            // until the bitmap is set on the main thread.
            windowManager.addView(imageView, wlp);
        }
        views.add(imageView);
    }
}
