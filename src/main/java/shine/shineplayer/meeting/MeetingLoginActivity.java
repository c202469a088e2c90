/*
 * Password gate in front of meeting editing. It shows how long a temporary meeting can still be
 * booked and checks the typed password against a stored MD5 hash on a worker thread. On success it
 * opens MeetingEditActivity and passes along the nextTime extra. An inactivity timer closes the
 * screen after two minutes with no input. Every touch, key, click or text change refreshes the
 * last-activity time through updateCurT, which shares curT with the timer task under the
 * activity's lock, and error toasts from the worker thread reach the main thread through the
 * handler.
 */
package shine.shineplayer.meeting;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Calendar;
import java.util.Date;
import java.util.TimerTask;

import shine.shineplayer.HomeActivity;
import shine.shineplayer.R;
import shine.shineplayer.appset.AppSetIniFileUtil;

public class MeetingLoginActivity extends Activity implements View.OnClickListener, TextWatcher{
	/**
	 * Set only when the duration extra is above MIN_DURATION; otherwise it stays null, and null is
	 * what gets forwarded to the edit screen.
	 */
	private String nextTime = null;
	private Button btnOk = null;
	private Button btnCancel = null;
	private TextView tvDur = null;
	private EditText etPwd = null;

	private Calendar c = null;
	/**
	 * curT is the wall-clock time of the last user activity. countT starts at creation time and
	 * grows by 1000 per timer tick, so countT - curT approximates the idle time.
	 */
	private long curT = 0, countT = 0;
	/**
	 * Idle limit in milliseconds before the screen closes itself.
	 */
	public static long NO_TOUCH_EXIT_DURATION = 120000; // 2*60*1000

