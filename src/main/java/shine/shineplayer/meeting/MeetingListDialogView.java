/*
 * Builds a full-screen dialog that lists today's tasks in a table for MeetingEditActivity, which
 * also receives the clicks from the back button and from each delete icon. The constructor
 * inflates the layout and sizes it for the screen orientation through adapteView. It then fills
 * the table through initTabLayoutView, using the scaled name-column width that adapteView returns.
 * getStartAndStopStr decides whether a task gets a row and what time text it shows, and getSubName
 * wraps long names. Callers then use show and hide to display or close it.
 */
package shine.shineplayer.meeting;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.ArrayList;

import shine.shineplayer.HomeActivity;
import shine.shineplayer.R;
import shine.shineplayer.xml.JudgePlayUtil;
import shine.shineplayer.xml.JudgeTaskState;
import shine.shineplayer.xml.TaskXml;

public class MeetingListDialogView {
	/**
	 * The dialog holds popView as its content; show and hide act only on this dialog.
	 */
	private Dialog dialog;
	RelativeLayout popView;
	Button backBtn;
	
	
	public MeetingListDialogView(MeetingEditActivity context, ArrayList<TaskXml> tasklist) {
		super();
		this.dialog = new Dialog(context, R.style.mask_dialog);
		this.popView = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.media_meeting_list_view, null);
		// adapteView must run after popView is inflated, because it resizes views inside it, and
		// before the table is built, because its return value becomes the width of every name
		// cell.
		int tabLayoutWidth = adapteView();
		((TextView)popView.findViewById(R.id.meeting_list_tv0)).getPaint().setFakeBoldText(true);
		initTabLayoutView(tabLayoutWidth,popView,context, tasklist);
		backBtn = (Button) popView.findViewById(R.id.meeting_list_btn2);
		// The activity is the listener, so what the back button does is decided in
		// MeetingEditActivity.
		backBtn.setOnClickListener(context);
		this.dialog.setContentView(popView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT));
		this.dialog.setFeatureDrawableAlpha(Window.FEATURE_OPTIONS_PANEL, 0);
	}

	/**
	 * Sizes the popup and its scroll area from the screen size kept in HomeActivity. The design
	 * size is 720x1280 in portrait and 1280x720 in landscape, and each reduction factor is the
	 * real size divided by the design size. It returns 130 design pixels scaled by the x factor:
	 * for example, a 1080-wide portrait screen gives 1080/720 = 1.5 and a name column of 195
	 * pixels.
	 */
	private int adapteView() {
		float realX = HomeActivity.realXSize;
		float realY = HomeActivity.realYSize;
		ScrollView scvie = (ScrollView) popView.findViewById(R.id.meeting_list_sv1);
		int margin = 130;
		SizeConfig sconfig;
		SizeConfig sconfig2;
		// Orientation comes from comparing real width and height, so a square screen takes the
		// landscape branch.
		if (realX < realY) {
			Log.i("info", "list竖屏适配"+realX);

			float xReductionNum = realX / 720f;
			float yReductionNum = realY / 1280f;

			margin = (int) (130f * xReductionNum);

			sconfig = new SizeConfig(590, 600, 340, 340, 0, 0, 0, 0, 64, 65, xReductionNum, yReductionNum);
			sconfig2 = new SizeConfig(560, 388, 0, 90, 0, 0, 0, 0, 30,0, xReductionNum, yReductionNum);

		} else {
			Log.i("info", "list横屏适配"+realX);

			float xReductionNum = realX / 1280f;
			float yReductionNum = realY / 720f;

			margin = (int) (130f * xReductionNum);
			
			sconfig = new SizeConfig(740, 460, 140, 120, 8, 4, 0, 30, 0, 0, xReductionNum, yReductionNum);
			sconfig2 = new SizeConfig(720, 400, 80, 90, 0, 0, 0, 0, 20,0, xReductionNum, yReductionNum);
			// Only the landscape branch sets a background drawable here; portrait keeps what the
			// inflated layout defines.
			popView.setBackgroundResource(R.drawable.meeting_list_bg);
		}
		// popView gets size, all four margins and padding from the first config, while the scroll
		// view gets only width, height, left and top margin from the second.
		FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(sconfig.w, sconfig.h);

		flp.leftMargin = sconfig.ml;
		flp.rightMargin = sconfig.mr;
		flp.topMargin = sconfig.mt;
		flp.bottomMargin = sconfig.mb;

		popView.setPadding(sconfig.pl, sconfig.pt, sconfig.pr, sconfig.pb);
		popView.setLayoutParams(flp);
		
		RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(sconfig2.w, sconfig2.h);
		rlp.leftMargin = sconfig2.ml;
		rlp.topMargin = sconfig2.mt;
		scvie.setLayoutParams(rlp);
		return margin;
	}

	//布局表格
	private void initTabLayoutView(int margin, RelativeLayout popView, MeetingEditActivity context, ArrayList<TaskXml> tasklist) {
		TableLayout tablelayout =  (TableLayout) popView.findViewById(R.id.meeting_list_tablayout);
		TableRow firstRow = new TableRow(context);//title row
		TextView nameTvH = new TextView(context);
		nameTvH.setText("会议名称");
		nameTvH.setTextColor(Color.parseColor("#ff8000"));
		nameTvH.setTextSize(24);
		firstRow.addView(nameTvH);
		
		
		TextView timeTvH = new TextView(context);
		timeTvH.setText("当天时间段");
		timeTvH.setTextColor(Color.parseColor("#ff8000"));
		timeTvH.setTextSize(24);
		timeTvH.setPadding(6, 0, 0, 0);
		firstRow.addView(timeTvH);
		
		TextView optTvH = new TextView(context);
		optTvH.setText("操作");
		optTvH.setTextColor(Color.parseColor("#ff8000"));
		optTvH.setTextSize(24);
		firstRow.addView(optTvH);
		
		tablelayout.addView(firstRow,new android.widget.TableLayout.LayoutParams(android.widget.TableLayout.LayoutParams.WRAP_CONTENT,android.widget.TableLayout.LayoutParams.WRAP_CONTENT));
		for(TaskXml task :tasklist){
			String timeStr = getStartAndStopStr(task);
			if(timeStr != null){
				TableRow otherRow = new TableRow(context);
				TextView nameTv0 = new TextView(context);
				
				nameTv0.setText(getSubName(task.name));
				nameTv0.getPaint().setFakeBoldText(true);
				nameTv0.setTextColor(Color.WHITE);
				nameTv0.setTextSize(18);
				nameTv0.setSingleLine(false);
				// Only the name cell gets the fixed width from adapteView, so a long name wraps
				// inside it rather than widening the column.
				otherRow.addView(nameTv0, new TableRow.LayoutParams(margin,android.widget.TableLayout.LayoutParams.WRAP_CONTENT));
				
				
				TextView timeTvH0 = new TextView(context);
				timeTvH0.setText(timeStr);
				timeTvH0.setTextColor(Color.WHITE);
				timeTvH0.setTextSize(18);
				timeTvH0.setPadding(6, 0, 0, 0);
				otherRow.addView(timeTvH0);
				// Meeting-type tasks get a delete icon whose tag carries the task's playId and
				// whose clicks go to the activity. Every other task type shows a plain text cell
				// instead, so no delete icon is offered for it.
				if(task.tasktype == TaskXml.TaskTypeMeet){
					DelImageView delImg = new DelImageView(context);
					delImg.setImageResource(R.drawable.meeting_list_del_img_select);
					delImg.setTag(task.playId);
					delImg.setOnClickListener(context);
					TableRow.LayoutParams trlp = new TableRow.LayoutParams(android.widget.TableLayout.LayoutParams.WRAP_CONTENT,android.widget.TableLayout.LayoutParams.WRAP_CONTENT);
					trlp.gravity=Gravity.LEFT;
					otherRow.addView(delImg,trlp);
				}else{
					TextView optTvH0 = new TextView(context);
					optTvH0.setText("无");
					optTvH0.setTextSize(18);
					optTvH0.setTextColor(Color.WHITE);
					otherRow.addView(optTvH0);
				}
				TableLayout.LayoutParams rlp = new TableLayout.LayoutParams(android.widget.TableLayout.LayoutParams.WRAP_CONTENT,android.widget.TableLayout.LayoutParams.WRAP_CONTENT);
				
				// Top and right margins of 10 keep the task rows apart.
				rlp.setMargins(0, 10, 10, 0);
				otherRow.setLayoutParams(rlp);
				tablelayout.addView(otherRow);
			}else {
				Log.i("info", "会议在当天没有开");
			}
		}
	}
	//UI上显示会议名称的格式处理
	private String getSubName(String namestr){
		int lineNum = namestr.length()/25;//全角的25个字符
		int remainLineNum = namestr.length()%25;//全角的25个字符
		boolean needSub = false;
		if(lineNum == 1 && remainLineNum > 2 || lineNum >1){
			needSub = true;
		}
		Log.i("info", "needSub---"+needSub+","+remainLineNum);
		
		StringBuffer buffer = new StringBuffer();
		if(needSub){
			for(int i=1;i<=lineNum;i++){
				buffer.append(namestr.substring((i-1)*25,i*25));
				buffer.append("\n");
				Log.i("info", "0" + namestr.substring((i-1)*25,i*25));
			}
			// Skips the tail when the length is an exact multiple of 25, so no empty piece is
			// appended.
			if(remainLineNum > 0){
				buffer.append(namestr.substring((lineNum)*25));
			}
		}else{
			buffer.append(namestr);
		}
		
		Log.i("info", buffer.length()+"-------"+buffer.toString());
		return buffer.toString();
	}
	//获取当前会议的时间，优先分段时间
	private String getStartAndStopStr(TaskXml task) {
		JudgeTaskState taskState = task.judgeTaskState;
		boolean right = JudgePlayUtil.getInstance().judgeDateAndWeek(taskState);
		if(!right) {
			Log.i("info", "会议在当天没开");
			return null;
		}
		String[] intervalTimeStrs = taskState.taskIntervalStrs;
		if(intervalTimeStrs == null || intervalTimeStrs.length == 0){
			// Both time strings need at least five characters, or substring throws.
			return taskState.starttime.substring(0, 5)+"~"+taskState.stoptime.substring(0, 5);
		}
		int length = intervalTimeStrs.length;
		StringBuffer buffer = new StringBuffer();
		for(int k=0;k<length;k+=2){
			String startStr = intervalTimeStrs[k];
			String stopStr = intervalTimeStrs[k+1];
			buffer.append(startStr);
			buffer.append("~");
			buffer.append(stopStr);
			buffer.append("\n");
		}
		return buffer.substring(0,buffer.length());
	}
	public void show(){
		this.dialog.show();
	}
	/**
	 * dismiss removes the dialog from the window; the same object can be shown again through show.
	 */
	public void hide(){
		this.dialog.dismiss();
	}
	/**
	 * Separate ImageView type for the delete icons; it adds nothing beyond the two base
	 * constructors.
	 */
	protected class DelImageView extends ImageView{

		public DelImageView(Context context) {
			super(context);
		}

		public DelImageView(Context context, AttributeSet attrs) {
			super(context, attrs);
		}
		
	}
}
