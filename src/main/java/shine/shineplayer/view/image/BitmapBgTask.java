/*
 * Decodes a template's background image off the UI thread through BitmapBgCache. Back on the UI
 * thread it tells the handler to start that template and sets the bitmap as the layout's
 * background. The template's needBgScale flag selects the small or the full-size decode. After one
 * delivery the task marks itself finished, so later checks return early.
 */
package shine.shineplayer.view.image;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.widget.RelativeLayout;

import shine.shineplayer.play.ElementManager;
import shine.shineplayer.xml.TemplateXml;

/**
 * 异步加载背景图片.
 */
public class BitmapBgTask extends AsyncTask<String, Bitmap, Bitmap> {
    private boolean cancelFlag = false;
    private TemplateXml currentTemplateXml;
    private Handler handler;
    private RelativeLayout baseView;
    private Context context;

    public BitmapBgTask(Handler handler, RelativeLayout baseView, TemplateXml currentTemplateXml, Context context) {
        this.handler = handler;
        this.baseView = baseView;
        this.context = context;
        this.currentTemplateXml = currentTemplateXml;
    }

    @Override
    protected Bitmap doInBackground(String... params) {
        if (isCancelled() || cancelFlag) {
            return null;
        }
        boolean scareFlag = currentTemplateXml.needBgScale;
        // The shared cache needs this Context for its fallback image, so it is set before every
        // decode.
        BitmapBgCache.getInstance().setContext(context);
        return BitmapBgCache.getInstance().decodeFile(params[0], scareFlag);
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onPostExecute(Bitmap result) {
        super.onPostExecute(result);
        if (isCancelled() || cancelFlag) {
            return;
        }
        Message msg = Message.obtain();
        msg.what = ElementManager.MSG_START_CURRENT_TEMPLATE;
        msg.obj = currentTemplateXml;
        // The start message goes out before the background is applied and whatever the decode
        // produced, so the template starts even if no bitmap arrives.
        handler.sendMessage(msg);
        currentTemplateXml = null;

        if (result != null) {
            Resources res = context.getResources();
            BitmapDrawable background = new BitmapDrawable(res, result);
            baseView.setBackgroundDrawable(background);
        }
        onCancelled();
        cancelFlag = true;

        return;
    }
}
