/*
 * Builds a full-screen yes/no dialog from a layout and sends both button clicks to the editing
 * activity, which acts as their click listener. show and hide only display or dismiss the single
 * dialog made in the constructor.
 */
package shine.shineplayer.meeting;

import android.app.Dialog;
import android.view.LayoutInflater;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import shine.shineplayer.R;

public class ChooseDelDialogView {
	private Dialog dialog;

	public ChooseDelDialogView(MeetingEditActivity context) {
		dialog = new Dialog(context, R.style.mask_dialog);
		LinearLayout layout = (LinearLayout) LayoutInflater.from(context).inflate(
				R.layout.media_meeting_choosedel, null);
		Button yes = (Button) layout.findViewById(R.id.meeting_choose_btnyes);
		Button no = (Button) layout.findViewById(R.id.meeting_choose_btnno);

		// Both buttons share the activity as their listener, so it has to tell them apart by view
		// id.
		yes.setOnClickListener(context);
		no.setOnClickListener(context);

		dialog.setContentView(layout, new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		dialog.setFeatureDrawableAlpha(Window.FEATURE_OPTIONS_PANEL, 0);
	}

	public void hide() {
		dialog.dismiss();
	}

	public void show() {
		dialog.show();
	}

}
