/*
 * Shows a loading screen with an animated drawable and two text lines, and lets other code change
 * the text from another thread. getLoadingView hands out one shared instance, and getView inflates
 * the layout and builds the drawable. After that, startSwap and stopSwap drive the animation.
 * onProUpdate and onBehindUpdate post messages to a handler, so the TextViews are changed on the
 * thread that built the instance rather than on the caller's thread.
 */
package shine.shineplayer.loading;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.dinus.com.loadingdrawable.render.LoadingDrawable;
import app.dinus.com.loadingdrawable.render.circle.jump.SwapLoadingRenderer;

import shine.shineplayer.R;

public class LoadingView implements LoadingListener{
    private Context context;
    private TextView frontView, behindView;
    private ImageView imageView;
    /**
     * Single shared instance for getLoadingView. It keeps the Context of whichever caller created
     * it, and later calls that pass another Context still get this one.
     */
    public static LoadingView loadingView = null;
    private final int MSG_SET_PRO = 1; // 更新上方文字
    private final int MSG_SET_NAME = 2; // 更新下方文字

    public static LoadingView getLoadingView(Context context) {
        if(loadingView == null) {
            loadingView = new LoadingView(context);
        }
        return loadingView;
    }

    private LoadingDrawable mSwapDrawable;

    public LoadingView(Context context) {
        this.context = context;
    }

    /**
     * Created with no Looper argument, so it runs on the thread that constructs this LoadingView.
     * Messages handled before getView has set the TextViews are dropped.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_SET_PRO:
                    if(frontView != null){
                        frontView.setText((String) msg.obj);
                    }
                    break;
                case MSG_SET_NAME:
                    if(behindView != null){
                        behindView.setText((String) msg.obj);
                    }
                    break;
            }
        }
    };

    private View bootView;

    /**
     * Inflates the layout on the first call and returns that same view afterwards, so it can be
     * removed again and text updates reach it. Call this before startSwap or stopSwap, because
     * they use the drawable it creates.
     */
    public View getView() {
        if (bootView != null) {
            return bootView;
        }
        bootView = LayoutInflater.from(context).inflate(R.layout.loading_layout, null);
        imageView = (ImageView) bootView.findViewById(R.id.loading_image);
        frontView = (TextView) bootView.findViewById(R.id.pro_text);
        behindView = (TextView) bootView.findViewById(R.id.below_text);
        mSwapDrawable = new LoadingDrawable(new SwapLoadingRenderer(context));
        imageView.setImageDrawable(mSwapDrawable);
        return bootView;
    }

    public void startSwap() {
        mSwapDrawable.start();
    }

    public void stopSwap() {
        mSwapDrawable.stop();
    }

    @Override
    public void onProUpdate(String text) {
        // Posts the text instead of setting it directly, so progress can be reported from a worker
        // thread.
        handler.obtainMessage(MSG_SET_PRO, text).sendToTarget();
    }

    @Override
    public void onBehindUpdate(String text) {
        handler.obtainMessage(MSG_SET_NAME, text).sendToTarget();
    }

    @Override
    public void onFinish() {

    }
}
