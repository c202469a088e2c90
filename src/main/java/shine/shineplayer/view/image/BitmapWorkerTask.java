/*
 * Loads an area image in the background through GroupImageCache and sets it on the ImageView only
 * if that view still shows the AsyncDrawable pointing at this task. Callers use
 * cancelPotentialWork before starting a load. A reused view then either cancels its old load or
 * keeps one already fetching the same src.
 */
package shine.shineplayer.view.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.ImageView;

import java.lang.ref.SoftReference;

import shine.shineplayer.log.GLog;
import shine.shineplayer.xml.AreaInfo;

public class BitmapWorkerTask extends AsyncTask<String, Bitmap, Bitmap> {
    private boolean cancelFlag = false;
    private AreaInfo areaInfo;
    private Context context;
    private SoftReference<ImageView> imageViewReference;

    public BitmapWorkerTask(AreaInfo areaInfo, ImageView areaImageView, Context context) {
        imageViewReference = new SoftReference<>(areaImageView);
        this.areaInfo = areaInfo;
        this.context = context;
    }

    @Override
    protected Bitmap doInBackground(String... params) {
        if (isCancelled() || cancelFlag) {
            return null;
        }
        // The shared cache needs the Context for its can_not_open fallback, so it is set before
        // each decode.
        GroupImageCache.getInstance().setContext(context);

        return GroupImageCache.getInstance().decodeFile(areaInfo);
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onPostExecute(Bitmap result) {
        super.onPostExecute(result);
        GLog.info("bitmap:" + (result != null && result.isRecycled()));

        if (isCancelled() || cancelFlag) {
            return;
        }
        if (imageViewReference != null && result != null) {
            final ImageView imageView = imageViewReference.get();
            final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);
            // A view whose drawable has since become another task's AsyncDrawable, or any other
            // drawable, drops this result, so an older load does not overwrite a newer one.
            if (this == bitmapWorkerTask && imageView != null) {
                imageView.setImageBitmap(result);
            }
        }
        onCancelled();
        cancelFlag = true;
        return;
    }

    /**
     * Returns false when the view is already loading the same src, meaning no new task is needed.
     * Otherwise it cancels any running task with interruption and returns true, which includes the
     * case where the view has no task.
     */
    public static boolean cancelPotentialWork(String path, ImageView imageView) {
        final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);

        if (bitmapWorkerTask != null) {
            // The same image is already being loaded into this view
            if (TextUtils.equals(path, bitmapWorkerTask.areaInfo.src)) {
                return false;
            }

            bitmapWorkerTask.cancel(true);
        }
        return true;
    }

    private static BitmapWorkerTask getBitmapWorkerTask(ImageView imageView) {
        if (imageView != null) {
            final Drawable drawable = imageView.getDrawable();
            if (drawable instanceof AsyncDrawable) {
                final AsyncDrawable asyncDrawable = (AsyncDrawable) drawable;
                return asyncDrawable.getBitmapWorkerTask();
            }
        }
        return null;
    }
}
