// Stand-in for the loading animation library (app.dinus.com.loadingdrawable): LoadingDrawable.
package app.dinus.com.loadingdrawable.render;

import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.view.animation.LinearInterpolator;

/**
 * A Drawable that plays a LoadingRenderer: start() runs its cycle back and forth until stop().
 */
public class LoadingDrawable extends Drawable implements Animatable {

    private final LoadingRenderer renderer;
    private final ValueAnimator animator;
    private float progress;

    public LoadingDrawable(LoadingRenderer renderer) {
        this.renderer = renderer;
        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(renderer.duration);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        // The progress runs 0 to 1 and then back down to 0, unlike the library, whose renderer
        // animator restarts each cycle from 0, so renderers here draw every second cycle in
        // reverse.
        animator.setRepeatMode(ValueAnimator.REVERSE);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(a -> {
            progress = (float) a.getAnimatedValue();
            invalidateSelf();
        });
    }

    @Override
    public void draw(Canvas canvas) {
        renderer.draw(canvas, getBounds(), progress);
    }

    @Override
    public void setAlpha(int alpha) {
        renderer.paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        renderer.paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public int getIntrinsicWidth() {
        return renderer.width;
    }

    @Override
    public int getIntrinsicHeight() {
        return renderer.height;
    }

    @Override
    public void start() {
        if (!animator.isStarted()) {
            animator.start();
        }
    }

    @Override
    public void stop() {
        animator.cancel();
    }

    @Override
    public boolean isRunning() {
        return animator.isRunning();
    }
}