	/**
	 * Minutes; the bookable duration must be strictly greater than this for booking to be offered.
	 */
	public static int MIN_DURATION = 5;
	public static final int MSG_SHOW_ERROR_TOAST = 9;
	private MyTimer timer ;
	/**
	 * Set in onDestroy so that messages handled after that point are ignored.
	 */
	private boolean destroy = false;
	/**
	 * judgeInputPwd runs off the main thread, so its error text arrives here as msg.obj and is
	 * shown as a centred toast on the main thread.
	 */
	private Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			if(destroy){
				return;
			}
			switch (msg.what) {
			case MSG_SHOW_ERROR_TOAST:
				String pwd=(String)msg.obj;
				Toast toast=Toast.makeText(MeetingLoginActivity.this, pwd, 1000);
				toast.setGravity(Gravity.CENTER,0,0);
				toast.show();
				break;
			default:
				break;
			}

		};
	};
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.media_meeting_login);
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE );
		initDataAndView();
		// initTimer creates c, which updateCurT uses on every touch and key event, so it has to
		// run during onCreate.
		initTimer();
	}

	private void initDataAndView() {
		TextView tvTitle = (TextView) findViewById(R.id.meeting_login_tv1);
		tvTitle.getPaint().setFakeBoldText(true);
		
		btnOk = (Button) findViewById(R.id.meeting_login_btn1);
		btnCancel = (Button) findViewById(R.id.meeting_login_btn2);
		btnOk.setOnClickListener(this);
		btnCancel.setOnClickListener(this);
		tvDur = (TextView) findViewById(R.id.meeting_login_tv_time);
		String hintInfo = null;
		// The duration extra is in minutes; a missing extra counts as 0 and falls into the
		// not-bookable branch.
		int tempDur = getIntent().getIntExtra("duration", 0);
		if(tempDur > MIN_DURATION){
			//设置提示语
			hintInfo = "提示：当前可预约的时长<"+getDisplayTimeStr(tempDur);
			nextTime = getIntent().getStringExtra("nextTime");
		}
		else{
			hintInfo = "提示：当前时间不可预约临时会议";
		}
		tvDur.setText(hintInfo);
		etPwd = (EditText) findViewById(R.id.meeting_login_et1);
		etPwd.addTextChangedListener(this);
		adapteView();

	}

	/**
	 * Uses the same scaling scheme as the list dialog: 720x1280 portrait or 1280x720 landscape
	 * design sizes, and real/design reduction factors. The scaled values are applied to the middle
	 * panel's size, margins and padding, and only landscape sets background images.
	 */
	private void adapteView() {
		float realX = HomeActivity.realXSize;
		float realY = HomeActivity.realYSize;
		LinearLayout middle_llayout = (LinearLayout) findViewById(R.id.meeting_login_middle_llayout);
		SizeConfig sconfig = null;
		if (realX < realY) {
			Log.i("info", "竖屏适配"+realX);

			float xReductionNum = realX / 720f;
			float yReductionNum = realY / 1280f;

			sconfig = new SizeConfig(512, 600, 400, 280, 10, 10, 120, 80, 104, 104, xReductionNum, yReductionNum);


		} else {
			Log.i("info", "横屏适配"+realX);

			float xReductionNum = realX / 1280f;
			float yReductionNum = realY / 720f;		

			sconfig = new SizeConfig(840, 420, 180, 120, 80, 80, 10, 10, 220, 220, xReductionNum, yReductionNum);	
			RelativeLayout full_rellayout = (RelativeLayout) findViewById(R.id.meeting_login_full_rellayout);
			full_rellayout.setBackgroundResource(R.drawable.meeting_bg);
			middle_llayout.setBackgroundResource(R.drawable.meeting_middle_bg);

		}

		RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(sconfig.w, sconfig.h);
		rlp.leftMargin = sconfig.ml;
		rlp.rightMargin = sconfig.mr;
		rlp.topMargin = sconfig.mt;
		rlp.bottomMargin = sconfig.mb;
		middle_llayout.setPadding(sconfig.pl, sconfig.pt, sconfig.pr, sconfig.pb);
		middle_llayout.setLayoutParams(rlp);

	}
	/**
	 * Formats minutes for the hint: above 60 it gives hours plus any leftover minutes, otherwise
	 * minutes only. For example, 135 gives 2 hours 15 minutes and 120 gives 2 hours with no minute
	 * part. Exactly 60 stays 60 minutes because the test is strictly greater.
	 */
	private String getDisplayTimeStr(int tempDur) {
		StringBuffer sb = new StringBuffer();
		if(tempDur > 60){
			int hour = tempDur/60;
			int min = tempDur%60;
			sb.append(hour).append("小时");
			if(min > 0){
				sb.append(min).append("分钟");
			}
		}
		else{
			sb.append(tempDur).append("分钟");
		}
		return sb.toString();
	}
	/**
	 * countT and curT both start at now. Each tick adds 1000 to countT, and user activity moves
	 * curT to the current wall clock, so finish is called once 120 ticks pass without activity.
	 * For example, after a touch 30 s in, curT is start+30000 and the screen closes on the 150th
	 * tick, when countT reaches start+150000.
	 */
	private void initTimer() {
		c = Calendar.getInstance();
		c.setTime(new Date());
		curT = c.getTimeInMillis();
		countT = curT;//当前时间
		timer = new MyTimer(true);
		final TimerTask task = new TimerTask() {
			@Override
			public void run() {
				// Takes the same lock as updateCurT, because this runs on the timer's thread while
				// updates come from the UI thread.
				synchronized (MeetingLoginActivity.this) {
					c.setTime(new Date());
					countT+=1000;
					if((countT - curT) >= NO_TOUCH_EXIT_DURATION){
						MeetingLoginActivity.this.finish();
					}
				}
			}
		};
		// First run after one second, then once every second.
		timer.schedule(task, 1000, 1000);	
	}
	@Override
	protected void onDestroy() {
		// Set before the timer is cancelled, so a toast message already queued is dropped.
		destroy = true;
		try {
			if(timer != null){
				timer.cancel();
				timer.purge();
				timer = null;
			}
		}
		catch (NullPointerException e) {
			e.printStackTrace();
		}
		
		super.onDestroy();
	}
	/**
	 * Touches, key presses and key releases only restart the idle countdown, then fall through to
	 * the default handling.
	 */
	public boolean onTouchEvent(MotionEvent event) {
		updateCurT();
		return super.onTouchEvent(event);
	}

	public boolean onKeyDown(int keyCode, KeyEvent event){
		updateCurT();
		return super.onKeyDown(keyCode, event);
	}

	public boolean onKeyUp(int keyCode,android.view.KeyEvent event) {
		updateCurT();
		return super.onKeyUp(keyCode, event);
	};
	@Override
	public void onClick(View v) {
		updateCurT();
		switch (v.getId()) {
		case R.id.meeting_login_btn1:
			String pwd = etPwd.getText().toString();
			if(pwd == null || "".equals(pwd)){
				Toast toast=Toast.makeText(this, "密码不能为空", 1000);
				toast.setGravity(Gravity.CENTER,0,0);
				toast.show();
				return;
			}
			new Thread(){
				@Override
				public void run() {
					judgeInputPwd(pwd);
				}
			}.start();
			break;
		case R.id.meeting_login_btn2:
			Log.i("info", "login 取消");
			finish();
			break;
		default:
			break;
		}
	}
	/**
	 * Runs on the worker thread. It hashes the typed password with MD5 and compares it with
	 * oldMd5Pwd read through AppSetIniFileUtil. A match starts MeetingEditActivity with nextTime
	 * and closes this screen. A mismatch posts MSG_SHOW_ERROR_TOAST, so the toast is shown by the
	 * handler on the main thread.
	 */
	private void judgeInputPwd(String pwd) {
		MD5 md5 = new MD5();
		String curPwd = md5.stringto(pwd);
		AppSetIniFileUtil sysutil = new AppSetIniFileUtil();
		String oldPwd  = sysutil.readEnterAppJsFile().oldMd5Pwd;
		if(curPwd != null && oldPwd.equals(curPwd)){
			Intent intent = new Intent(MeetingLoginActivity.this, MeetingEditActivity.class);
			intent.putExtra("nextTime", nextTime);
			startActivity(intent);
			finish();
		}else{
			Message msg = Message.obtain();
			msg.what = MSG_SHOW_ERROR_TOAST;
			msg.obj = "您输入的密码不正确";
			handler.sendMessage(msg);
		}
	}

	/**
	 * Hides the soft keyboard of the focused view; dispatchTouchEvent calls this before each touch
	 * is delivered.
	 */
	private void resetInputMethod() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE); 
		View view = getCurrentFocus();
		if(view != null){
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);//重置输入法
		}
	}
	@Override
	public void afterTextChanged(Editable s) {
	}
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}
	/**
	 * Typing counts as activity, which keeps the screen open while a password is being entered.
	 */
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		updateCurT();
	}

	/**
	 * Catches key events before any view consumes them, and dispatchTouchEvent does the same for
	 * touches, so activity is noticed even when onKeyDown or onTouchEvent never runs.
	 */
	public boolean dispatchKeyEvent(KeyEvent event) {
		updateCurT();
		return super.dispatchKeyEvent(event);
	}
	public boolean dispatchTouchEvent(MotionEvent event) {  
		updateCurT();
		resetInputMethod();
		return super.dispatchTouchEvent(event); 
	}

	/**
	 * Moves curT to now under the lock shared with the timer task, which restarts the idle
	 * countdown.
	 */
	private void updateCurT() {
		synchronized (this) {
			c.setTime(new Date());
			curT = c.getTimeInMillis();
			Log.i("info", "login curT:"+curT);
		}
	}
}
