/*
 * Drives what the player shows on its base view, walking a hierarchy of tasks, templates, regions
 * and elements and also managing the status screens, marquee text and background MP3 audio. Tasks
 * enter taskMaps through setTaskXml, and a rebuild (runnable or startPlay) copies them into the
 * sorted taskXmlLinkedList and starts task 0, template 0. The handler serialises most transitions:
 * template start, template life timeout and element finish each arrive as messages, and the finish
 * message advances within a region, loops the region or moves to the next template.
 * currentPlayTaskCount and currentPlayTemplateCount are list indexes shared by every step, and
 * playElement checks an element against them, so stale elements are dropped. sendDownLoadPercent
 * reports the current task, template and elements to the server.
 */
package shine.shineplayer.play;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alrilin.libmad.AudioTrackMp3Play;

import io.reactivex.Flowable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.http.message.BasicNameValuePair;

import shine.shineplayer.HomeActivity;
import shine.shineplayer.InfoUtil;
import shine.shineplayer.R;
import shine.shineplayer.ShineApp;
import shine.shineplayer.ftp.FtpBean;
import shine.shineplayer.log.GLog;
import shine.shineplayer.mqtt.MQTTInfoBean;
import shine.shineplayer.phpsync.UpToServerCurPlayState;
import shine.shineplayer.plugin.PluginThread;
import shine.shineplayer.server.CurrentPlayInfoEntity;
import shine.shineplayer.server.SocketServerService;
import shine.shineplayer.server.UpServerInfoThread;
import shine.shineplayer.usb.HttpService;
import shine.shineplayer.view.image.BitmapBgTask;
import shine.shineplayer.view.image.ImageCache;
import shine.shineplayer.view.rolltext.ShineTextFrameLayout;
import shine.shineplayer.view.tts.TtsPlayer;
import shine.shineplayer.view.video.VideoPlayerView;
import shine.shineplayer.view.video.VlcPlayer;
import shine.shineplayer.web.MyWebView;
import shine.shineplayer.xml.ElementXml;
import shine.shineplayer.xml.JudgePlayUtil;
import shine.shineplayer.xml.LogoXml;
import shine.shineplayer.xml.MyComparator;
import shine.shineplayer.xml.PlayTask;
import shine.shineplayer.xml.PluginXml;
import shine.shineplayer.xml.RegionXml;
import shine.shineplayer.xml.TaskXml;
import shine.shineplayer.xml.TemplateXml;
import shine.shineplayer.xml.TextTaskXml;
import shine.shineplayer.xml.XmlFileUtils;

public class ElementManager {

	private final String TASK_ID = "task_id";
	/**
	 * Preference keys read when an inter-cut task ends: the playId of the task to return to, the
	 * template index to restart at, and the video seek position handed to VideoPlayerView.
	 */
	private final String TASK_PLAYID = "task_playid";
	private final String TEMP_ID = "temp_id";
	private final String MEDIA_SEEK = "media_seek";
	/**
	 * Becomes true when a task of type 2 is started and false when a task of another type follows;
	 * that false transition is what triggers restoring the task stored under TASK_PLAYID.
	 */
	public boolean isInterCut = false;
	/**
	 * 目标元素接口
	 */
	ElementPlayerImpl elementPlayer;

	/**
	 * 插件播放器
	 */
	PluginPlayer pluginPlayer;

	/**
	 * 当前播放的元素容器
	 */
	public ArrayList<ElementXml> curEleLists;
	/**
	 * Marquee overlay created by initTextView and null when no marquee exists; setTextView raises
	 * it above views added later.
	 */
	public ShineTextFrameLayout textFrameLayout;
	/**
	 * 任务组队列 因为根据mTaskXml的type值进行了排序
	 */
	public Map<String, TaskXml> taskMaps = Collections.synchronizedMap(new LinkedHashMap<String, TaskXml>());
	/**
	 * Sorted copy of taskMaps rebuilt by playTaskByType; each task's id is overwritten with its
	 * index here, which is what playElement compares with currentPlayTaskCount.
	 */
	public LinkedList<TaskXml> taskXmlLinkedList = new LinkedList<>();
	/**
	 * Live element players keyed by element tag (type 50 elements use the tag plus "_abs");
	 * doTemplatePlay keeps entries whose tag the next template still uses and destroys the rest.
	 */
	public HashMap<String, PlayTask> playTaskList = new HashMap<>();
	/**
	 * 定义提示文字显示,0 空闲(用于设置背景色)，1,下载界面 2，无任务 3，任务暂停 4，播放某个任务时 5，只有文字
	 */
	private int displayType = 0;

	/**
	 * 当前播放任务的序号，-1无任务
	 */
	public int currentPlayTaskCount = -1;
	/**
	 * Type shared by the tasks in taskMaps; it starts at -1, so resetTaskPlayMethod's empty-map
	 * branch is what admits the first task of type 1 or 4.
	 */
	public int curPlayTaskListsType = -1;

	/**
	 * 当前播放模板的序号，-1无模板
	 */
	public int currentPlayTemplateCount = -1;

	/**
	 * Message codes for the handler below; MSG_BEGAIN_XMLFILEDIR_DOWNLOAD and
	 * MSG_UPDATE_VODMEDIA_TIME have no case there and fall through to default.
	 */
	public static final int MSG_START_PLUGIN = 1;
	public static final int MSG_NOTIFY_TASKLISTS_CHANAGE = 2;
	public static final int MSG_CURRENT_ELEMENT_FINISH = 3;
	public static final int MSG_START_CURRENT_TEMPLATE = 4;
	public static final int MSG_BEGAIN_XMLFILEDIR_DOWNLOAD = 5;
	private static final int MSG_CURRENT_TEMPLATE_FINISH = 9;
	private static final int MSG_UPDATE_DOWN_PER = 6;
	public static final int MSG_UPDATE_VODMEDIA_TIME = 7;

	public static final int display_type_downing = 1;
	private static final int display_type_no_task = 2;
	private static final int display_type_pause = 3;
	private static final int display_type_have_task = 4;
	private static final int display_type_have_task_only_text = 5;

	/**
	 * Counter that cycles the trailing dots of the download text in MSG_UPDATE_DOWN_PER.
	 */
	int downloadDotIndex = 0;
	public HashMap<String, Long> videoMap = new HashMap<>();
	ShineApp shineApp;
	HomeActivity homeActivity;
	private TimePlayer timePlayer;

	public static WindowManager wm;

	public static WindowManager.LayoutParams params;

	/**
	 * Logo插件播放器
	 */
	private LogoPlayer logoPlayer;

	private AudioTrackMp3Play audioTrackMp3Play;
	@SuppressLint("HandlerLeak")
	Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				// obj carries the PluginXml to show; the plugin player is configured and started
				// in that order.
				case MSG_START_PLUGIN:
					PluginXml pluginXml=(PluginXml) msg.obj;
					pluginPlayer.setPluginXml(pluginXml);
					pluginPlayer.playPlugin();

					GLog.info("baseView:"+homeActivity.baseView.getChildCount());
					break;
				case MSG_NOTIFY_TASKLISTS_CHANAGE:
					// Debounces task-list changes: each notice cancels the pending rebuild and
					// schedules a new one, so a burst of notices within one second leads to a
					// single rebuild.
					handler.removeCallbacks(runnable);
					handler.postDelayed(runnable, 1000);
					break;
				case MSG_CURRENT_ELEMENT_FINISH:
					GLog.info("homeActivity.isPause:"+homeActivity.isPause);
					ElementXml playFinishElement= (ElementXml) msg.obj;
					// The finished element leaves curEleLists first, so the delayed hide below and
					// loadJsMethod no longer treat it as playing.
					curEleLists.remove(playFinishElement);
					int elementType=playFinishElement.type;
					String tag=playFinishElement.eleTag;


