/*
 * Wraps a Crosswalk view so touch and key input reach the page only while the element manager
 * reports a JS element playing. Digits typed on key-up are buffered and sent to the page as
 * onRawInput on Enter. Pause and resume set a shared flag, toggle timers and call a subclass hook.
 */
package shine.shineplayer.web;

import android.content.Context;
import android.view.KeyEvent;
import android.view.MotionEvent;

import org.xwalk.core.XWalkView;

import shine.shineplayer.play.ElementManager;

public abstract class BaseWebView extends XWalkView {

	/**
	 * Static, so it is shared by every instance and reflects whichever view paused or resumed
	 * last.
	 */
	protected static boolean flag_onPause = false;

	/**
	 * Digits collected by onKeyUp until Enter; keys 1, 2, 3 then Enter call onRawInput('123') and
	 * reset this to empty.
	 */
	private String readCardtemp = "";
	private ElementManager elementManager;

	public BaseWebView(Context context, ElementManager elementManager) {
		super(context);
		this.elementManager = elementManager;
	}

	public void onResumeWebView() {
		flag_onPause = false;
		resumeTimers();
		invokeMethod("onResume");
	}

	public void onPauseWebView() {
		flag_onPause = true;
		pauseTimers();
		invokeMethod("onPause");
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Only single-pointer events are forwarded, and only while playing; every other event
		// returns false.
		if (event.getPointerCount() == 1) {
			if (elementManager.getEleJsPlayingFlag()) {
				return super.onTouchEvent(event);
			}
		}
		return false;
	}

	@Override
	public boolean onKeyUp(final int keyCode, final KeyEvent event) {
		// Buffering and the Enter call happen whether or not a JS element is playing; only the
		// super call below is gated.
		if (keyCode == KeyEvent.KEYCODE_ENTER) {
			String jsMethodstr = "onRawInput('" + readCardtemp + "')";
			elementManager.loadJsMethod(jsMethodstr);
			readCardtemp = "";
		} else if (event.getNumber() != 0) {
			readCardtemp += event.getNumber();
		}

		if (elementManager.getEleJsPlayingFlag()) {
			return super.onKeyUp(keyCode, event);
		} else {
			return false;
		}
	}

	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		if (elementManager.getEleJsPlayingFlag()) {
			return super.onKeyDown(keyCode, event);
		}
		return false;
	}

	/**
	 * Empty hook, called with "onResume" or "onPause"; subclasses may override it.
	 */
	protected void invokeMethod(String methodName) {
	}
}
