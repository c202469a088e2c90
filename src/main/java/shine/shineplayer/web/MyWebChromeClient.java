/*
 * Shows page JavaScript alerts as native dialogs whose OK button confirms the JsResult, which lets
 * the script continue.
 */
package shine.shineplayer.web;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

public class MyWebChromeClient extends WebChromeClient {

	@Override
	public boolean onJsAlert(WebView view, String url, String message, final JsResult finalJsResult) {
		AlertDialog.Builder localBuilder = new AlertDialog.Builder(view.getContext());
		localBuilder.setMessage(message).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				finalJsResult.confirm();
			}
		});
		// Not cancelable, so the back key cannot close it and leave the JsResult unanswered.
		localBuilder.setCancelable(false);
		localBuilder.create().show();
		// Returning true tells WebView the alert is handled here.
		return true;
	}

}
