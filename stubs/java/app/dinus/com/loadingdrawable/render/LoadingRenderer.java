// Stand-in for the loading animation library (app.dinus.com.loadingdrawable): LoadingRenderer, the base of the drawings.
package app.dinus.com.loadingdrawable.render;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

/**
 * One animated drawing: draws the frame at a progress between 0 and 1 of its cycle.
 */
public abstract class LoadingRenderer {

    protected final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    final int width;
    final int height;
    final long duration;

    /** Size in dp, cycle in milliseconds. */
    protected LoadingRenderer(Context context, float widthDp, float heightDp, long duration) {
        float density = context.getResources().getDisplayMetrics().density;
        this.width = (int) (widthDp * density);
        this.height = (int) (heightDp * density);
        this.duration = duration;
    }

    protected abstract void draw(Canvas canvas, Rect bounds, float progress);
}