					if (elementType == 60) {//播放完js元素
						// Web elements whose src has clientType=shineprint also clear the
						// JS-playing flag, drop any queued TTS speech and restore the video
						// volume.
						if (playFinishElement.src.contains("clientType=shineprint")) {
							elementPlayer.setJsPlayingFlag(false);

							if (TtsPlayer.myList.size() > 0) {
								TtsPlayer.myList.clear();
								TtsPlayer.getInstance(shineApp).stop();
							}
							elementPlayer.resumeVideoVolume();
						}
						//延迟100毫秒后隐藏该元素视图
						Flowable.just(tag)
								.delay(100, TimeUnit.MILLISECONDS)
								.observeOn(AndroidSchedulers.mainThread())
								.subscribe(s -> {
									// The map is read again after the delay because the entry may
									// have been destroyed or replaced by then; a web element of the
									// same tag now playing keeps the view shown.
									for (ElementXml playing : curEleLists) {
										if (s.equals(playing.eleTag)) {
											return;
										}
									}
									// The tag can be missing by now when a template change has
									// destroyed and removed its entry.
									if(playTaskList.get(s)!=null&&playTaskList.get(s).view != null)
									{playTaskList.get(s).view.setVisibility(View.GONE);
									}
								});
					}else if (elementType == 50){
						// Type 50 players are stored under the tag plus "_abs", e.g. tag "r1"
						// becomes "r1_abs", so the VlcPlayer lookup below finds them.
						tag=tag+"_abs";
					}
					GLog.info("baseView.size:"+homeActivity.baseView.getChildCount());
					// A VlcPlayer is taken off the base view, stopped and destroyed, but its
					// playTaskList entry is left in place.
					if(playTaskList.get(tag)!=null&&playTaskList.get(tag).view instanceof VlcPlayer){
						homeActivity.baseView.removeView((VlcPlayer)playTaskList.get(tag).view);
						((VlcPlayer)playTaskList.get(tag).view).stopPlayback();
						((VlcPlayer)playTaskList.get(tag).view).onDestroy();
					}

					// Runs for every element type, so the region always advances after a finish
					// message.
					playNextElementByCurElement(playFinishElement);
					break;
				case MSG_START_CURRENT_TEMPLATE:
					TemplateXml templateXml=(TemplateXml) msg.obj;

					contentTemplate(templateXml);
					break;
				// Posted by contentTemplate when the template has a positive life; stopPreTemp
				// removes it when the template changes early.
				case MSG_CURRENT_TEMPLATE_FINISH:
					playNextTemplate();
					break;

