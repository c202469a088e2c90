/*
 * Wraps a placeholder bitmap as a drawable that also holds a soft reference to the
 * BitmapWorkerTask loading the real image, so a view's current load can be found from its
 * drawable.
 */
package shine.shineplayer.view.image;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import java.lang.ref.SoftReference;

public class AsyncDrawable extends BitmapDrawable {
	private final SoftReference<BitmapWorkerTask> bitmapWorkerTaskReference;

	public AsyncDrawable(Resources res, Bitmap bitmap,
			BitmapWorkerTask bitmapWorkerTask) {
		super(res, bitmap);
		bitmapWorkerTaskReference = new SoftReference<BitmapWorkerTask>(bitmapWorkerTask);
	}

	public BitmapWorkerTask getBitmapWorkerTask() {
		return bitmapWorkerTaskReference.get();
	}
}
