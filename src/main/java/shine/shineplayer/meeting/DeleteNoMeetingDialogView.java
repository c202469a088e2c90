/*
 * Shows a full-screen notice dialog with a single button whose click goes to the editing activity.
 * The dialog is built once in the constructor and is then shown or dismissed on demand.
 */
package shine.shineplayer.meeting;

import android.app.Dialog;
import android.view.LayoutInflater;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.RelativeLayout;

import shine.shineplayer.R;

public class DeleteNoMeetingDialogView {
	private Dialog dialog;
	public DeleteNoMeetingDialogView(MeetingEditActivity context) {
		dialog = new Dialog(context, R.style.mask_dialog);
		RelativeLayout layout = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.media_meeting_delete_no_task, null);
		Button btn = (Button) layout.findViewById(R.id.meeting_delete_no_btn0);
		btn.setOnClickListener(context);
		
		 dialog.setContentView(layout, new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		 
		 // Alpha 0 makes the options-panel feature drawable fully transparent.
		 dialog.setFeatureDrawableAlpha(Window.FEATURE_OPTIONS_PANEL, 0);
	}
	public void show(){
		dialog.show();
	}
	public void hide(){
		dialog.dismiss();
	}
}
