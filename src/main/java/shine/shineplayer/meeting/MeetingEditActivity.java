/*
 * Runs a meeting screen with two jobs: book a meeting from a grid of text fields plus a duration
 * field, or delete booked meetings. It also shows a blinking clock and closes itself after a
 * period with no input. A 500 ms timer drives the clock, the progress animation in the publish and
 * delete dialogs, and the idle check. Worker threads make the server requests and poll local
 * files, and all UI changes reach the screen only through sendMsgDelay and the main-thread
 * handler. Publishing waits for the new task's XML file to appear locally; deleting waits for it
 * to vanish and then rebuilds the form. onCreate must call initData before resetTimeDisPlay and
 * initTimer, because those two use sdf and the handler.
 */
package shine.shineplayer.meeting;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimerTask;

import org.apache.http.message.BasicNameValuePair;
import org.xmlpull.v1.XmlPullParserException;

import shine.shineplayer.HomeActivity;
import shine.shineplayer.InfoUtil;
import shine.shineplayer.R;
import shine.shineplayer.usb.HttpService;
import shine.shineplayer.xml.ParseXmlUtil;
import shine.shineplayer.xml.TaskXml;
import shine.shineplayer.xml.XmlFileUtils;

/**
 * Serves as the click listener for every button id handled in onClick, and as the TextWatcher on
 * every edit field, so that typing counts as user activity.
 */
public class MeetingEditActivity extends Activity implements View.OnClickListener,TextWatcher {
	/**
	 * Message codes for the handler. handleMessage casts msg.obj to Integer for PUBLISH_SUCCESS
	 * and DEL_SUCCESS, and to String for PUBLISH_FAIL, DEL_FAIL and SHOW_ERROR_TOAST, so senders
	 * must pass those types.
	 */
	public static final int MSG_SHOW_TIME_UPDATE = 1;
	
	public static final int MSG_PUBLISH_SUCCESS = 2;
	public static final int MSG_SHOW_MEETING_UPDATE = 3;
	public static final int MSG_PUBLISH_FAIL = 4;
	public static final int MSG_SHOW_NO_MEETING = 5;
	public static final int MSG_SHOW_DEL_LIST = 6;
	public static final int MSG_DEL_SUCCESS = 7;
	public static final int MSG_DEL_FAIL = 8;
	public static final int MSG_SHOW_ERROR_TOAST = 9;
	public static final int MSG_RE_INIT_EDIT_VIEW = 10;
	public static final int MSG_DEL_MEETING_UPDATE = 11;
	/**
	 * The idle check in initTimer compares against MeetingLoginActivity.NO_TOUCH_EXIT_DURATION,
	 * not against this field.
	 */
	public static long NO_TOUCH_EXIT_DURATION = 120000;
	/**
	 * Set first in onDestroy; once it is set, handleMessage drops every queued message.
	 */
	private boolean destroy = false;

	private LinearLayout lLayout,btnManage;
	private TableLayout editTabLayout;
	private EditText etDuration;
	private TextView tvSecond,tvHour,tvMinute;
	private SimpleDateFormat sdf;// 小时:分钟格式化
	private MyTimer timer;// 定时器
	/**
	 * Counts timer ticks since the hour and minute text was last re-read from the clock.
	 */
	private int count = 0;
	/**
	 * curT is the wall time of the last user input. countT starts at launch time and grows by 500
	 * per tick, so countT − curT approximates idle time.
	 */
	private long curT = 0,countT = 0;

	private Handler handler = null;
	/**
	 * Filled by worker threads and read on the main thread when the delete list dialog is built.
	 */
	private ArrayList<TaskXml> meetingTasks = null; // 会议列表信息
	private ChooseDelDialogView chooseDialogView = null;
	private MeetingListDialogView listDialogView = null;
	private DeleteNoMeetingDialogView noMeetingDialogView = null;
	/**
	 * When null, reInitMeetingView shows the disabled layout instead of the booking form.
	 */
	private String nextTime = null;// 下次会议时间
	private ArrayList<MeetingInfoEntity> infoList = null;
	
	private PublishDialogView publishDialogView = null;
	/**
	 * publishFlag freezes the idle clock from the tap until the result is handled. publishing only
	 * drives the dialog animation until a result arrives.
	 */
	private boolean publishFlag = false;// 会议发布标志位
	private boolean publishing = false;
	private int updatePublishCount = 1; //发布更新计数
	
