/*
 * Web view for web video or flash content that ignores all touch input. On construction it resumes
 * timers and enables JavaScript and file access with no cache. Destroying it loads a blank dark
 * page and then pauses timers.
 */
package shine.shineplayer.web;

import android.content.Context;
import android.view.MotionEvent;

import org.xwalk.core.XWalkSettings;

import shine.shineplayer.play.ElementManager;

public class MyFlashWebView extends BaseWebView {

	public MyFlashWebView(Context context, ElementManager elementManager) {
		super(context, elementManager);
		init();
	}

	/**
	 * Called from the constructor after the base class has stored the element manager.
	 */
	protected void init() {
		rePlay();
		getSettings().setJavaScriptEnabled(true);
		getSettings().setAllowFileAccess(true);
		//不使用web缓存
		getSettings().setCacheMode(XWalkSettings.LOAD_NO_CACHE);
	}

	/**
	 * 加载空网页，清空上一个网页
	 */
	private void loadNull() {
		this.loadData("<!DOCTYPE html><html><body style=\" margin: 0; width: 100%;   height: 100%;background: #222222;\"></body></html>", "text/html", "utf-8");

	}

	public void rePlay() {
		resumeTimers();
		invokeMethod("onResume");
	}

	public void clearFlashPlay() {
		pauseTimers();
		invokeMethod("onPause");
	}

	/**
	 * 停止当前web视频/flash资源的播放
	 */
	public void onDestroyFlashWebView() {
		//加载空网页
		loadNull();
		//暂停计时器
		clearFlashPlay();
	}

	/**
	 * Overrides the base gate, so touches never reach the page even while playing.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return false;
	}

}
