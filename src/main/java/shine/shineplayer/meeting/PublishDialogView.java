package shine.shineplayer.meeting;

import android.app.Activity;

/**
 * Adds nothing to DelingDialogView; it is built from an Activity in the same way.
 */
public class PublishDialogView extends DelingDialogView {
    public PublishDialogView(Activity context) {
        super(context);
    }
}