	/**
	 * deleteFlag stays true until ReEnterMeetingEditThread finishes, which is longer than
	 * deleting, so idle time is not counted while the form is being rebuilt.
	 */
	private boolean deleteFlag = false;// 会议删除标志位
	private DelingDialogView delDialogView = null;
	private int updateDeleteCount = 1; //删除更新计数
	private boolean deleting = false;
	
	private MeetingUtil meetingUtil = null;//工具类
	
	/**
	 * False when the real screen height is less than its width; this selects the landscape sizes
	 * and margins.
	 */
	private boolean verticalFlag = true;
	private float width = 0 ,height = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The no-title feature must be requested before setContentView, or the platform throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);	// 隐藏状态栏
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);//屏幕常亮
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		setContentView(R.layout.media_meeting_edit);
		width = HomeActivity.realXSize;
		height = HomeActivity.realYSize;
		if(height < width){
			verticalFlag = false;
		}
		nextTime = this.getIntent().getStringExtra("nextTime");
		// Overrides showToastInfo with an empty body, so calls to it on this instance display
		// nothing.
		meetingUtil = new MeetingUtil(){

			@Override
			public void showToastInfo(String info) {
				
			}
			
		};
		infoList = meetingUtil.getMeetingInfoList();
		// Order matters: initData creates sdf and the handler, which resetTimeDisPlay and the
		// timer use.
		initView();// 初始化view
		initData();// 初始化数据
		resetTimeDisPlay();// 校正时间
		initTimer();// 启动定时器
	}
	
	//校正时间
	private void resetTimeDisPlay(){
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(new Date());
		// sdf formats as "HH:mm", so splitting on ':' gives exactly the hour and minute, e.g.
		// "09:05" gives "09" and "05".
		String[] timeArr = sdf.format(calendar.getTime()).split(":");
		String h = timeArr[0];
		String m = timeArr[1];
		tvHour.setText(h);
		tvMinute.setText(m);
	}
	
	//启动定时器
	private void initTimer(){
		//时间定时器
		timer = new MyTimer(true);
		// Runs on the timer thread, so it only posts messages; the UI work happens in the handler
		// on the main thread.
		TimerTask dateTask = new TimerTask() {
			@Override
			public void run() {
				sendMsgDelay(null, MSG_SHOW_TIME_UPDATE, 0);
				Calendar calendar = Calendar.getInstance();
				calendar.setTime(new Date());
				countT += 500;
				
				// Example: launch at L, last touch at T, after n ticks differT = L + 500n − T. The
				// activity finishes once this reaches the limit.
				long differT = countT - curT;
				// A pending publish or delete takes priority, so the idle exit is never checked
				// while either is running.
				if(publishing){
					sendMsgDelay(null, MSG_SHOW_MEETING_UPDATE, 0);
				}else if(deleting){
					sendMsgDelay(null, MSG_DEL_MEETING_UPDATE, 0);
				}else if (differT>=MeetingLoginActivity.NO_TOUCH_EXIT_DURATION) {
					MeetingEditActivity.this.finish();
				}
			}
		};
		// First tick after 500 ms, then every 500 ms.
		timer.schedule(dateTask, 500, 500);
	}

	private void initTabLayoutView(){
		// Clears old rows so that a rebuild never duplicates fields.
		editTabLayout.removeAllViews();
		if (infoList!=null&&infoList.size()>0) {
			for (MeetingInfoEntity info : infoList) {
				String name = info.name;
				TableRow row = new TableRow(this);
				TextView tv = new TextView(this);
				tv.setText(name + "  :");
				tv.setTextColor(Color.WHITE);
				tv.setTextSize(28);
				tv.setGravity(Gravity.RIGHT);
				EditText et = new EditText(this);
				// The entry id becomes the tag, which getUpToData uses with findViewWithTag to
				// find this field. With duplicate ids, only the first matching field is found.
				et.setTag(info.id);
				et.setBackgroundResource(R.drawable.meeting_edit_edit);
				et.setHint("临时会议");
				et.setTextColor(Color.BLACK);
				et.addTextChangedListener(this);
				et.setSingleLine();
			    // Keeps the keyboard from taking over the screen in landscape and gives the action
			    // key a "next" action.
			    et.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI|EditorInfo.IME_FLAG_NO_FULLSCREEN|EditorInfo.IME_ACTION_NEXT);//这里隐藏输入法的全屏显示
				
				row.addView(tv);
				row.addView(et);
				TableLayout.LayoutParams params = new TableLayout.LayoutParams(
						TableLayout.LayoutParams.WRAP_CONTENT,
						TableLayout.LayoutParams.WRAP_CONTENT);
				// Portrait rows get 8 px of bottom margin and landscape rows get 4 px.
				if(verticalFlag){
					params.bottomMargin = 8;
				}else{
					params.bottomMargin = 4;
				}				
				editTabLayout.addView(row,params);
			}
		}
	}
	
	// 初始化view
	private void initView() {
		btnManage = (LinearLayout)findViewById(R.id.meeting_edit_manager_llayout);
		btnManage.setOnClickListener(this);
		tvHour = (TextView) findViewById(R.id.meeting_edit_hour);
		tvSecond = (TextView) findViewById(R.id.meeting_edit_second);
		tvMinute = (TextView) findViewById(R.id.meeting_edit_minute);
		
		adapteView();
		reInitMeetingView();// 重设会议预约界面
	}

	/**
	 * 按横竖屏调整主布局尺寸
	 */
	private void adapteView(){
		lLayout = (LinearLayout)findViewById(R.id.meeting_edit_main_llayout);
		
		SizeConfig sc = null;
		if(verticalFlag){
			/**************竖屏**********************************/
	    	// 基准宽720，高1280
	    	float sw = 1f * width / 720;
	    	float sh = 1f * height / 1280;
	    	sc = new SizeConfig(520,580, 0,  0,  0,  0,   0, 0, 0, 0, 
	    			sw, sh);	
		}else{
			/**************横屏**********************************/
	    	// 基准宽1280，高720
	    	float sw = 1f * width / 1280;
	    	float sh = 1f * height / 720;
	    	// The landscape design is 1280×720, so a 1920×1080 screen again gives scale 1.5. Only
	    	// landscape sets the full-page background.
	    	sc = new SizeConfig(1280, 500,  0,  0,  80,  80,   10, 10, 270, 270, 
	    			sw, sh);
	    	RelativeLayout rePage = (RelativeLayout)findViewById(R.id.meeting_edit_full_rellayout);
	    	rePage.setBackgroundResource(R.drawable.meeting_bg);
	    	
		}
    	// Applies the width, height, margins and padding taken from SizeConfig, and centers the
    	// main layout in its parent.
    	RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(sc.w, sc.h);
		params.leftMargin = sc.ml;
		params.rightMargin = sc.mr;
		params.topMargin = sc.mt;
		params.bottomMargin = sc.mb;
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		lLayout.setGravity(Gravity.CENTER);
		lLayout.setPadding(sc.pl, sc.pt, sc.pr, sc.pb);
		lLayout.setLayoutParams(params);
	}
	
	// 重设会议预约界面
	private void reInitMeetingView() {
		LayoutInflater inflater = LayoutInflater.from(this);
		// Adds to lLayout without clearing it; the re-enter paths call lLayout.removeAllViews()
		// before the rebuild message is sent.
		if (null == nextTime) {// 会议过多截止提示界面
			LinearLayout rootLayout = (LinearLayout) inflater.inflate(
					R.layout.media_meeting_edit_disable, null);
			lLayout.addView(rootLayout);
			// findViewById searches the whole content view, so it finds views in the layout that
			// was just inflated.
			ImageView img = (ImageView)findViewById(R.id.meeting_edit_disable_exit);
			img.setOnClickListener(this);
		} else {// 显示正常会议预约界面
			LinearLayout rootLayout = (LinearLayout) inflater.inflate(
					R.layout.media_meeting_edit_enable, null);
			lLayout.addView(rootLayout);

			// btn2 closes the activity and btn1 starts publishing, as handled in onClick.
			Button btn = (Button) findViewById(R.id.meeting_edit_btn2);
			btn.setOnClickListener(this);
			btn = (Button) findViewById(R.id.meeting_edit_btn1);
			btn.setOnClickListener(this);

			editTabLayout = (TableLayout) findViewById(R.id.meeting_edit_tablayout);
			etDuration = (EditText) findViewById(R.id.meeting_edit_et3);
			showEditMeetingView();// 显示会议时间预约的编辑页面信息
		}
	}

	private void reInitMeetingView1(){
		ScrollView sv = (ScrollView)findViewById(R.id.meeting_edit_sv1);
		RelativeLayout reLayou = (RelativeLayout)findViewById(R.id.meeting_edit_rellayout);
		RelativeLayout reLayou1 = (RelativeLayout)findViewById(R.id.meeting_edit_dur_rellayout);
		
	}
	// 显示会议时间预约的编辑页面信息
	private void showEditMeetingView() {
		TextView tv = (TextView) findViewById(R.id.meeting_edit_tv1);
		tv.getPaint().setFakeBoldText(true);
		initTabLayoutView();// 初始化布局
		// The duration field also counts typing as activity; each rebuild inflates a new field, so
		// each field gets the listener only once.
		etDuration.addTextChangedListener(this);
		tv = (TextView) findViewById(R.id.meeting_edit_next_meeting_time);
		// Shows the earliest start time allowed for the new booking.
		tv.setText(nextTime + "以后");
	}

	// 初始化数据
	private void initData() {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(new Date());
		// Both clocks start equal, so the idle time begins at zero.
		curT = calendar.getTimeInMillis();
		countT = curT;
		sdf = new SimpleDateFormat("HH:mm");
		// Created on the main thread in onCreate, so handleMessage always runs there, even for
		// messages sent from the timer or worker threads.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if(destroy){
					return ;
				}

				switch (msg.what) {
				case MSG_SHOW_TIME_UPDATE:// 时间显示定时更新
					updateTimeView();
					break;
				case MSG_PUBLISH_SUCCESS:// 发布成功
					int meetingId = (Integer)msg.obj;
					setSuccessPublishView(meetingId);
					break;
				case MSG_SHOW_MEETING_UPDATE:// 显示发布中定时更新
					setUpdatePublishingView();
					break;
				case MSG_PUBLISH_FAIL:// 发布失败
					String info = (String)msg.obj;
					setFailPublishView(info);
					break;
				case MSG_SHOW_NO_MEETING:
					showNoMeetingNeedDelView();
					break;
				case MSG_DEL_MEETING_UPDATE:
					setDeletingView();
					break;
				case MSG_SHOW_DEL_LIST:
					showMeetingListView();
					break;
				case MSG_DEL_SUCCESS:// 删除成功
					int playId = (Integer)msg.obj;
					setSuccessDelMeetingView(playId);
					break;
				case MSG_DEL_FAIL:
					String delFailInfo = (String)msg.obj;
					setFailDelMeetingView(delFailInfo);
					break;
				case MSG_SHOW_ERROR_TOAST:
					String er = (String)msg.obj;
					Toast toast = Toast.makeText(MeetingEditActivity.this, er, 2000);
					toast.setGravity(Gravity.CENTER, 0,0);
					toast.show();
					break;
				case MSG_RE_INIT_EDIT_VIEW:
					reInitMeetingView();
					break;
				}
			}
		};
	}

	//////////////////////////删除页面/////////////////////////////////
	private void setFailDelMeetingView(String info){
		// Clears both flags at once, which restarts the idle clock from the next input.
		deleting = false;
		deleteFlag = false;
		delDialogView.show(info);
		// Leaves the failure text visible for 2 s before hiding the dialog.
		handler.postDelayed(new Runnable(){
			@Override
			public void run() {
				delDialogView.hide();
			}
		}, 2000);
	}
	
	private void showDelMeetingView(){
		// Freezes curT before the request starts, so a long delete cannot trigger the idle exit.
		deleteFlag = true;
		listDialogView.hide();
		updateDeleteCount = 0;
		delDialogView = new DelingDialogView(this);
		delDialogView.show("会 议 删 除 中");
		deleting = true;
	}
	
	private void setDeletingView(){
		if (deleting) {
			delDialogView.deleting(updateDeleteCount);
			// Post-increment cycles the frame index through 0..7: when 7 is passed, the counter
			// resets to 0 for the next tick.
			if (updateDeleteCount++ == 7) {
				updateDeleteCount = 0;
			}
		}
	}
	
	private void setSuccessDelMeetingView(final int playId){
		// Leaves deleteFlag set; ReEnterMeetingEditThread clears it after the form is rebuilt.
		deleting = false;
		delDialogView.show("会议删除成功！！！");
		//删除完后重新进入编辑页面
		handler.postDelayed(new Runnable(){
			@Override
			public void run() {
				lLayout.removeAllViews();
				new ReEnterMeetingEditThread(playId).start();
				delDialogView.hide();
			}
			
		}, 3000);
	}
	
	private void showChooseDelDialogView(){
		chooseDialogView = new ChooseDelDialogView(this);
		chooseDialogView.show();
	}
	
	private void showMeetingListView(){
		listDialogView = new MeetingListDialogView(this,meetingTasks);
		listDialogView.show();
	}
	
	private void showNoMeetingNeedDelView(){
		noMeetingDialogView = new DeleteNoMeetingDialogView(this);
		noMeetingDialogView.show();		
	}
	
	private void updateTimeView(){
		// At 500 ms per tick the colon blinks with a one-second period. The hour and minute are
		// re-read every 60 ticks (about 30 s), starting on the 61st tick.
		if (count == 60) {
			resetTimeDisPlay();
			count = 0;
		}
		count++;
		if (tvSecond.getVisibility()!=View.VISIBLE) {
			tvSecond.setVisibility(View.VISIBLE);
		}else{
			tvSecond.setVisibility(View.INVISIBLE);
		}
	}

	// 发布定时更新
	private void setUpdatePublishingView(){
		if (publishing) {
			publishDialogView.publishing(updatePublishCount);
			// Uses the same 0..7 cycle as setDeletingView.
			if (updatePublishCount++ == 7) {
				updatePublishCount = 0;
			}
		}
	}
	
	//发布成功
	private void setSuccessPublishView(int newId){
		// Stops the animation at once; publishFlag stays true for 3 s, until the dialog hides and
		// the activity finishes.
		publishing = false;
		publishDialogView.setPublishingText(" 发 布 成 功！！！");
		handler.postDelayed(new Runnable(){
			@Override
			public void run() {
				publishDialogView.hide();
				publishFlag = false;
				finish();
			}
		}, 3000);
	}
	
	//发布失败
	private void setFailPublishView(String info){
		// Both flags are cleared, so the user can edit and try again while the failure text shows
		// for 2 s.
		publishing = false;
		publishFlag = false;
		publishDialogView.setPublishingText(info);
		handler.postDelayed(new Runnable(){
			@Override
			public void run() {
				publishDialogView.hide();
			}
		}, 2000);
	}
	
	//显示发布等待页面
	private void showPublishMeetingView(){
		// Sets up the dialog and flags on the main thread before PublishRun starts, so the timer
		// animates it from the next tick.
		publishFlag = true;
		updatePublishCount = 0;
		publishDialogView = new PublishDialogView(this);
		publishDialogView.show("会 议 发 布 中");
		publishing = true;
	}
	
	@Override
	public void onClick(View v) {
		// Any click counts as activity.
		updateCurT(5);
		
		// Delete icons in the list dialog carry the meeting id as a String tag, which must be a
		// decimal integer. The id waits in delId until the confirm dialog is answered.
		if (v instanceof MeetingListDialogView.DelImageView) {
			delId = Integer.parseInt((String)v.getTag());
			showChooseDelDialogView();
			return;
		}
		
		switch (v.getId()) {
		case R.id.meeting_edit_btn2:
		case R.id.meeting_edit_disable_exit:
			finish();
			break;
		case R.id.meeting_edit_btn1:// 预约
			showPublishMeetingView();
			new Thread(new PublishRun()).start();
			break;
			//////////////////////以下管理与会议选择关联///////////////////////////
		case R.id.meeting_edit_manager_llayout:
			// The task-file scan runs off the main thread; the result comes back as
			// MSG_SHOW_NO_MEETING or MSG_SHOW_DEL_LIST.
			new Thread(new MeetingManagerRun()).start();
			break;
		case R.id.meeting_delete_no_btn0:// 无需删除的会议时取消按钮
			// If that dialog was never created, the NullPointerException is caught and only
			// logged.
			try {
				noMeetingDialogView.hide();
			} catch (NullPointerException e) {
				e.printStackTrace();
			}
			break;
		case R.id.meeting_list_btn2:
			try{
				listDialogView.hide();
			}catch(NullPointerException e){
				e.printStackTrace();
			}
			// Closing the list rebuilds the form with id 0 passed to getNextMeetingTimeInfo.
			lLayout.removeAllViews();
			new ReEnterMeetingEditThread(0).start();// 重设会议预约页面
			break;
			
		case R.id.meeting_choose_btnyes:
			// Confirms the delete: shows the progress dialog, then sends delId to the server on a
			// worker thread.
			chooseDialogView.hide();
			showDelMeetingView();
			new Thread(new MeetingDelRun(delId)).start();
			break;
		case R.id.meeting_choose_btnno:
			chooseDialogView.hide();
			// Cancel clears the pending id.
			delId = 0;
			break;
		}
	}
	
