/*
 * Holds one shown view, its content type and its creation time; on destroy it detaches the view
 * from the parent layout, stops or releases players, web views and images by type, and records
 * start time, end time and source in ShineApp.pafInfo when a source is known.
 */
package shine.shineplayer.xml;

import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.RelativeLayout;

import shine.shineplayer.ShineApp;
import shine.shineplayer.log.GLog;
import shine.shineplayer.view.image.ShineGroupImageView;
import shine.shineplayer.view.image.ShineSingleImageView;
import shine.shineplayer.view.video.VideoPlayerView;
import shine.shineplayer.view.video.VlcPlayer;
import shine.shineplayer.web.MyFlashWebView;
import shine.shineplayer.web.MyWebView;

public class PlayTask {
	private long startTime;
	public View view;
	public int type;

	public PlayTask() {
		// The recorded start time is when this object was constructed.
		startTime = System.currentTimeMillis();
	}

	public void onDestroy(RelativeLayout baseView, boolean isRun) {
		GLog.info("type:" + type);
		 PAFInfo pafInfo = new PAFInfo();
		 pafInfo.startTime = startTime;
		 pafInfo.endTime = System.currentTimeMillis();
		switch (type) {
		case 15:
			if (view != null) {
				pafInfo.src = ((VideoPlayerView) view).path;
				baseView.removeView(view);
			}
			if (view != null && view instanceof VideoPlayerView) {
				((VideoPlayerView) view).stopPlayback();
				((VideoPlayerView) view).onDestroy();
			}
			break;
		case 20:
			if (view != null) {
				baseView.removeView(view);
			}
			// Group image views only lose their children and record no source; single images free
			// their cache and record their path.
			if (view != null && view instanceof ShineGroupImageView) {
				((ShineGroupImageView) view).removeAllViews();
			}else if(view != null && view instanceof  ShineSingleImageView){
				((ShineSingleImageView)view).clearImageCache();
				pafInfo.src = ((ShineSingleImageView) view).path;
			}
			break;
		case 31:
			if (view != null) {
				baseView.removeView(view);
			}
			// Type 31 handles both player classes, each recording its path before it is stopped.
			if (view != null && view instanceof VideoPlayerView) {
				pafInfo.src = ((VideoPlayerView) view).path;
				((VideoPlayerView) view).stopPlayback();
				((VideoPlayerView) view).onDestroy();
			}else if(view != null && view instanceof  VlcPlayer){
				pafInfo.src = ((VlcPlayer) view).path;
				((VlcPlayer) view).stopPlayback();
				((VlcPlayer) view).onDestroy();
			}
			break;
		case 50:
			if (view != null) {
				baseView.removeView(view);
			}
			if (view != null && view instanceof AbsoluteLayout) {
				// The flash web view is the container's first child and is destroyed after the
				// container lets go of it.
				View web = ((AbsoluteLayout) this.view)
						.getChildAt(0);
				if (web != null && web instanceof MyFlashWebView) {
					((AbsoluteLayout) this.view).removeAllViews();
					MyFlashWebView webView = ((MyFlashWebView) web);
					webView.onDestroyFlashWebView();
					webView.onDestroy();
				}
			}
			break;
		case 60:
			if (view != null && view instanceof MyWebView) {
				baseView.removeView(view);
				pafInfo.src = ((MyWebView) view).getUrl();
				((MyWebView) view).removeAllViews();
				((MyWebView) view).onDestroy();
				// Only this type clears the view reference after destroying it.
				view = null;
			}
			break;
		case 99:
			if (view != null) {
				baseView.removeView(view);
			}
			break;
		default:
			break;
		}
		GLog.info("baseView.getChildCount:" + baseView.getChildCount());
		// Types 50 and 99 never set a source, so they add no entry; an empty source is skipped
		// too.
		if(pafInfo.src != null && !"".equals(pafInfo.src)){
			ShineApp.pafInfo.add(pafInfo);
		}
	}
}
