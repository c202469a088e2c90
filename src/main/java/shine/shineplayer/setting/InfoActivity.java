/*
 * Shows the app's version on the info screen as versionName(versionCode), for example 1.2(5), read
 * from the package manager for its own package.
 */
package shine.shineplayer.setting;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.widget.TextView;

import shine.shineplayer.R;
import shine.shineplayer.log.GLog;

public class InfoActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.info_activity);
		
		TextView versionNameTxt = (TextView)findViewById(R.id.version_name);
	    try {	    
	        PackageInfo manager = InfoActivity.this.getPackageManager().getPackageInfo(InfoActivity.this.getPackageName(), 0);
	        
	        versionNameTxt.setText(manager.versionName + "(" + manager.versionCode + ")");
	    } catch (Exception e) {
	    	// On failure the error is only logged, and the text view keeps the text its layout
	    	// gave it.
	    	GLog.info("get version error:" + e.getMessage());
	    }
		
	}
	

}