/**************************************发布任务**********************************/
	private class PublishRun implements Runnable{
		@Override
		public void run() {
//			1.数据包装
			String duration = etDuration.getText().toString();
			// An empty duration field defaults to "60".
			if(duration == null ||"".equals(duration)){
				duration = "60";
			}
			
			
			int dur = Integer.parseInt(duration);
//			2.上传前再次检测
			if(nextTime!=null){
				// Checks again against the next meeting time. Example: mDur 45, dur 60 gives 45 −
				// 60 < 0, so it fails after 1 s. It also fails whenever mDur is at or below
				// MIN_DURATION.
				int mDur = meetingUtil.getMeetingDuration(nextTime);
				if(mDur <= MeetingLoginActivity.MIN_DURATION||mDur - dur <0){
					sendMsgDelay("提交失败，剩余时间不足", MSG_PUBLISH_FAIL, 1000);
					return ;
				}
			}
			
			String data = getUpToData(dur);
			Log.i("info", "data::" + data);
//			3.上传至服务器
			upToPhpMeetingInfo(data);
		}
		
		//获取上传的数据包
		private String getUpToData(int duration){
			StringBuffer sb = new StringBuffer();
			sb.append("{");
			if (infoList!=null&&infoList.size()>0) {
				// Builds {"id":"text",...,"timelong":"60"}. Backslashes are doubled before quotes
				// are escaped; in the other order, the backslash added for each quote would be
				// doubled again. Example: a"b becomes a\"b.
				for (MeetingInfoEntity mInfo : infoList) {
					String key = mInfo.id;
					EditText et = (EditText) editTabLayout
							.findViewWithTag(key);
					String info = et.getText().toString();
					// An empty field sends the same text that its hint shows.
					if (info == null || "".equals(info)) {
						info = "临时会议";
					}else{
						if(info.contains("\n")){
							info = info.replaceAll("\n", "");
						}
					}
					// 转义引号和反斜杠，避免破坏数据包结构
					sb.append("\"" + key + "\":" + "\"" + info.replace("\\", "\\\\").replace("\"", "\\\"")
							+ "\",");
					// Stores the cleaned, unescaped text back on the entry.
					mInfo.info = info;
				}
			}
			// With no fields the packet is just {"timelong":"60"}; otherwise each field entry
			// already ends with a comma.
			sb.append("\"timelong\":\"" + duration);
			sb.append("\"}");
			return sb.toString();
		}
		
		//向服务器发布信息
		private void upToPhpMeetingInfo(String meetingData){
			try {
				ArrayList<BasicNameValuePair> pairs = new ArrayList<BasicNameValuePair>();
				pairs.add(new BasicNameValuePair("action", "submitdata"));
				pairs.add(new BasicNameValuePair("mac", InfoUtil.macAddress));
				pairs.add(new BasicNameValuePair("MeetingData", meetingData));
	            String urlAddr = InfoUtil.getHttpSrc()+ "interface/meet/config/index.php";
	            InputStream is = new HttpService().getHttpStream(urlAddr, pairs, 2);
	            // A null stream means no connection; the failure is shown after 1 s.
	            if(is == null){
					sendMsgDelay("提交失败，服务器无法连接", MSG_PUBLISH_FAIL, 1000);
					return ;
				}
				String result = new XmlFileUtils().readInputStream(is);
				Log.i("info", "提交,获取返回id: " + result);
				if (result!=null&&!"".equals(result)) {
					// The server answers "0" for a rejected booking, and any other value is taken
					// as the new meeting id.
					if (result.equals("0")) {
						sendMsgDelay("提交失败，编辑错误，请尝试重新预约", MSG_PUBLISH_FAIL, 1000);
						
					} else {
						// Local task files are named with a 1500000000 offset, e.g. a reply of
						// "37" means waiting for 1500000037.xml. A non-numeric reply throws
						// NumberFormatException, which the catch below reports as an edit error.
						int meeting_nextId = Integer.parseInt(result);
						meeting_nextId += 1500000000;
						File target = new File(InfoUtil.localXmlFileDir
								+ meeting_nextId
								+ ".xml");
						// Polls once a second: the countdown goes 59..0 with a sleep each time,
						// and reaching −1 reports a timeout after about 60 s. The literal 4 is
						// MSG_PUBLISH_FAIL.
						int second = 60;
						while (!target.exists()) {
							if((--second)<0){
								sendMsgDelay("发布失败,服务器超时", 4, 0);
								return ;
							}
							try {
								Thread.sleep(1000);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						sendMsgDelay(meeting_nextId, MSG_PUBLISH_SUCCESS,
								2000);
					}
				}else{
					sendMsgDelay("提交失败，服务器无法连接", MSG_PUBLISH_FAIL, 1000);
				}
			} catch (IOException e) {
				sendMsgDelay("提交失败，服务器无法连接", MSG_PUBLISH_FAIL, 1000);
			} catch (NumberFormatException e) {
				sendMsgDelay("提交失败，编辑错误，请尝试重新预约", MSG_PUBLISH_FAIL, 1000);
			}
		}
		
	}
	
/***********************************删除任务************************************/	
	
	private class MeetingDelRun implements Runnable{
		private int id;
		public MeetingDelRun(int del_id){
			id = del_id;
		}
		
		@Override
		public void run() {
			upToPhpDelMeeting();
		}
		
		private void upToPhpDelMeeting(){
			try {
				ArrayList<BasicNameValuePair> pairs = new ArrayList<BasicNameValuePair>();
				pairs.add(new BasicNameValuePair("action", "deletedata"));
				pairs.add(new BasicNameValuePair("mac", InfoUtil.macAddress));
				pairs.add(new BasicNameValuePair("id", String.valueOf(id)));
				String urlAddr = InfoUtil.getHttpSrc()+ "interface/meet/config/index.php";
	            InputStream is = new HttpService().getHttpStream(urlAddr, pairs, 2);
				// Any failure here, including reading a null stream, falls through to the catch
				// below and is reported as a network failure.
				String result = new XmlFileUtils().readInputStream(is);
				if (result!=null&&!result.equals("")) {
					// "1" means the server accepted the delete; success is reported only after the
					// local file disappears, with the same 60-step poll as publishing.
					if("1".equals(result)){
						File target = new File(InfoUtil.localXmlFileDir + id + ".xml");
						int second = 60;
						while (target.exists()) {
							if((--second)<0){
								sendMsgDelay("删除失败,服务器超时",MSG_DEL_FAIL, 0);
								return ;
							}
							try {
								Thread.sleep(1000);
							} catch (Exception e1) {
								e1.printStackTrace();
							}
						}
						sendMsgDelay(id, MSG_DEL_SUCCESS, 2000);
					} else if ("0".equals(result)) {
						// "0" means the server had no such task; any other reply is a plain
						// failure.
						sendMsgDelay("删除失败,服务器无此会议任务", MSG_DEL_FAIL, 0);
					} else {
						sendMsgDelay("删除失败",MSG_DEL_FAIL, 0);
					}
				}else{
					sendMsgDelay("删除失败",MSG_DEL_FAIL, 0);
				}
			} catch (Exception e) {
				e.printStackTrace();
				sendMsgDelay("删除失败，服务器无法连接，请检查网络",MSG_DEL_FAIL, 0);
			}
		}
	}
	
	class ReEnterMeetingEditThread extends Thread{
		private int extraId = 0;
		
		public ReEnterMeetingEditThread(int extraId){
			this.extraId = extraId;
		}
		
		@Override
		public void run() {
			super.run();
			// Refreshes the task list so the next manage dialog reflects the delete.
			meetingTasks = getNeedToDelTaskInfo();
			enterMeetingLogin();
			deleteFlag = false;
		}
		
		private void enterMeetingLogin(){
			// Reset first, so if no next time is found or the time left is too short, the rebuild
			// shows the disabled layout.
			nextTime = null;
			String mLastMeetingTime = meetingUtil.getNextMeetingTimeInfo(extraId);
			if(mLastMeetingTime!=null){
				long dura = meetingUtil.getMeetingDuration(mLastMeetingTime);
				if(dura> MeetingLoginActivity.MIN_DURATION){
					nextTime = mLastMeetingTime;
				}
			}
			// The view rebuild is posted to the main thread; deleteFlag is cleared only after this
			// message has been queued.
			sendMsgDelay(null, MSG_RE_INIT_EDIT_VIEW, 0);
		}
	}
	
	private class MeetingManagerRun implements Runnable{

		@Override
		public void run() {
			meetingTasks = getNeedToDelTaskInfo();
			reInitMeetingList();
		}
		
	}

	private void reInitMeetingList(){
		// A null result (folder missing or unlistable) is treated the same as an empty list.
		if (null == meetingTasks || meetingTasks.size() <= 0) {
			sendMsgDelay(null, MSG_SHOW_NO_MEETING, 0);
		}else{
			sendMsgDelay(null, MSG_SHOW_DEL_LIST, 0);
		}
	}
	
	// 获取需要删除的任务信息
	@SuppressWarnings("unused")
	private ArrayList<TaskXml> getNeedToDelTaskInfo(){
		ArrayList<TaskXml> taskList = new ArrayList<TaskXml>();
		ParseXmlUtil pUtil = new ParseXmlUtil();
		File localXmlFileDir = new File(InfoUtil.localXmlFileDir);
		if (!localXmlFileDir.exists())
			return null;
		File[] files = localXmlFileDir.listFiles();
		if (null == files)
			return null;
		for (File f : files) {
			if (f != null) {
				// Every .xml file name must parse as an integer, or Integer.parseInt throws out of
				// the scan.
				if (f.getName().endsWith(".xml")) {
					String fname = f.getName();
					String idStr = fname.substring(0,
							fname.lastIndexOf(".xml"));
					int taskId = Integer.parseInt(idStr);
					// Only ids strictly above the 1500000000 offset used by PublishRun are
					// collected; other task files are skipped. Files that fail to parse are logged
					// and skipped.
					if(taskId>1500000000){//屏蔽播放列表提取
						try {
							TaskXml task = pUtil.parserLocalFile(f);
							if(task!=null){
								taskList.add(task);
							}
						} catch (XmlPullParserException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
		return taskList;
	}
	
	private void sendMsgDelay(Object obj, int what, long delayMillis) {
		// A null obj sends an empty message, and a delay of 0 or less sends it at once. The
		// success and fail codes need a non-null obj because handleMessage casts it.
		if(obj!=null&&delayMillis>0){
			Message msg = Message.obtain();
			msg.obj = obj;
			msg.what = what;
			handler.sendMessageDelayed(msg, delayMillis);
		}else if(obj!=null){
			Message msg = Message.obtain();
			msg.obj = obj;
			msg.what = what;
			handler.sendMessage(msg);
		}else{
			if(delayMillis>0){
				handler.sendEmptyMessageDelayed(what, delayMillis);
			}else{
				handler.sendEmptyMessage(what);
			}
		}
	}
	
	/**
	 * Holds the id between the delete-icon tap and the confirm button; 0 means nothing is pending.
	 */
	int delId = 0;
	@Override
	protected void onDestroy() {
		// Set before anything else, so messages still queued from the timer or worker threads are
		// ignored. Runnables queued with postDelayed are not filtered by it.
		destroy = true;
		try{
			// Stops the 500 ms ticks so that no more messages are posted.
			if (null != timer) {
				timer.cancel();
				timer.purge();
				timer = null;
			}
		}catch(NullPointerException e){
			e.printStackTrace();
		}
		if (null != listDialogView) {
			listDialogView.hide();
		}

		if (null != publishDialogView) {
			publishDialogView.hide();
		}

		if (null != noMeetingDialogView) {
			noMeetingDialogView.hide();
		}

		super.onDestroy();
	}

	/**
	 * Every touch or key path refreshes the idle clock.
	 */
	public boolean onTouchEvent(MotionEvent event) {
		updateCurT(1);
		return super.onTouchEvent(event);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		updateCurT(3);
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		updateCurT(2);
		return super.onKeyUp(keyCode, event);
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		updateCurT(4);
		return super.dispatchKeyEvent(event);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		updateCurT(6);
		// Every touch also hides the soft keyboard for the focused view.
		resetInputMethod();
		return super.dispatchTouchEvent(ev);
	}
	
	//强制隐藏输入法
	private void resetInputMethod(){
		//隐藏输入法
        InputMethodManager manager = ((InputMethodManager)
	        getSystemService(Context.INPUT_METHOD_SERVICE));
	    View v = getCurrentFocus();
	    if(v!=null){
	    	manager.hideSoftInputFromWindow(v.getWindowToken(), 0);
	    }
	}

	private void updateCurT(int type){
		// Frozen while a publish or delete is pending; the timer skips the idle check during those
		// operations anyway.
		if(!publishFlag&&!deleteFlag){
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(new Date());
			curT = calendar.getTimeInMillis();
		}
	}

	@Override
	public void afterTextChanged(Editable s) {
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Typing in any watched field counts as activity.
		updateCurT(0);
	}

}
