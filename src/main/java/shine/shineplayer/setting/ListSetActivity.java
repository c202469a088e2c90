/*
 * Edits, on a full-screen form driven by remote keys, the IP, address and call volume kept as
 * key=value lines in the file at InfoUtil.localListIniFilePath. onCreate loads that file on the
 * application's thread pool and posts each value to its field on the UI thread. The commit button
 * checks the input and rewrites the file on the pool, then reports back through a main-thread
 * Handler using codes 0 to 3. Key listeners on the three rows record the last activated row in
 * mType, so arrow keys can restore its background.
 */
package shine.shineplayer.setting;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import org.apache.http.conn.util.InetAddressUtils;

import shine.shineplayer.HomeActivity;
import shine.shineplayer.InfoUtil;
import shine.shineplayer.R;
import shine.shineplayer.ShineApp;
import shine.shineplayer.view.mi.MiTts;

public class ListSetActivity extends Activity{
    private enum TypeLayout {ADDRESS, MASK , VOLUME};    //指针
    /**
     * Row last activated with center or enter; it starts as ADDRESS and is read when an up or down
     * arrow arrives.
     */
    private TypeLayout mType;
    private RelativeLayout mIpLayout;
    private RelativeLayout mPortLayout;

    private EditText mIpEdit;
    private EditText mPortEdit;

    private RelativeLayout mVolumeLayout;
    private EditText mVolumeEdit;

