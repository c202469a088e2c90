// Stand-in for the loading animation library (app.dinus.com.loadingdrawable): SwapLoadingRenderer.
package app.dinus.com.loadingdrawable.render.circle.jump;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import app.dinus.com.loadingdrawable.render.LoadingRenderer;

/**
 * A row of hollow dots and one filled dot. The filled dot swaps places with its neighbour, one
 * pair after another: it jumps over the top while the hollow one passes underneath.
 */
public class SwapLoadingRenderer extends LoadingRenderer {

    private static final int DOT_COUNT = 5;

    public SwapLoadingRenderer(Context context) {
        super(context, 100, 40, 2500);
        paint.setColor(Color.WHITE);
    }

    @Override
    protected void draw(Canvas canvas, Rect bounds, float progress) {
        float space = bounds.width() / (float) DOT_COUNT;
        float radius = space / 4;
        float cy = bounds.exactCenterY();
        paint.setStrokeWidth(radius / 2);
        // which pair swaps now, and how far along (0..1)
        float step = progress * (DOT_COUNT - 1);
        int swap = Math.min((int) step, DOT_COUNT - 2);
        double angle = Math.PI * (step - swap);

        paint.setStyle(Paint.Style.STROKE);
        for (int i = 0; i < DOT_COUNT; i++) {
            if (i != swap && i != swap + 1) {
                canvas.drawCircle(bounds.left + space * (i + 0.5f), cy, radius, paint);
            }
        }
        float cx = bounds.left + space * (swap + 1);
        float r = space / 2;
        float dx = (float) (r * Math.cos(angle));
        float dy = (float) (r * Math.sin(angle));
        canvas.drawCircle(cx + dx, cy + dy, radius, paint);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(cx - dx, cy - dy, radius, paint);
    }
}