				case MSG_UPDATE_DOWN_PER:
					String persentText = "任务正在下载，总进度：" + "99%";
					// The post-increment makes the suffix cycle "...", ".  ", ".. ": starting at
					// 0, the test sees 0 and fails, the counter is 1 and 1 % 3 == 1 gives "...";
					// the next call sees 1, the counter becomes 2 and gives ".  "; the next sees 2
					// and gives ".. ".
					if (downloadDotIndex++ % 3 == 2) {
						persentText += ".. ";
					} else if (downloadDotIndex % 3 == 1) {
						persentText += "...";
					} else {
						persentText += ".  ";
					}
					View oldView = homeActivity.baseView.findViewWithTag("media_no_task_bg");
					if (oldView != null&& oldView instanceof TextView) {
						TextView textView=(TextView)oldView;
						textView.setText(persentText);
						// The message reposts itself every second only while the idle TextView
						// exists, so removing that view ends the animation.
						handler.sendEmptyMessageDelayed(MSG_UPDATE_DOWN_PER, 1000);
					}
					break;
				default:
					break;
			}

		};
	};
	/**
	 * Full rebuild used after task-list changes: template counter and image cache reset, all
	 * element players destroyed, then the sorted list is replayed from task 0.
	 */
	public Runnable runnable = () -> {

		clearAllTempPlay();

		clearAllPlay();
		//播放媒资库中列表
		playTaskByType();
	};

	/**
	 * 重置当前模板计数并清空图片缓存
	 */
	private void clearAllTempPlay() {
		currentPlayTemplateCount = -1;
		ImageCache.getInstance().clearCache();
	}

	/**
	 * The context must be a HomeActivity whose shineApp, taskManager and baseView are already set,
	 * since the cast and the players' construction read them; the plugin layouts are attached to
	 * baseView last.
	 */
	public ElementManager(Context context) {
		HomeActivity activity=(HomeActivity) context;
		shineApp=activity.shineApp;
		homeActivity=(HomeActivity) context;
		curEleLists=new ArrayList<ElementXml>();
		elementPlayer = new ElementPlayerImpl(handler,context,homeActivity,this);
		pluginPlayer = new PluginPlayer(context);
		timePlayer = new TimePlayer(context);
		logoPlayer = new LogoPlayer(homeActivity.taskManager);
		audioTrackMp3Play=new AudioTrackMp3Play(context);
		setLayOutView(homeActivity.baseView);
	}

	/**
	 * Template life is in seconds: a life of 30 posts MSG_CURRENT_TEMPLATE_FINISH after 30000 ms,
	 * while a life of 0 or less sets no timer, leaving the main region's last element to end the
	 * template.
	 */
	final void contentTemplate(TemplateXml templateXml) {

		long templifetime = templateXml.life;

		if (templifetime > 0) {
			handler.sendEmptyMessageDelayed(MSG_CURRENT_TEMPLATE_FINISH,
					templifetime * 1000);
		}
		doTemplatePlay(templateXml);
		playPlugin(templateXml);
		//重置TextView
		setTextView();
	}

	/**
	 * Checks whether the task is inside its play window, using judgeTime when interval strings
	 * exist and repeat is 1 or 2 and the date-time-week check otherwise, and returns whether
	 * taskMaps changed.
	 */
	public boolean setTaskXml(TaskXml mTaskXml) {
		boolean isDuring = false;
		if (mTaskXml.judgeTaskState.taskIntervalStrs != null
				&& (mTaskXml.judgeTaskState.repeat == 1 || mTaskXml.judgeTaskState.repeat == 2)) {
			isDuring = JudgePlayUtil.getInstance().judgeTime(mTaskXml.judgeTaskState);
			GLog.info("during:" + isDuring);
		} else {
			isDuring = JudgePlayUtil.getInstance().judgeDateTimeAndWeek(mTaskXml.judgeTaskState);
		}

		return resetTaskPlayMethod(mTaskXml, isDuring);
	}

	/**
	 * Example: taskMaps holds task A of type 1 and curPlayTaskListsType is 1. A type-4 task in its
	 * window is ignored, because judgeTaskTypeHigher(4, 1) is false and the map is not empty; a
	 * type-2 task clears the map and becomes the only entry, setting the type to 2.
	 */
	public boolean resetTaskPlayMethod(TaskXml taskXml, boolean isDuring) {
		boolean changed = false;
		boolean alreadyContainTask = false;
		int tasklistType = taskXml.type;
		if (taskMaps.size() > 0) {//顺便检测了是否改变了
			Iterator<Map.Entry<String, TaskXml>> iterator = taskMaps.entrySet().iterator();
			while (iterator.hasNext()) {
				Map.Entry<String, TaskXml> entry = iterator.next();
				// An entry with the same playId and lastlogin counts as already present; a
				// different lastlogin drops the old copy, so an in-window task is added again
				// below as an update.
				if (entry.getValue().playId.equals(taskXml.playId)) {
					if (entry.getValue().lastlogin.equals(taskXml.lastlogin)) {
						alreadyContainTask = true;
					} else {
						iterator.remove();
						changed = true;
					}
				}
			}
		}
		GLog.info("alreadyContainTask:" + alreadyContainTask);
		// An in-window new task joins when its type equals the current type and replaces every
		// entry when its type ranks higher; otherwise it is left out.
		if (isDuring && !alreadyContainTask) {
			if (tasklistType == curPlayTaskListsType) {
				taskMaps.put(taskXml.playId, taskXml);
				changed = true;
			} else if (judgeTaskTypeHigher(tasklistType, curPlayTaskListsType)) {
				taskMaps.clear();
				taskMaps.put(taskXml.playId, taskXml);
				curPlayTaskListsType = tasklistType;
				changed = true;
			}
		} else if (!isDuring && alreadyContainTask) {
			taskMaps.remove(taskXml.playId);
			GLog.info("设置changed3");
			changed = true;
		}
		// When the map is empty, any in-window task becomes the sole entry whatever its type and
		// sets the current type.
		if (taskMaps.size() == 0) {
			if (isDuring) {
				taskMaps.clear();
				taskMaps.put(taskXml.playId, taskXml);
				curPlayTaskListsType = tasklistType;
				GLog.info("设置changed4");
				changed = true;
			}
		}
		return changed;
	}

	/**
	 * 播放插件
	 */
	private void playPlugin(TemplateXml templateXml) {
		PluginXml pluginXml = templateXml.pluginXml;
		GLog.info("pluginXml:" + (pluginXml == null));
		if (pluginXml != null) {
			PluginThread pluginThread = new PluginThread(pluginXml, handler);
			pluginThread.start();
		}
		pluginXml = templateXml.timeXml;
		if (pluginXml != null) {
			timePlayer.setPluginXml(pluginXml);
			timePlayer.playPlugin();
		}
		LogoXml logoXml = templateXml.logXml;
		if (logoXml != null) {
			logoPlayer.setPluginXml(logoXml);
			logoPlayer.playPlugin();
		}
	}

	/**
	 * Raises the marquee over views added since it was created; exceptions from the marquee are
	 * swallowed.
	 */
	public void setTextView() {
		try {
			if (textFrameLayout != null) {
				textFrameLayout.setFront();
			}
		}catch (Exception e){

		}
	}

	/**
	 * True while a marquee made by initTextView exists; getTaskState uses it to report the
	 * text-only state when no task is present.
	 */
	private boolean mediaTextFlg = false;
	/**
	 * mp3PlayFlag is set by playMusicRegion and gates startplayMusic; mp3IsPlayingFlag marks that
	 * a track was started and gates stop, pause and resume.
	 */
	public boolean mp3PlayFlag=false;
	public boolean mp3IsPlayingFlag=false;
	/**
	 * Resolved local paths of the current zero region's tracks in region order; playNextMP3 cycles
	 * through them.
	 */
	public final ArrayList<String> mp3Lists = new ArrayList<>();

	/**
	 * Picks one element per region, normally the first, and routes zero regions to MP3 playback.
	 * Then it destroys players whose tags the new template does not use, shows the others and
	 * plays the chosen elements; an exception in one element does not stop the rest.
	 */
	private void doTemplatePlay(TemplateXml mtemplateXml) {
		Log.i("info", "playTemplate----" + mtemplateXml.id);
		ArrayList<RegionXml> regionXmls = mtemplateXml.regionXmls;
		Set<String> playTags = new HashSet<>();
		ArrayList<String> playTasks = new ArrayList<>();

		ArrayList<ElementXml> needPlays = new ArrayList<>();
		for (RegionXml regionXml : regionXmls) {
			if (regionXml.zeroRegionFlag) {
				playMusicRegion(regionXml);
				continue;
			}

			ArrayList<ElementXml> elementXmls = regionXml.elementXmls;
			// Each region's remaining time restarts at the template life, and playElement
			// subtracts each element's returned life from it.
			regionXml.regLastLife = mtemplateXml.life;
			if (elementXmls != null && elementXmls.size() > 0) {
				int needIndex=0;
				//插播结束后,继续播放上次播放的元素
				if(beGoing){
					String interCutTime= shineApp.sharedPreferences.getString(MEDIA_NAME,"" );
					for(int i=0;i<elementXmls.size();i++){
						// The match is a substring test against the stored MEDIA_NAME string; the
						// first element in region order whose src occurs in it is resumed.
						if(interCutTime.contains(elementXmls.get(i).src)){
							needIndex=i;
							// Clearing beGoing on the first match means later regions of the
							// template skip the search and start at index 0.
							beGoing=false;
							break;
						}
					}
				}
				ElementXml baseElementXml = elementXmls.get(needIndex);
				GLog.info("needPlay:"+baseElementXml.eleTag);
				playTags.add(baseElementXml.eleTag);
				needPlays.add(baseElementXml);
			}
		}
		// Players are removed from the map only after this loop ends, because removing from a
		// HashMap during its entry iteration would throw ConcurrentModificationException.
		for (Map.Entry<String, PlayTask> playTag : playTaskList.entrySet()) {
			PlayTask value = playTag.getValue();
			String tag = playTag.getKey();
			GLog.info("key:" + tag);
			if (!playTags.contains(tag)) {//上一模板有,这一模板没有
				value.onDestroy(homeActivity.baseView, true);
				playTasks.add(tag);
			} else {
				// Reused views are shown again, undoing the hide done 100 ms after a web element
				// finishes.
				value.view.setVisibility(View.VISIBLE);
			}
		}
		for (String playtask : playTasks) {
			playTaskList.remove(playtask);
		}

		for (ElementXml elementXml : needPlays) {
			try {
				GLog.info("elementXml:" + elementXml.src);
				playElement(elementXml);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Reset even when no region matched, so resuming affects only the first template built
		// after an inter-cut.
		beGoing = false;

	}

	private boolean beGoing = false;
	private final String MEDIA_NAME = "media_name";
	/**
	 * 通知通过当前元素播放下一个元素
	 */
	final void playNextElementByCurElement(ElementXml elementXml) {
		ArrayList<ElementXml> elementXmls = elementXml.regionXml.elementXmls;
		int nextPosition = elementXml.id + 1;
		if (elementXmls.size() > nextPosition) {
			ElementXml nextelementXml = elementXmls.get(nextPosition);//播放该区域下一个元素
			Log.i("info", "播下一个" + nextelementXml);
			try {
				playElement(nextelementXml);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (elementXmls.size() == nextPosition) {

			TemplateXml templateXml = elementXml.regionXml.templateXml;
			if (templateXml.regionFlagId != elementXml.regionXml.id || templateXml.life != 0) {//没到模板时间,或者不是主区域的元素, 循环播放该区域
				Log.i("info", elementXml.src + "不是最高级别区域/没到模板时间 ，循环播放区域内元素");
				ElementXml nextelementXml = elementXmls.get(0);//从该区域第一个元素重新播放
				try {
					playElement(nextelementXml);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				Log.i("info", elementXml.src + " 是最高级别区域 停止当前模板，开始播放下一模板");
				playNextTemplate();
			}
		}
	}

	/**
	 * 播放下一个模板
	 */
	public void playNextTemplate() {
		GLog.info("taskXmlLinkedList:"+(taskXmlLinkedList==null)+"---taskXmlLinkedList.size():"+taskXmlLinkedList.size());
		if(taskXmlLinkedList==null||taskXmlLinkedList.size()==0){
			currentPlayTaskCount=-1;
			currentPlayTemplateCount=-1;
			return;
		}
		int nextTemp = currentPlayTemplateCount+1 ;
		GLog.info("currentPlayTaskCount:"+currentPlayTaskCount);
		// Indexing is safe only while currentPlayTaskCount is a valid index, which the empty-list
		// check above and the resets to -1 elsewhere are meant to keep.
		ArrayList<TemplateXml> templateXmlList = taskXmlLinkedList.get(currentPlayTaskCount).templateXmls;

		if (templateXmlList.size() > nextTemp) {//如果任务里面有下一个模板则
			if (!templateXmlList.get(currentPlayTemplateCount).background.equals(templateXmlList.get(nextTemp).background)) {//如果模板之间的背景不同
				playTempById(nextTemp);
			} else {
				stopPreTemp();
				currentPlayTemplateCount++;
				TemplateXml targetTemplate = templateXmlList.get(nextTemp);
				Message message = Message.obtain();
				GLog.info("播放下一个模板.");
				message.what = MSG_START_CURRENT_TEMPLATE;
				message.obj = targetTemplate;
				handler.sendMessage(message);
			}
		} else {
			int nextTask = currentPlayTaskCount + 1 ;
			if (taskXmlLinkedList.size() <= nextTask) {
				nextTask = 0;
			}
			// Compares the current template's background with the first template of the next task
			// to choose between a restart that keeps the background and one that loads it.
			boolean sameBg = templateXmlList.get(currentPlayTemplateCount).background.equals(taskXmlLinkedList.get(nextTask).templateXmls.get(0).background);
			// Set before the call because playTaskByIdWithoutChange does not set the template
			// counter itself and playElement compares against it.
			currentPlayTemplateCount=0;//重置当前模版计数
			if (sameBg) {
				playTaskByIdWithoutChange(nextTask, 0);
			} else {
				playTaskById(nextTask, 0);
			}
		}
	}

	/**
	 * 播放某一元素
	 */
	private void playElement(ElementXml elementXml) throws Exception {
		/*增强判断,防止是停在旧的元素上的 */
		ElementPlayerImpl elementPlayer = this.elementPlayer;
		int taskId = elementXml.regionXml.templateXml.taskXml.id;
		int tempId = elementXml.regionXml.templateXml.id;
		int type = elementXml.type;
		GLog.debug("currentPlayTaskCount:" + currentPlayTaskCount + "----taskId:"
				+ taskId + "currentPlayTemplateCount:" + currentPlayTemplateCount + "tempId:" + tempId);
		if (currentPlayTaskCount == taskId && currentPlayTemplateCount == tempId) {//此刻,这个元素还是符合的
			GLog.info("playElement---" + elementXml.src + "---" + elementXml.type);
			elementXml.needElementLifeFlag = true;
			int curLife = 0;//当前生命周期
			// Types 15, 31, 20, 60 and 50 dispatch to the matching player; type 4 and any other
			// type play nothing and leave curLife at 0.
			switch (type) {
				case 4:
					break;
				case 15:
					curLife = elementPlayer.playVideoElement(elementXml, homeActivity.baseView);
					break;
				case 31:
					curLife = elementPlayer.playLiveElement(elementXml, homeActivity.baseView);
					break;
				case 20:
					curLife = elementPlayer.playImageElement(elementXml, homeActivity.baseView);
					break;
				case 60://网页播放
					curLife = elementPlayer.playWebPage(elementXml, homeActivity.baseView);
					break;
				case 50:
					curLife = elementPlayer.playFlash(elementXml, homeActivity.baseView);
					break;
			}
			elementXml.regionXml.regLastLife = elementXml.regionXml.regLastLife - curLife;//区域内的剩余时间同样要减少
		}
		setTextView();
		GLog.info("baseView.child:" + homeActivity.baseView.getChildCount());
	}

	/**
	 * 开始播放
	 */
	public void startPlay() {
		homeActivity.homeFlavors.closeFace();
		currentPlayTaskCount = -1;
		clearAllTempPlay();
		clearAllPlay();
		//播放媒资库中列表
		playTaskByType();
	}

	/**
	 * 停止播放之前模板的所有资源
	 */
	public void stopPreTemp() {
		stopPlayMp3();
		handler.removeMessages(MSG_CURRENT_TEMPLATE_FINISH);
		handler.removeMessages(MSG_START_CURRENT_TEMPLATE);
		if (bitmapBgTask != null) {
			bitmapBgTask.cancel(false);
		}
		curEleLists.clear();
		handler.removeMessages(MSG_CURRENT_ELEMENT_FINISH);
		handler.removeMessages(MSG_START_PLUGIN);
		pluginPlayer.stopPluginPlayer(false);
		timePlayer.stopTimePlayer();
		logoPlayer.stopPluginPlayer(false);
		elementPlayer.setJsPlayingFlag(false);
		if (TtsPlayer.myList.size() > 0) {
			TtsPlayer.myList.clear();
			TtsPlayer.getInstance(shineApp).stop();
		}
		//主动帮助回收
		System.gc();
	}

	public boolean getEleJsPlayingFlag() {
		return elementPlayer.getJsPlayingFlag();
	}

	/**
	 * 加载js
	 */
	public void loadJsMethod(final String js) {
		if (curEleLists != null && curEleLists.size() > 0) {
			for (int i = 0; i < curEleLists.size(); i++) {
				String tag = curEleLists.get(i).eleTag;
				View targetView = homeActivity.baseView.findViewWithTag(tag);
				try {
					if (targetView != null && targetView instanceof MyWebView) {
						final MyWebView webView = (MyWebView) targetView;
						webView.post(() -> {
							if (webView == null) {
								return;
							}
							try {
								if (!"no_system".equals("xyr")) {
									GLog.info("运行javascript:" + js);
								}
								webView.loadUrl("javascript:" + js);
							} catch (Exception e) {
								e.printStackTrace();
							}
						});
					}
				} catch (Exception e) {
					return;
				}
			}
		}
	}

	/**
	 * 清理所有正在播放的节目
	 */
	public void clearAllPlay() {
		if (playTaskList.size() > 0) {
			for (Map.Entry<String, PlayTask> playElement : playTaskList.entrySet()) {
				playElement.getValue().onDestroy(homeActivity.baseView, true);
			}
		}
		// Cleared unconditionally, so a later rebuild never reuses a destroyed player.
		playTaskList.clear();//无论怎样全部释放！
	}

	/**
	 * 播放任务列表
	 */
	private void playTaskByType() {
		GLog.info("playTaskByType start");
		displayType = display_type_no_task;
		taskXmlLinkedList.clear();
		GLog.info("taskMaps:" + taskMaps.size());
		if (taskMaps.size() > 0) {
			for (Map.Entry entry : taskMaps.entrySet()) {
				GLog.info("(TaskXml)entry.getValue():" + ((TaskXml) entry.getValue()).playId);
				taskXmlLinkedList.add((TaskXml) entry.getValue());
			}
		}

		if (taskXmlLinkedList != null && taskXmlLinkedList.size() > 0) {
			displayType = display_type_have_task;
			MyComparator comparator = new MyComparator();
			Collections.sort(taskXmlLinkedList, comparator);
			for (int i = 0; i < taskXmlLinkedList.size(); i++) {
				// The renumbering keeps task ids equal to list positions, which the playElement
				// guard relies on.
				taskXmlLinkedList.get(i).id = i;//重置排序值
			}
			currentPlayTaskCount = 0;//姑且这样规定有内容时，首个播放的是优先级最高的
			Log.i("info", "总任务个数：" + taskXmlLinkedList.size() + "，" + taskXmlLinkedList.toString());
			TaskXml mTaskXml = taskXmlLinkedList.get(0);
			GLog.info("mTaskXml:" + (mTaskXml != null));
			if (mTaskXml != null) {
				displayType = display_type_have_task;
				curPlayTaskListsType = mTaskXml.type;
				try {
					removeDefaultDisPlay();
					playTaskById(0, 0);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} else {
			//getTaskState 就会把displayType 设置2
			displayType = getTaskState();
		}
		Log.i("info", "只会出现一次？显示类型：" + displayType);
		// State 3 (pause) matches neither branch, so the screen is left as it is.
		if (displayType == display_type_no_task) {
			setNoTaskDisPlay();
		} else if (displayType == display_type_have_task_only_text) {
			removeDefaultDisPlay();
			stopPreTemp();
		}
	}

	/**
	 * The report carries task and template names, ids and the current element list when both
	 * indexes are set, and only the MAC and percent otherwise. It is sent only when
	 * SocketServerService.mqttManager exists, as a JSON MQTTInfoBean with event "1020" posted in
	 * the "xml" form field on the io scheduler.
	 */
	public void sendDownLoadPercent(String persent) {
		UpServerInfoThread upServerInfoThread;
		UpToServerCurPlayState upToServerCurPlayState = new UpToServerCurPlayState();
		String info;
		String mac = InfoUtil.macAddress.toUpperCase();
		if (taskXmlLinkedList != null && currentPlayTaskCount >= 0 && currentPlayTemplateCount >= 0) {
			TaskXml taskXml = taskXmlLinkedList.get(currentPlayTaskCount);
			TemplateXml templateXml = taskXml.templateXmls.get(currentPlayTemplateCount);
			CurrentPlayInfoEntity infoEntity = new CurrentPlayInfoEntity();
			infoEntity.macAddress = mac;
			infoEntity.currentPlayTaskName = taskXml.name;
			infoEntity.currentPlayTempId = templateXml.playId;
			infoEntity.currentPlayTempName = templateXml.name;
			infoEntity.totalDownLoadPercent = persent;
			infoEntity.currentPlayElements = curEleLists;
			infoEntity.taskId = taskXml.playId;
			info = upToServerCurPlayState.getCurPlayInfoStr(infoEntity);
		} else {
			info = upToServerCurPlayState.getCurPlayInfoStr(mac, persent);
		}
		GLog.info("info:" + info);
		if ("mqtt".equals("socket")) {
			upServerInfoThread = new UpServerInfoThread(info);
			shineApp.threadPool.execute(upServerInfoThread);
		}else if("mqtt".equals("mqtt")){
			if(SocketServerService.mqttManager!=null){
				MQTTInfoBean mqttInfoBean=new MQTTInfoBean();
				mqttInfoBean.eventNO="1020";
				mqttInfoBean.msg=info;
				// The bean's MAC has colons removed and is upper-cased, so "aa:bb:cc" becomes
				// "AABBCC"; the report text itself keeps the colons.
				mqttInfoBean.mac= InfoUtil.macAddress.replace(":","").toUpperCase();
				Flowable.just("http://"+InfoUtil.serverSrc+ "/admin/open/shinedevice/getrealtimemonitoring")
						.observeOn(Schedulers.io())
						.subscribe(s -> {
							HttpService refreshHttp = new HttpService();
							ArrayList<BasicNameValuePair> pairs = new ArrayList<>();
							pairs.add(new BasicNameValuePair("xml", JSON.toJSONString(mqttInfoBean)));
							InputStream inputStream = refreshHttp.getHttpStream(s, pairs, 2);
							String string = new XmlFileUtils().readInputStream(inputStream);
							GLog.info( "str:"+ string);
						}, Throwable::printStackTrace);
			}
		}
	}

	/**
	 * Drops the download panel; in the idle or no-task state it reuses or creates the full-screen
	 * idle TextView with the completion text, and in any other state it removes that view.
	 */
	public void setCompleteFtpPersentDisPlay() {
		View oldView = homeActivity.baseView.findViewWithTag("media_task_bg");
		if (oldView instanceof TextView) {
			homeActivity.baseView.removeView(oldView);
		}
		oldView = homeActivity.baseView.findViewWithTag("media_no_task_bg");
		if (oldView instanceof TextView) {
			if (displayType == display_type_no_task||displayType==0) {
				TextView textView=(TextView)oldView;
				textView.setTextSize(60);
				textView.setTextColor(Color.WHITE);
				textView.setText("下载完成，任务即将播放");
			} else {
				homeActivity.baseView.removeView(oldView);
			}
		} else {
			if (displayType == display_type_no_task||displayType==0) {
				TextView textView=new TextView(shineApp);
				textView.setTag("media_no_task_bg");
				textView.setBackgroundResource(R.drawable.media_no_task_bg);
				textView.setGravity(Gravity.CENTER);
				FrameLayout.LayoutParams noFtpPersentLayoutParams =
						new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
				homeActivity.baseView.addView(textView,noFtpPersentLayoutParams);
				textView.setTextSize(60);
				textView.setTextColor(Color.WHITE);
				textView.setText("下载完成，任务即将播放");
			}
		}
	}

	/**
	 * 清除下载进度显示界面
	 */
	public void removeFtpPersentDisPlay() {
		View oldView = homeActivity.baseView.findViewWithTag("media_task_bg");
		if (oldView instanceof TextView) {
			homeActivity.baseView.removeView(oldView);
		}
		oldView = homeActivity.baseView.findViewWithTag("media_no_task_bg");
		if (oldView != null) {
			if (displayType == display_type_no_task||displayType==0) {
				TextView textView=(TextView)oldView;
				textView.setTextSize(60);
				textView.setTextColor(Color.WHITE);
				textView.setText("多媒体终端暂无可播放任务！");
			} else {
				homeActivity.baseView.removeView(oldView);
			}
		} else {
			if (displayType == display_type_no_task||displayType==0) {
				TextView textView=new TextView(shineApp);
				textView.setTag("media_no_task_bg");
				textView.setBackgroundResource(R.drawable.media_no_task_bg);
				textView.setGravity(Gravity.CENTER);
				FrameLayout.LayoutParams noFtpPersentLayoutParams =
						new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
				homeActivity.baseView.addView(textView,noFtpPersentLayoutParams);
				textView.setTextSize(60);
				textView.setTextColor(Color.WHITE);
				textView.setText("多媒体终端暂无可播放任务！");
			}
		}
	}

	/**
	 * 初始化跑马灯文字
	 */
	public void initTextView(ArrayList<TextTaskXml> textTaskXmls, WindowManager mWindowManager) {
		try {
			if (textFrameLayout != null) {
				textFrameLayout.removeText();
				textFrameLayout = null;
			}
			View oldView = homeActivity.baseView.findViewWithTag("media_no_task_bg");
			if (oldView != null) {
				homeActivity.baseView.removeAllViews();
				homeActivity.baseView.setBackgroundColor(Color.TRANSPARENT);
				displayType=display_type_have_task_only_text;
			}
			textFrameLayout = new ShineTextFrameLayout(shineApp);
			textFrameLayout.init(textTaskXmls, mWindowManager);
			mediaTextFlg=true;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Always drops the marquee; with flag true it re-adds the no-task text, but only when the base
	 * view has no children and the state is text only.
	 */
	public void stopTextView(boolean flag) {
		GLog.info("setFlag:" + flag);
		RelativeLayout mLayout = homeActivity.baseView;
		if (mLayout == null) {
			return;
		}
		if (textFrameLayout != null) {
			try {
				textFrameLayout.removeText();
			} catch (Exception e) {
				e.printStackTrace();
			}
			textFrameLayout = null;
			mediaTextFlg=false;
		}
		if (flag) {
			if (mLayout.getChildCount() == 0) {
				if (displayType == display_type_have_task_only_text) {
					TextView textView=new TextView(shineApp);
					textView.setTag("media_no_task_bg");
					textView.setBackgroundResource(R.drawable.media_no_task_bg);
					textView.setGravity(Gravity.CENTER);
					RelativeLayout.LayoutParams noFtpPersentLayoutParams =
							new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
					mLayout.addView(textView,noFtpPersentLayoutParams);
					textView.setTextSize(60);
					textView.setTextColor(Color.WHITE);
					textView.setText("多媒体终端暂无可播放任务！");

				}
			}
		}
	}

	/**
	 * Twenty spaces placed between merged marquee texts.
	 */
	private final String TEXT_SPACE = "                    ";

	/**
	 * 合并每次插播的文字
	 */
	public ArrayList<TextTaskXml> mergeTextLists(ArrayList<TextTaskXml> textTaskXmls) {
		ArrayList<TextTaskXml> textLists = new ArrayList<>();
		for (TextTaskXml textTaskXml : textTaskXmls) {
			boolean isIn = false;
			for (TextTaskXml listText : textLists) {
				if (textTaskXml.font.equals(listText.font) && textTaskXml.hexbackground.equals(listText.hexbackground)
						&& textTaskXml.hexcolor.equals(listText.hexcolor)
						&& textTaskXml.size == listText.size && textTaskXml.speed == listText.speed) {
					listText.content = listText.content + TEXT_SPACE + textTaskXml.content;
					isIn = true;
				}
			}
			if (!isIn) {
				textLists.add(JSON.parseObject(JSON.toJSONString(textTaskXml), TextTaskXml.class));
			}
		}
		GLog.warning("跑马灯的数量:" + textLists.size());
		return textLists;
	}

	/**
	 * 获取任务播放状态
	 */
	private int getTaskState() {
		displayType = display_type_no_task;

		if (homeActivity.isPause) {
			Log.i("info", "playTaskByType:need_pause_task_play!!!");
			return display_type_pause;
		}
		if (taskXmlLinkedList != null && taskXmlLinkedList.size() > 0) {
			displayType = display_type_have_task;
		}


		if (displayType == display_type_no_task && mediaTextFlg) {
			displayType = display_type_have_task_only_text;
			return displayType;
		}
		return displayType;

	}


	/**
	 * 播放指定任务下的指定模板
	 *
	 * @param targetTaskpos 播放的任务Id ；targetTempId ；播放的模板Id
	 */
	private void playTaskByIdWithoutChange(int targetTaskpos, int targetTempId) {
		stopPlayMp3();
		handler.removeMessages(MSG_CURRENT_TEMPLATE_FINISH);
		curEleLists.clear();
		handler.removeMessages(MSG_CURRENT_ELEMENT_FINISH);
		handler.removeMessages(MSG_START_PLUGIN);
		pluginPlayer.stopPluginPlayer(false);
		timePlayer.stopTimePlayer();
		logoPlayer.stopPluginPlayer(false);
		elementPlayer.setJsPlayingFlag(false);
		if (TtsPlayer.myList.size() > 0) {
			TtsPlayer.myList.clear();
			TtsPlayer.getInstance(shineApp).stop();
		}
		currentPlayTaskCount = targetTaskpos;
		// With a marquee active, starting a task whose playId is "1" or "2" removes the marquee
		// without showing idle text.
		if(mediaTextFlg&&(taskXmlLinkedList.get(targetTaskpos).playId.equals("1")||taskXmlLinkedList.get(targetTaskpos).playId.equals("2"))){
			stopTextView(false);
		}
		//---判断插播
		if (taskXmlLinkedList.get(targetTaskpos).type == 2 && !isInterCut) {//目标任务是插播,且之前非
			isInterCut = true;
		} else if (taskXmlLinkedList.get(targetTaskpos).type != 2 && isInterCut) {//之前插播,目标任务不是插播
			isInterCut = false;
			//重新计算目标任务,获取之前的taskid,tempid
			String beginPlayId = shineApp.sharedPreferences.getString(TASK_PLAYID, "");
			for (int i = 0; i < taskXmlLinkedList.size(); i++) {

				if (taskXmlLinkedList.get(i).playId.equals(beginPlayId)) {
					currentPlayTaskCount = i;
					targetTempId = shineApp.sharedPreferences.getInt(TEMP_ID, targetTempId);
					VideoPlayerView.interCutMediaSeek = shineApp.sharedPreferences.getInt(MEDIA_SEEK, 0);
					beGoing = true;//标识恢复插播前的播放
					break;
				}
			}
		}
		// Any missing task or template resets both indexes to -1, which stops playNextTemplate
		// from advancing until a rebuild.
		if (taskXmlLinkedList != null && taskXmlLinkedList.size() > currentPlayTaskCount) {
			TaskXml mTaskXml = taskXmlLinkedList.get(currentPlayTaskCount);//获取目标任务
			GLog.info("taskxml:" + mTaskXml.playId);
			if (mTaskXml != null) {
				ArrayList<TemplateXml> mtemplateXmls = mTaskXml.templateXmls;
				if (mtemplateXmls != null && mtemplateXmls.size() > targetTempId) {
					TemplateXml targetTemplate = mtemplateXmls.get(targetTempId);
					Message message = Message.obtain();
					message.what = MSG_START_CURRENT_TEMPLATE;
					message.obj = targetTemplate;
					handler.sendMessage(message);
				} else {
					Log.i("info", "playTempById,no targetTemplate");
					currentPlayTaskCount = -1;
					currentPlayTemplateCount = -1;
				}

			} else {
				Log.i("info", "playTempById,targetTask null");
				currentPlayTaskCount = -1;
				currentPlayTemplateCount = -1;
			}
		} else {
			Log.i("info", "playTempById,no targetTask");
			currentPlayTaskCount = -1;
			currentPlayTemplateCount = -1;
		}
	}

	/**
	 * Fully stops the previous template, applies the same inter-cut entry and exit handling as
	 * playTaskByIdWithoutChange, then loads the template with its background through playTempById.
	 */
	private void playTaskById(int targetTaskpos, int targetTempId) {
		GLog.info("playTaskById:" + targetTaskpos + "---" + targetTempId);
		stopPreTemp();
		currentPlayTaskCount = targetTaskpos;
		if(mediaTextFlg&&(taskXmlLinkedList.get(targetTaskpos).playId.equals("1")||taskXmlLinkedList.get(targetTaskpos).playId.equals("2"))){
			stopTextView(false);
		}
		//---判断插播
		if (taskXmlLinkedList.get(targetTaskpos).type == 2 && !isInterCut) {//目标任务是插播,且之前非
			isInterCut = true;
		} else if (taskXmlLinkedList.get(targetTaskpos).type != 2 && isInterCut) {//之前插播,目标任务不是插播
			isInterCut = false;
			//重新计算目标任务,获取之前的taskid,tempid
			String beginPlayId = shineApp.sharedPreferences.getString(TASK_PLAYID, "");
			for (int i = 0; i < taskXmlLinkedList.size(); i++) {

				if (taskXmlLinkedList.get(i).playId.equals(beginPlayId)) {
					currentPlayTaskCount = i;
					targetTempId = shineApp.sharedPreferences.getInt(TEMP_ID, targetTempId);
					VideoPlayerView.interCutMediaSeek = shineApp.sharedPreferences.getInt(MEDIA_SEEK, 0);
					beGoing = true;//标识恢复插播前的播放
					break;
				}
			}
		}
		playTempById(targetTempId);
	}

	private BitmapBgTask bitmapBgTask;

	/**
	 * 播放指定模板
	 */
	private void playTempById(int targetTempId) {
		GLog.info("播放第" + targetTempId + "模板");
		stopPreTemp();
		GLog.info("this.taskXmlLinkedList:" + taskXmlLinkedList.size() + "--currentPlayTaskCount:" + currentPlayTaskCount);
		if (taskXmlLinkedList != null && taskXmlLinkedList.size() > currentPlayTaskCount) {
			TaskXml mTaskXml = taskXmlLinkedList.get(currentPlayTaskCount);//获取当前任务
			GLog.info("taskxml:" + (mTaskXml == null));
			if (mTaskXml != null) {
				ArrayList<TemplateXml> mtemplateXmls = mTaskXml.templateXmls;
				GLog.info("mtemplateXmls:" + mtemplateXmls.size() + "--targetTempId:" + targetTempId);
				if (mtemplateXmls != null && mtemplateXmls.size() > targetTempId) {
					currentPlayTemplateCount = targetTempId;//记录当前模板序号
					TemplateXml targetTemplate = mtemplateXmls.get(targetTempId);
					String bgResPath = targetTemplate.background;
					String customer = mTaskXml.lastlogin;
					String taskId = mTaskXml.playId;
					String bgPath = homeActivity.taskManager.checkAndGetBGExistPath(customer, taskId, bgResPath);//获取下载好的背景图片
					GLog.info("bgPath:" + bgPath);
					if (bgPath == null) {
						return;
					}
					//BitmapBgTask背景图片绘制后进入view界面
					bitmapBgTask = new BitmapBgTask(handler, homeActivity.baseView, targetTemplate, shineApp);
					bitmapBgTask.execute(bgPath);//设置背景图片
				} else {
					Log.i("info", "playTempById,no targetTemplate");
					currentPlayTaskCount = -1;
					currentPlayTemplateCount = -1;
				}

			} else {
				Log.i("info", "playTempById,targetTask null");
				currentPlayTaskCount = -1;
				currentPlayTemplateCount = -1;
			}
		} else {
			Log.i("info", "playTempById,no targetTask");
			currentPlayTaskCount = -1;
			currentPlayTemplateCount = -1;
		}
	}

	/**
	 * Same as removeFtpPersentDisPlay, except that the existing view is used only when it is a
	 * TextView.
	 */
	public void stopDefaultFtpDisPlay() {
		View oldView = homeActivity.baseView.findViewWithTag("media_task_bg");
		if (oldView != null && oldView instanceof TextView) {
			homeActivity.baseView.removeView(oldView);
		}
		oldView = homeActivity.baseView.findViewWithTag("media_no_task_bg");
		if (oldView != null && oldView instanceof TextView) {
			if (displayType == display_type_no_task||displayType==0) {
				TextView textView=(TextView)oldView;
				textView.setTextSize(60);
				textView.setTextColor(Color.WHITE);
				textView.setText("多媒体终端暂无可播放任务！");
			} else {
				homeActivity.baseView.removeView(oldView);
			}
		}else {
			if (displayType == display_type_no_task||displayType==0) {
				TextView textView=new TextView(shineApp);
				textView.setTag("media_no_task_bg");
				textView.setBackgroundResource(R.drawable.media_no_task_bg);
				textView.setGravity(Gravity.CENTER);
				FrameLayout.LayoutParams noFtpPersentLayoutParams =
						new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
				homeActivity.baseView.addView(textView,noFtpPersentLayoutParams);
				textView.setTextSize(60);
				textView.setTextColor(Color.WHITE);
				textView.setText("多媒体终端暂无可播放任务！");
			}
		}
	}

	//--------------------------内部方法----------------------------------

	/**
	 * 清空视图
	 */
	private void removeDefaultDisPlay() {
		View oldView = homeActivity.baseView.findViewWithTag("media_no_task_bg");
		if(oldView != null){
			homeActivity.baseView.removeView(oldView);
		}
		oldView = homeActivity.baseView.findViewWithTag("media_task_bg");
		if(oldView != null){
			homeActivity.baseView.removeView(oldView);
		}
		GLog.info("removeDefaultDisPlay:"+homeActivity.baseView.getChildCount());
		homeActivity.baseView.removeAllViews();
		homeActivity.baseView.setBackgroundColor(Color.BLACK);

	}

	/**
	 * 获取设置默认视图
	 */
	private TextView getDefaultDisPlay() {
		Log.i("info", "设置默认界面！");
		TextView defaultTextView;
		View oldView = homeActivity.baseView.findViewWithTag("media_no_task_bg");
		if (oldView != null && oldView instanceof TextView) {
			defaultTextView = (TextView) oldView;
		} else {
			defaultTextView = new TextView(shineApp);
			defaultTextView.setTag("media_no_task_bg");
			try{
				defaultTextView.setBackgroundResource(R.drawable.media_no_task_bg);

			}catch (Exception e){
				 e.printStackTrace();
			}
			defaultTextView.setGravity(Gravity.CENTER);
			FrameLayout.LayoutParams noFtpPersentLayoutParams = new
					FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			homeActivity.baseView.addView(defaultTextView,noFtpPersentLayoutParams);
		}
		return defaultTextView;
	}

	/**
	 * The download panel is a fixed-size box centred in the RelativeLayout, with size and padding
	 * taken from dimension resources.
	 */
	private TextView getTaskDisPlay() {
		Log.i("info", "设置下载界面！");
		TextView taskTextView;
		View oldView = homeActivity.baseView.findViewWithTag("media_task_bg");
		if (oldView != null && oldView instanceof TextView) {
			taskTextView = (TextView) oldView;
		} else {

			taskTextView = new TextView(shineApp);
			taskTextView.setTag("media_task_bg");
			taskTextView.setBackgroundResource(R.drawable.media_task_bg);
			taskTextView.setGravity(Gravity.CENTER_VERTICAL);
			RelativeLayout.LayoutParams taskBgLayoutParams = new RelativeLayout.
					LayoutParams(shineApp.getResources().getDimensionPixelSize(R.dimen.download_image_width),
					shineApp.getResources().getDimensionPixelSize(R.dimen.download_image_height));
			taskBgLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
			taskBgLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
			taskTextView.setPadding(shineApp.getResources().getDimensionPixelSize(R.dimen.download_image_left),
					shineApp.getResources().getDimensionPixelSize(R.dimen.download_image_top),
					shineApp.getResources().getDimensionPixelSize(R.dimen.download_image_right),
					shineApp.getResources().getDimensionPixelSize(R.dimen.download_image_boom));
			homeActivity.baseView.addView(taskTextView,taskBgLayoutParams);
		}
		return taskTextView;
	}

	/**
	 * 设置无任务界面
	 */
	public void setNoTaskDisPlay() {
		stopPreTemp();
		if (SocketServerService.taskId != null) {
			return;
		}
		TextView textView = getDefaultDisPlay();
		textView.setTextSize(60);
		textView.setTextColor(Color.WHITE);
		textView.setText("多媒体终端暂无可播放任务！");
	}


	/**
	 * 提供一个接口，获取播放器对象，便于其他worker与元素播放器进行交互
	 */
	public ElementPlayerImpl getElementPlayer() {
		return elementPlayer;
	}


	/**
	 * 设置首个画面时的初始化
	 */
	public void setLayOutView(RelativeLayout baseView) {
		pluginPlayer.initPluginLayout(baseView);
		timePlayer.initPluginLayout(baseView);
		logoPlayer.initPluginLayout(baseView);
	}


	/**
	 * 设置下载进度视图更新
	 */
	public void setFtpPersentDisPlay(FtpBean bean) {
		if (displayType == display_type_no_task||displayType==0) {
			View oldView = homeActivity.baseView.findViewWithTag("media_no_task_bg");
			if (oldView != null && oldView instanceof TextView) {
				homeActivity.baseView.removeView(oldView);
			}
			TextView textView = getTaskDisPlay();
			textView.setLines(4);
			String info = "任务名称：" + bean.name + "\n";
			info = info + "任务类型：";
			if (bean.flag == 1) {
				info = info + "VOD\n";
			} else if (bean.flag == 2) {
				info = info + "VOD\n";
			} else if (bean.flag == 3) {
				info = info + "多媒体\n";
			}
			info = info + "元素个数：" + bean.curCount + "/" + bean.totalCount + "\n";
			info = info + "当前下载：" + bean.persent;
			textView.setTextSize(20);
			textView.setEllipsize(TextUtils.TruncateAt.END);
			textView.setTextColor(Color.WHITE);
			textView.setText(new SpannableStringBuilder(info));
		}
	}


	/**
	 * Advances to the track after path and wraps to the first; a path not in the list gives
	 * indexOf -1 and so plays index 0, and an empty list throws inside get(0), which is caught.
	 */
	public void playNextMP3(String path) {
		if(mp3Lists!=null) {
			try {
				int nextPosition = mp3Lists.indexOf(path) + 1;
				if (mp3Lists.size() > nextPosition) {
					startplayMusic(mp3Lists.get(nextPosition));
				} else {
					startplayMusic(mp3Lists.get(0));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Last requested track, kept even when playback was blocked so resumeMp3 can start it later.
	 */
	private	String path="";
	private boolean soundPause = false;

	/**
	 * 声音播放
	 */
	public void startplayMusic(final String path) {
	 this.path=path;
		if(mp3PlayFlag&&!soundPause) {
			mp3IsPlayingFlag=true;
			Log.i("info", "播放MP3" + path);
			audioTrackMp3Play.stopAudioTrack();
			audioTrackMp3Play.playAudioMethod(path);


		}
	}

	/**
	 * The list and the remembered path are always cleared, also while the sound is off.
	 */
	public void stopPlayMp3(){
		mp3Lists.clear();
		// mp3PlayFlag is cleared only when a track was flagged as playing.
		if(mp3IsPlayingFlag) {
			mp3PlayFlag=false;
			audioTrackMp3Play.stopAudioTrack();
			mp3IsPlayingFlag=false;
		}
		path="";
	}

	/**
	 * Resolves every track path before starting. A missing file returns early with the earlier
	 * paths left in mp3Lists and mp3PlayFlag still set, and an empty element list makes get(0)
	 * throw.
	 */
	public void playMusicRegion(RegionXml regionXml) {
		mp3PlayFlag=true;
		ArrayList<ElementXml> mp3eleLists = regionXml.elementXmls;
		String customer = regionXml.templateXml.taskXml.lastlogin;
		String taskId=regionXml.templateXml.taskXml.playId;
		for(ElementXml mp3eleXml:mp3eleLists) {
			String path=homeActivity.taskManager.checkAndGetSrcExistPath(customer, taskId, mp3eleXml.src);
			if(path==null){
				return;
			}else {
				mp3Lists.add(path);
			}
		}
		startplayMusic(mp3Lists.get(0));

	}

	/**
	 * Pauses any flagged MP3, then mutes the music stream with ADJUST_MUTE on API 23 and later and
	 * setStreamMute before that.
	 */
	public void pause(){
		if(mp3IsPlayingFlag) {
			audioTrackMp3Play.pauseMp3();
		}
		AudioManager mAudioManager = (AudioManager) homeActivity.getSystemService(Context.AUDIO_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_MUTE, 0);
		} else {
			mAudioManager.setStreamMute(AudioManager.STREAM_MUSIC,true);
		}
		pauseAllPlay();
	}

	/**
	 * Mirror of pause: resumes the flagged MP3 and unmutes the music stream in the same
	 * API-dependent way.
	 */
	public void resume(){
		if(mp3IsPlayingFlag) {
			audioTrackMp3Play.resumeMp3();
		}
		AudioManager mAudioManager = (AudioManager) homeActivity.getSystemService(Context.AUDIO_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_UNMUTE, 0);
		} else {
			mAudioManager.setStreamMute(AudioManager.STREAM_MUSIC,false);
		}
		resumeAllPlay();
	}


	/**
	 * Stops rather than pauses the track; resumeMp3 starts the stored path again with a fresh
	 * playAudioMethod call.
	 */
	public void pauseMp3(){
		if(mp3IsPlayingFlag) {
			audioTrackMp3Play.stopAudioTrack();
		}
	}
	public void resumeMp3(){
		GLog.info("resumeMp3 mp3IsPlayingFlag:"+mp3IsPlayingFlag);
		if(path!=null&&!"".equals(path)){
			audioTrackMp3Play.stopAudioTrack();
			audioTrackMp3Play.playAudioMethod(path);
		}
	}


	/**
	 * 关闭音量
	 */
	public void stopSound() {
		soundPause=true;

		pauseMp3();
		if(playTaskList.size()>0) {
			for (final Map.Entry<String, PlayTask> entry : playTaskList.entrySet()) {
				PlayTask playTask = entry.getValue();
				if (playTask.view instanceof VideoPlayerView) {
					VideoPlayerView videoPlayerView = (VideoPlayerView) playTask.view;
					videoPlayerView.setVoice(false);
				}else if (playTask.view instanceof VlcPlayer) {
					VlcPlayer mVlcPlayer = (VlcPlayer) playTask.view;
					mVlcPlayer.setVoice(false);
				}
			}
		}
		VideoPlayerView.isVoiceOpen = false;
	}

	/**
	 * 开启音量
	 */
	public void resumeSound() {
		soundPause=false;
		resumeMp3();
		if(playTaskList.size()>0) {
			for (final Map.Entry<String, PlayTask> entry : playTaskList.entrySet()) {
				PlayTask playTask = entry.getValue();
				if (playTask.view instanceof VideoPlayerView) {
					VideoPlayerView videoPlayerView = (VideoPlayerView) playTask.view;
					videoPlayerView.setVoice(true);
				}else if (playTask.view instanceof VlcPlayer) {
					VlcPlayer mVlcPlayer = (VlcPlayer) playTask.view;
					mVlcPlayer.setVoice(true);
				}
			}
		}
		VideoPlayerView.isVoiceOpen = true;
	}

	/**
	 * Same teardown as the rebuild runnable, with no replay afterwards.
	 */
	public void stopPlay() {
		//释放模板图片
		clearAllTempPlay();
		//释放元素
		clearAllPlay();
	}

	/**
	 * 规则定义
	 */
	private boolean judgeTaskTypeHigher(int newed, int old) {
		if (newed == 2) {
			return true;
		} else if (newed == 1 && old == 4) {
			return true;
		} else {
			return false;
		}
	}

	public void pauseAllPlay() {
	}

	public void resumeAllPlay() {
	}

}