	private ShineApp shineApp;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.set_list);
		mType = TypeLayout.ADDRESS;

	    mIpLayout = (RelativeLayout) findViewById(R.id.listscreen_set_address);
	    mIpEdit = (EditText) findViewById(R.id.listscreen_set_address_edit);
	    mIpLayout.setOnKeyListener(new LayoutListener());

	    // Despite their ids, this row and field hold the value read and written under the address
	    // key.
	    mPortLayout = (RelativeLayout) findViewById(R.id.listscreen_set_mask);
		mPortEdit = (EditText) findViewById(R.id.listscreen_set_mask_edit);
		mPortLayout.setOnKeyListener(new LayoutListener());

		mVolumeLayout = (RelativeLayout) findViewById(R.id.ethernet_set_volume);
		mVolumeEdit = (EditText) findViewById(R.id.ethernet_set_volume_edit);
		mVolumeLayout.setOnKeyListener(new LayoutListener());

	    shineApp = (ShineApp)getApplication();

		// The file is read on the pool thread, and the fields are set on the UI thread. If it is
		// missing, the address and volume fields get the defaults 1 and 50, and the IP field is
		// left as it is.
		shineApp.threadPool.execute(new Runnable() {

			@Override
			public void run() {
		    	File ini = new File(InfoUtil.localListIniFilePath);
		    	if(!ini.exists()){
		    		runOnUiThread(() -> {
		    			mPortEdit.setText("1");
		    			mVolumeEdit.setText("50");
		    		});
		    		return;
		    	}
		    	BufferedReader iniStream = null;
				FileInputStream iniFileStream =null;
		    	try {
			    	iniFileStream = new FileInputStream(InfoUtil.localListIniFilePath);
			    	iniStream = new BufferedReader(new InputStreamReader(iniFileStream));
			    	String buf = null;
			    	while ((buf = iniStream.readLine())!=null) {
			    		// Example: "volume=70" splits to ["volume","70"]. A line "address=" splits
			    		// to just ["address"] because split drops trailing empty strings, so the
			    		// length check skips it and the field keeps its text. Any part after a
			    		// second "=" is dropped.
			    		String[] items = buf.split("=");
			    		if(items.length > 1 && items[0].equals("ip") ){
			    			runOnUiThread(() -> mIpEdit.setText(items[1]));
			    		}else if (items.length > 1 && items[0].equals("address") ) {
			    			runOnUiThread(() -> mPortEdit.setText(items[1]));
						}else if (items.length > 1 && items[0].equals("volume") ) {
							runOnUiThread(() -> mVolumeEdit.setText(items[1]));
						}
					}
		    	}catch (Exception e) {
		    		e.printStackTrace();
		    	}finally{
        			// Each close has its own try, so a failure closing the file stream still lets
        			// the reader be closed.
        			try {
        				if (iniFileStream!=null) {
        					iniFileStream.close();
						}
					} catch (Exception e2) {
						e2.printStackTrace();
					}
        			try {
        				if (iniStream!=null) {
        					iniStream.close();
						}
					} catch (Exception e2) {
						e2.printStackTrace();
					}
        		}
			}


		});



		((Button)findViewById(R.id.listscreen_set_commit)).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
		    	// Checks and file writing run on the pool, and results go to handler, which runs
		    	// on the main thread, so toasts and the volume change happen there.
		    	shineApp.threadPool.execute(new Runnable() {
					
					@Override
					public void run() {
						// An empty or non-IPv4 IP, such as "192.168.1" or a host name, sends code
						// 3 and writes nothing.
						if (mIpEdit.getText().toString()==null || "".equals(mIpEdit.getText().toString())) {
							handler.sendEmptyMessage(3);
							return;
						}
						if (!InetAddressUtils.isIPv4Address(mIpEdit.getText().toString())) {
							handler.sendEmptyMessage(3);
							return;
						}

						// The volume must parse as an integer from 0 to 100; "101", "-1" or "abc"
						// send code 1 and stop before the file is touched. The address value is
						// written as typed.
						try{
							int ivolume = Integer.parseInt(mVolumeEdit.getText().toString());
							if(ivolume > 100 || ivolume < 0){
								handler.sendEmptyMessage(1);
								return;
							}
						}catch (Exception e){
							handler.sendEmptyMessage(1);
							return;
						}

				    	// The directory and file are created when missing. A createNewFile failure
				    	// is only printed, and the write below still runs; a failed write reports
				    	// no success and sends no settings change.
				    	File ini = new File(InfoUtil.localListIniFilePath);
				    	if(!ini.exists()){
				    		String filePath = InfoUtil.localListIniFileDir;
				    		File fileDir = new File(filePath);
			    			if(!fileDir.exists())  
			    	           fileDir.mkdirs(); 
				    		try {
				    			ini.createNewFile();
							} catch (IOException e) {
								e.printStackTrace();
							}
				    	}
				    	ini.canWrite();
				    	ini.canRead();
				    	String hostTxt = "ip="+mIpEdit.getText().toString()+"\n";
				    	String portTxt = hostTxt + "address="+mPortEdit.getText().toString() +"\n";
				    	String volume = portTxt + "volume="+mVolumeEdit.getText().toString() +"\n";
				    	try {
				    		FileOutputStream fileOutputStream = new FileOutputStream(ini);
				    		fileOutputStream.write(volume.getBytes());
				    		fileOutputStream.flush();
				    		fileOutputStream.close();
						} catch (IOException e) {
							e.printStackTrace();
							return;
						}
				    	// Code 0 is queued before code 2 on the same handler, so the success toast
				    	// and change notice come before the volume is applied.
				    	handler.sendEmptyMessage(0);

						// The volume text passed the 0 to 100 check above and travels as an
						// Integer in obj for case 2.
						handler.obtainMessage(2,Integer.parseInt(mVolumeEdit.getText().toString())).sendToTarget();
					}
				});

			}
		});
	}

	/**
	 * Created in a field initializer, so it is bound to the looper of the thread that builds the
	 * activity, the main thread. Codes: 0 saved, 1 bad volume, 2 apply volume, 3 bad IP.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler(){
		    	@Override
		    	public void handleMessage(android.os.Message msg) {
		    		super.handleMessage(msg);

		    		switch (msg.what) {
					case 0:
						Toast.makeText(shineApp, "保存成功", Toast.LENGTH_SHORT).show();
						// Passes HomeActivity.MSG_CHANGE_LISTINFO to the application's handler
						// after each successful save.
						shineApp.getHandler().sendEmptyMessage(HomeActivity.MSG_CHANGE_LISTINFO);
						break;
					case 1:
						Toast.makeText(getApplicationContext(), "叫号音量错误。", Toast.LENGTH_SHORT).show();
						break;
					case 2:
						MiTts.getInstance(shineApp).callVoice = (Integer)msg.obj;
						// Example: 50 percent with a stream maximum of 15 gives 50 * 15 = 750, and
						// integer division by 100 gives 7, which replaces the raw percent set just
						// above.
						AudioManager audioManager = (AudioManager) shineApp.getSystemService(Context.AUDIO_SERVICE);
						// scale the 0-100 percentage to the music stream's volume range
						MiTts.getInstance(shineApp).callVoice = (int) (float) (((Integer) msg.obj).intValue()
								* audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)) / 100;
						break;
					case 3:
						Toast.makeText(shineApp, "请输入正确的IP地址。", Toast.LENGTH_SHORT).show();
						break;
					}
		    	}
		    };

	private class LayoutListener implements View.OnKeyListener {
		@SuppressLint("ResourceAsColor")
	    @Override
	    public boolean onKey(View v, int keyCode, KeyEvent event) {
	        // Only key-down of center or enter activates a row, while up and down arrows reset the
	        // recorded row on both their down and up events.
	        if ((keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER)
	                && event.getAction() == KeyEvent.ACTION_DOWN) {
	            int id = v.getId();
	            switch (id) {
	                case R.id.listscreen_set_address:
	                    mType = TypeLayout.ADDRESS;
	                    EditLayout(mIpLayout, mIpEdit, true);
	                    break;
	                case R.id.listscreen_set_mask:
	                    mType = TypeLayout.MASK;
	                    EditLayout(mPortLayout, mPortEdit, true);
	                    break;

	                case R.id.ethernet_set_volume:
	                    mType = TypeLayout.VOLUME;
	                    EditLayout(mVolumeLayout, mVolumeEdit, true);
	                    break;
	            }
	        } else if(keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
	        	EnAbleEdit(mType);
	        }
	        // Returning false leaves the key unconsumed, so default focus movement and text entry
	        // still happen.
	        return false;
	    }
	}

	private void EnAbleEdit(TypeLayout type) {
	    switch (type) {
	        case ADDRESS:
	            EditLayout(mIpLayout, mIpEdit, false);
	            break;
	        case MASK:
	            EditLayout(mPortLayout, mPortEdit, false);
	            break;

	        case VOLUME:
	            EditLayout(mVolumeLayout, mVolumeEdit, false);
	            break;
	    }
	}

	/**
	 * With focus true, highlights the row and moves focus to its field, with the cursor after the
	 * last character. With false, the row is reset only when neither it nor a child holds focus,
	 * so a row still being edited stays highlighted. The background ends as the selector drawable.
	 */
	private void EditLayout(RelativeLayout layout, EditText edit, Boolean focus) {
	    if (focus) {
	        layout.setBackgroundResource(R.drawable.input_active);
	        edit.requestFocus();
	        edit.setSelection(edit.getText().length());
	    } else {
	        if (!layout.hasFocus()) {
	        	layout.setBackgroundResource(R.drawable.input_normal);
	            layout.setBackgroundResource(R.drawable.input_edit_selector);
	        }
	    }
	}
}
