/*
 * Records the measured width and height in HomeActivity's static size fields and, once a handler
 * is set, posts MSG_START_PLAY to it when layout reports a change. Playback therefore starts only
 * after the screen area is known.
 */
package shine.shineplayer.view.layout;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;

import shine.shineplayer.HomeActivity;
import shine.shineplayer.InfoUtil;
import shine.shineplayer.log.GLog;

public class MyRelayout extends RelativeLayout {
	private Handler handler;
	private int delay=10;
	public MyRelayout(Context context, AttributeSet attrs) {
		super(context, attrs);

	}

	public void setHandler(Handler handler) {
		this.handler = handler;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		// getSize takes the size part of each spec whatever its mode, and onLayout logs these
		// values.
		HomeActivity.realXSize = MeasureSpec.getSize(widthMeasureSpec);
		HomeActivity.realYSize = MeasureSpec.getSize(heightMeasureSpec);

	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		// Requiring changed limits the start message to the first layout and to later size
		// changes, not every layout pass.
		if (handler != null && changed) {
			GLog.info("start Play:widthMeasureSpec:"+HomeActivity.realXSize+"------heightMeasureSpec:"+HomeActivity.realYSize);
			if ("no_system".equals("chuangwei")) {
				setSystemInfos();
				GLog.info("delay:" + delay);
				handler.sendEmptyMessageDelayed(HomeActivity.MSG_START_PLAY, delay * 1000);
			} else if ("no_system".equals("m3288")) {

			} else {
				handler.obtainMessage(HomeActivity.MSG_START_PLAY).sendToTarget();
			}
		}
	}

	/**
	 * Scans the file line by line for a delay=N entry, where N is in seconds. The last such line
	 * wins, and a missing file or an unparsable value keeps the default of 10.
	 */
	private void setSystemInfos() {
		FileInputStream fs = null;
		BufferedReader br = null;
		String inputString = null;
		try {
			fs = new FileInputStream(InfoUtil.localIniFilePath);
			br = new BufferedReader(new InputStreamReader(fs));
			while ((inputString = br.readLine()) != null) {
				String a[] = inputString.split("=");
				if (a[0].equals("delay")) {
					delay = Integer.parseInt(a[1]);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				fs.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				br.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
