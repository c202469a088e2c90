/*
 * An ImageView that can carry a file path, so it can drop that path's entry from ImageCache, and
 * that catches and logs any exception thrown while drawing instead of letting it propagate.
 */
package shine.shineplayer.view.image;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ImageView;

import shine.shineplayer.log.GLog;

public class ShineSingleImageView extends ImageView{
	
	public String path = null;
	
	public ShineSingleImageView(Context context, String path) {
		super(context);
		this.path  = path;
	}

	public ShineSingleImageView(Context context) {
		super(context);
	}
	
	public ShineSingleImageView(Context context,AttributeSet attrs){
		super(context,attrs);
	}
	
	public void clearImageCache()
	{
		if(path != null)
		{
			ImageCache.getInstance().clearImageCacheByPath(path);
		}
	}

	protected void onDraw(Canvas canvas) {
		try
		{
			super.onDraw(canvas);
		}
		catch(Exception e)
		{
			e.printStackTrace();
			GLog.info("ShineSingleImageView onDraw error.");
		}
	}
}
