/*
 * Loads an image file on a new thread through ImageCache, sized to the element's region, and hands
 * the bitmap to a handler that shows it. The view is held weakly, and the bitmap is set only if
 * the view still exists and is shown.
 */
package shine.shineplayer.view.image;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

import shine.shineplayer.xml.ElementXml;

public class BitmapImageTask {
    private WeakReference<ImageView> imageViewReference;
    /**
     * The no-argument Handler binds to the Looper of the thread that builds this object. It must
     * therefore be created on a thread that has one, normally the UI thread, where handleMessage
     * then runs.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Bitmap bitmap = null;
            if (msg.obj != null && msg.obj instanceof Bitmap) {
                bitmap = (Bitmap) msg.obj;
            }
            if (imageViewReference == null || bitmap == null) {
                return;
            }
            final ImageView imageView = imageViewReference.get();
            if (imageView != null && imageView.isShown()) {
                imageView.setImageBitmap(bitmap);
            }
        }
    };

    public BitmapImageTask(final String path, ImageView view, final ElementXml element) {
        imageViewReference = new WeakReference<>(view);
        Thread t = new Thread() {
            @Override
            public void run() {
                Bitmap b = ImageCache.getInstance().
                        decodeFile(path, element.regionXml.height, element.regionXml.width);
                Message msg = handler.obtainMessage();
                msg.what = 0;
                msg.obj = b;
                msg.sendToTarget();
            }
        };
        t.start();
    }

}
