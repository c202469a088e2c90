/*
 * Displays a full-screen progress dialog whose one text line can be set directly or animated with
 * trailing dots. publishing and deleting each choose a fixed caption and pass a dot count to
 * updateDisplay. A caller that steps the count from 0 to 6 makes the dots grow. The dialog and its
 * TextView are created once in the constructor.
 */
package shine.shineplayer.meeting;

import android.app.Activity;
import android.app.Dialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.TextView;

import shine.shineplayer.R;

public class DelingDialogView {
	private Dialog dialog;
	private TextView tvPublishing;

	public DelingDialogView(Activity context) {

		dialog = new Dialog(context, R.style.mask_dialog);
		RelativeLayout layout = (RelativeLayout) LayoutInflater.from(context).inflate(
				R.layout.media_meeting_publishing, null);

		// Returning true consumes every touch on the layout, so taps on the dialog background do
		// nothing while it is shown.
		layout.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				Log.i("info", "onTouch---");
				return true;
			}
		});
		tvPublishing = (TextView) layout.findViewById(R.id.meeting_publish_tv0);

		dialog.setContentView(layout, new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT));

		dialog.setFeatureDrawableAlpha(Window.FEATURE_OPTIONS_PANEL, 0);
	}

	/**
	 * The dialog is shown first and the text set afterwards; the TextView already exists from the
	 * constructor.
	 */
	public void show(String text) {
		dialog.show();
		setPublishingText(text);
	}

	public void show() {

	}

	public void hide() {
		dialog.dismiss();
	}

	public void setPublishingText(String str) {
		tvPublishing.setText(str);
	}

	public void publishing(int dis) {
		String str = "会 议 发 布 中";
		updateDisplay(str, dis);
	}

	public void deleting(int dis) {
		String str = "会 议 删 除 中";
		updateDisplay(str, dis);
	}

	/**
	 * Appends dis dots for dis from 0 to 6; for example, dis 3 gives the caption followed by
	 * "...". Any other value leaves the current text unchanged.
	 */
	private void updateDisplay(String str, int dis) {
		switch (dis) {
		case 0:
			setPublishingText(str);
			break;
		case 1:
			setPublishingText(str + ".");
			break;
		case 2:
			setPublishingText(str + "..");
			break;
		case 3:
			setPublishingText(str + "...");
			break;
		case 4:
			setPublishingText(str + "....");
			break;
		case 5:
			setPublishingText(str + ".....");
			break;
		case 6:
			setPublishingText(str + "......");
			break;
		default:
			break;
		}
	}
}
