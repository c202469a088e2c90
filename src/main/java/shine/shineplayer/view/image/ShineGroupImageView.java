/*
 * Plays a list of image elements in one screen region as a timed slideshow. initImagePlayView
 * picks the animation and the last index to show, then shows element 0. After that the private
 * handler drives each step: MyRunnable builds the next image view hidden ahead of time, MSG_FLAG
 * swaps it in through showNext and setImageView with an out/in animation pair, and MSG_STOP at the
 * last index leads to MSG_REMOVE. MSG_REMOVE tells mainHandler the element finished when the last
 * element's needElementLifeFlag is set. A one-permit semaphore is taken before each swap and given
 * back when setImageView ends, and the backIndex and nowIndex tags name the shown and the prepared
 * view.
 */
package shine.shineplayer.view.image;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.concurrent.Semaphore;

import shine.shineplayer.HomeActivity;
import shine.shineplayer.R;
import shine.shineplayer.ShineApp;
import shine.shineplayer.log.GLog;
import shine.shineplayer.play.ElementManager;
import shine.shineplayer.xml.AreaInfo;
import shine.shineplayer.xml.ElementXml;
import shine.shineplayer.xml.PAFInfo;
import shine.shineplayer.xml.RegionXml;
import shine.shineplayer.xml.TaskXml;

public class ShineGroupImageView extends FrameLayout {
	private ArrayList<ElementXml> needToAddEleXmls;
	private ArrayList<TaskXml> taskXmls;
	/**
	 * Makes removeAllViews run its cleanup once per playback; initImagePlayView clears it again.
	 */
	private boolean alreadyRemoveFlag = false;
	private boolean initSingleAnimFlag = false;
	private Handler mainHandler;
	/**
	 * Element currently on screen; when the next element is shown, setImageView takes this one out
	 * of elementManager.curEleLists and closes its PAFInfo record.
	 */
	ElementXml lasEle;

	/**
	 * Only this constructor sets up the context, activity, view id, handler and animation lists
	 * that initImagePlayView and the handler steps use; the AttributeSet constructor leaves them
	 * unset.
	 */
	public ShineGroupImageView(Context context, int id, HomeActivity homeActivity) {
		super(context);
		this.mContext = context;
		this.homeActivity = homeActivity;
		setInAndOutAnim();
		this.mViewId = id;
	}

	public ShineGroupImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * The list must hold at least one element, because element 0 supplies both the first animation
	 * and the region's time limit.
	 */
	public void initImagePlayView(ArrayList<ElementXml> needToAddEleXmls,
			Handler mainHandler, boolean needChangeFlag) {
		this.mainHandler = mainHandler;
		this.needToAddEleXmls = needToAddEleXmls;
		needChange = needChangeFlag;
		ElementXml firstEle = needToAddEleXmls.get(0);
		int totalSize = needToAddEleXmls.size();

		// 取出图片的动画索引
		if (null != firstEle.anim && !firstEle.anim.equals("0")) {
			animIndex = Integer.parseInt(firstEle.anim);
		} else {
			// Math.random() * 18 truncates to 0..17, so a random pick never reaches pair 18 or
			// NoAnim.
			animIndex = (int) (Math.random() * 18);
		}

		// totalIndex is the last index that gets shown. Otherwise it is the first index at which
		// the summed lives reach regLastLife. If regLastLife is 0 or less, or the lives never
		// reach it, totalIndex is the last index.
		if (firstEle.needElementLifeFlag) {
			totalIndex = totalSize - 1;
		} else {
			// 用时间段，取出最后几个有用的
			int lastTime = firstEle.regionXml.regLastLife;
			totalIndex = totalSize - 1;
			// Example: lives 5, 5, 5 with regLastLife 8 leave 3 after index 0 and -2 after index
			// 1, so totalIndex is 1 and the third element is never shown.
			if (lastTime > 0) {
				for (int i = 0; i < totalSize; i++) {
					lastTime -= needToAddEleXmls.get(i).life;
					if (lastTime <= 0) {
						totalIndex = i;
						break;
					}
				}
			}
		}
		alreadyRemoveFlag = false;
		// With unUseFul set, which is its default, element 0 is built and shown at once; otherwise
		// pending steps from an earlier playback are cancelled, MyRunnable(0) builds a hidden view
		// and MSG_FLAG with arg1 0 reaches showNext 500 ms later.
		if (unUseFul) {
			setImageView(0, "one");
		} else {
			handler.removeMessages(MSG_FLAG);
			handler.removeMessages(MSG_REMOVE);
			handler.removeMessages(MSG_STOP);
			handler.removeCallbacks(runnable);
			runnable = new MyRunnable(0);
			handler.post(runnable);
			Message msg = Message.obtain();
			msg.what = MSG_FLAG;
			msg.arg1 = 0;
			handler.sendMessageDelayed(msg, 500);
		}
	}

	/**
	 * True until the first image has been shown; that first image fades in with alpha_in instead
	 * of the chosen in-animation.
	 */
	private boolean firstFlag;
	private Handler handler;
	/**
	 * Counter passed to each AreaInfo; it rises once per created view and removeAllViews resets it
	 * to 0.
	 */
	private int imgLoadId;

	private void setInAndOutAnim() {
		firstFlag = true;
		imgLoadId = 0;
		// Handler() binds to the looper of the thread running the constructor, so every slideshow
		// step runs there in the order it was queued.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				case MSG_FLAG: {
					GLog.info("handler MSG_FLAG");
					try {
						// Blocks until the previous swap has released the permit; every return
						// path of setImageView gives it back, and so does showLast when it finds
						// the shown view.
						mSemaphore.acquire();
						int index = msg.arg1;
						GLog.info("index:" + index);
						showNext(index);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
					break;
				case MSG_STOP: {
					int index = msg.arg1;
					showLast(index);
				}
					break;
				case MSG_REMOVE: {
					// Only the list's last element decides whether mainHandler hears about the
					// finish; without needElementLifeFlag the last image just stays on screen.
					ElementXml elementXml = needToAddEleXmls
							.get(needToAddEleXmls.size() - 1);
					GLog.info("ele:" + elementXml.needElementLifeFlag);
					if (elementXml.needElementLifeFlag) {
						Message msg1 = Message.obtain();
						msg1.obj = elementXml;
						msg1.what = ElementManager.MSG_CURRENT_ELEMENT_FINISH;
						mainHandler.sendMessage(msg1);
					}
				}
					break;
				default:
					break;
				}
			}
		};
		if (initSingleAnimFlag) {
			initRightInLeftOutAnim();
		} else {
			initAnims();
		}
	}

	private void initRightInLeftOutAnim() {
		inAnims = new ArrayList<Animation>();
		outAnims = new ArrayList<Animation>();
		inAnims.add(AnimationUtils.loadAnimation(mContext, R.anim.right_in));
		outAnims.add(AnimationUtils.loadAnimation(mContext, R.anim.left_out));
	}

	/**
	 * Builds 19 matching in/out pairs, indexes 0 to 18. setImageView picks a pair with animIndex
	 * modulo the list size, so both lists must keep the same length and order.
	 */
	private void initAnims() {
		inAnims = new ArrayList<Animation>();
		outAnims = new ArrayList<Animation>();
		// 0
		inAnims.add(AnimationUtils.loadAnimation(mContext, R.anim.right_in));
		outAnims.add(AnimationUtils.loadAnimation(mContext, R.anim.left_out));
		// 1
		inAnims.add(AnimationUtils.loadAnimation(mContext, R.anim.right_in));
		outAnims.add(AnimationUtils.loadAnimation(mContext, R.anim.left_out));
		// 2
		inAnims.add(AnimationUtils.loadAnimation(mContext, R.anim.left_in));
		outAnims.add(AnimationUtils.loadAnimation(mContext, R.anim.right_out));
		// 3
		inAnims.add(AnimationUtils.loadAnimation(mContext, R.anim.buttom_in));
		outAnims.add(AnimationUtils.loadAnimation(mContext, R.anim.top_out));
		// 4
		inAnims.add(AnimationUtils.loadAnimation(mContext, R.anim.top_in));
		outAnims.add(AnimationUtils.loadAnimation(mContext, R.anim.buttom_out));
		// 5
		inAnims.add(AnimationUtils.loadAnimation(mContext, R.anim.light_in));
		outAnims.add(AnimationUtils.loadAnimation(mContext, R.anim.alpha_out));
		// 6
		inAnims.add(AnimationUtils.loadAnimation(mContext, R.anim.light_2_in));
		outAnims.add(AnimationUtils.loadAnimation(mContext, R.anim.light_2_out));
		// 7
		inAnims.add(AnimationUtils.loadAnimation(mContext, R.anim.scale_in));
		outAnims.add(AnimationUtils.loadAnimation(mContext, R.anim.alpha_out));
		// 8
		inAnims.add(AnimationUtils
				.loadAnimation(mContext, R.anim.alpha_scale_0));
		outAnims.add(AnimationUtils.loadAnimation(mContext, R.anim.alpha_out));
		// 9
		inAnims.add(AnimationUtils
				.loadAnimation(mContext, R.anim.light_3_in));
		outAnims.add(AnimationUtils
				.loadAnimation(mContext, R.anim.light_3_out));
		// 10
		inAnims.add(AnimationUtils.loadAnimation(mContext, R.anim.alpha_scale_0_in));
		outAnims.add(AnimationUtils.loadAnimation(mContext, R.anim.alpha_scale_0_out));
		//11
		inAnims.add(AnimationUtils
				.loadAnimation(mContext, R.anim.alpha_scale_1_in));
		outAnims.add(AnimationUtils.loadAnimation(mContext, R.anim.alpha_scale_1_out));
		//12
		inAnims.add(AnimationUtils
				.loadAnimation(mContext, R.anim.alpha_scale_3_in));
		outAnims.add(AnimationUtils.loadAnimation(mContext, R.anim.alpha_scale_3_out));
		//13
		inAnims.add(AnimationUtils
				.loadAnimation(mContext, R.anim.alpha_scale_2_in));
		outAnims.add(AnimationUtils.loadAnimation(mContext, R.anim.alpha_scale_2_out));
		//14
		inAnims.add(AnimationUtils
								.loadAnimation(mContext, R.anim.alpha_rotate_2_in));
		outAnims.add(AnimationUtils.loadAnimation(mContext, R.anim.alpha_out));
		//15
		inAnims.add(AnimationUtils
				.loadAnimation(mContext, R.anim.alpha_in));
		outAnims.add(AnimationUtils.loadAnimation(mContext, R.anim.alpha_rotate_2_out));
		//16
		inAnims.add(AnimationUtils
								.loadAnimation(mContext, R.anim.alpha_rotate_3_in));
		outAnims.add(AnimationUtils.loadAnimation(mContext, R.anim.alpha_out));
		//17
		inAnims.add(AnimationUtils
				.loadAnimation(mContext, R.anim.alpha_in));
		outAnims.add(AnimationUtils.loadAnimation(mContext, R.anim.xmyanimation_simple));
		//18
		inAnims.add(AnimationUtils
				.loadAnimation(mContext, R.anim.alpha_in));
		outAnims.add(AnimationUtils.loadAnimation(mContext, R.anim.alpha_rotate_3_out));
	}

	/**
	 * Runs when the last element's life ends. If no view is tagged nowIndex, for example after
	 * removeAllViews, it does nothing; otherwise it queues MSG_REMOVE and frees the permit.
	 */
	public void showLast(int index) {
		GLog.info("showLast:" + index);
		ShineSingleImageView imageView = (ShineSingleImageView) findViewWithTag(nowIndex);
		if (imageView == null) {
			return;
		}
		handler.sendEmptyMessage(MSG_REMOVE);
		releasePermit();
	}

	/**
	 * Releases only when no permit is free, so the count never rises above one, even when both
	 * setImageView and showLast release.
	 */
	private void releasePermit() {
		if (mSemaphore.availablePermits() == 0) {
			mSemaphore.release();
		}
	}

	/**
	 * When no view is tagged backIndex, for instance because element 0's file was not found,
	 * playback starts over from element 0 instead of advancing.
	 */
	public void showNext(int index) {
		ShineSingleImageView imageView = (ShineSingleImageView) findViewWithTag(backIndex);
		GLog.info("imageView:" + (imageView == null));
		if (imageView == null) {
			setImageView(0, "one");
		} else {
			setImageView(index, "next");
		}
	}

	/**
	 * animIndex value that skips both the out and the in animation; an anim of "20" would instead
	 * pick pair 1 through the modulo.
	 */
	private final int NoAnim = 19;

	/**
	 * The "one" flag with index 0 builds and shows a new view for the element. Any other call
	 * retires the view tagged backIndex and shows the hidden view that MyRunnable tagged nowIndex.
	 * The call then records play timing and schedules the next step from the element's life in
	 * seconds.
	 */
	public void setImageView(int index, String flag) {
		ElementXml imageEleXml = needToAddEleXmls.get(index);
		TaskXml taskXml = imageEleXml.regionXml.templateXml.taskXml;
		int timeCheck = imageEleXml.life;
		RegionXml regionXml = imageEleXml.regionXml;
		int height = regionXml.height;
		int width = regionXml.width;
		int top = regionXml.top;
		int left = regionXml.left;

		if (null != imageEleXml.anim && !imageEleXml.anim.equals("0")) {
			animIndex = Integer.parseInt(imageEleXml.anim);
		} else {
			animIndex = (int) (Math.random() * 18);
		}
		ShineSingleImageView imageView = null;
		if (index == 0 && flag.equals("one")) {
			String filePath = homeActivity.taskManager
					.checkAndGetSrcExistPath(taskXml.lastlogin, taskXml.playId,
							imageEleXml.imageSrc);
			GLog.info("outfilePath:" + filePath);
			// A missing file ends the call before anything is scheduled, so playback halts until
			// initImagePlayView runs again.
			if (filePath == null) {
				releasePermit();
				return;
			}
				imageView = new ShineSingleImageView(mContext);
				// The tag is the element, template and task ids joined as text; backIndex and
				// nowIndex hold these strings for later findViewWithTag lookups.
				imageView.setTag("" + imageEleXml.id
						+ imageEleXml.regionXml.templateXml.id
						+ imageEleXml.regionXml.templateXml.taskXml.id);
				backIndex = (String) imageView.getTag();
				imageView.setScaleType(ImageView.ScaleType.FIT_XY);
				AreaInfo areaInfo = new AreaInfo(top, left, width, height,
						filePath, imgLoadId++, mViewId);
				loadBitmap(areaInfo, imageView);
				addView(imageView);
				imageView.setVisibility(View.VISIBLE);
		} else {
			if (flag != null && flag.equals("next") && !"".equals(backIndex)) {
				ImageView backView = (ImageView) findViewWithTag(backIndex);
				if(backView != null) {
					if (NoAnim != animIndex)
						backView.startAnimation(outAnims.get(animIndex % inAnims.size()));
					backView.setVisibility(View.GONE);
					// Removes the oldest child, which is the retired view when MyRunnable added
					// the next view after it.
					removeViewAt(0);
				}
			}
			// If MyRunnable found no file for this index, nowIndex still names the view that was
			// just removed, so nothing is shown and the next MSG_FLAG restarts from element 0.
			imageView = (ShineSingleImageView) findViewWithTag(nowIndex);
			backIndex = nowIndex;
			if (imageView != null) {
				imageView.setVisibility(View.VISIBLE);
			}
		}
		if (firstFlag) {
			if (NoAnim != animIndex && imageView != null) {
				imageView.startAnimation(AnimationUtils.loadAnimation(mContext,
						R.anim.alpha_in));
			}
			firstFlag = false;
		} else {
			if (NoAnim != animIndex && imageView != null) {
				imageView.startAnimation(inAnims.get(animIndex % inAnims.size()));
			}
		}	
		// Closes the previous element's record before the new one starts: it leaves curEleLists,
		// and its PAFInfo gets an end time and joins ShineApp.pafInfo.
		if (null != lasEle && index >= 0) {
			homeActivity.elementManager.curEleLists.remove(lasEle);
			if (null != pafInfo) {
				pafInfo.endTime = System.currentTimeMillis();
				ShineApp.pafInfo.add(pafInfo);
			}
		}
		lasEle = imageEleXml;
		homeActivity.elementManager.curEleLists.add(lasEle);
		pafInfo = new PAFInfo();
		pafInfo.src = lasEle.src;
		pafInfo.startTime = System.currentTimeMillis();
		// Example with life 10 and totalIndex 4: at index 2, MyRunnable(3) runs at 3000 ms and
		// MSG_FLAG for 3 at 10000 ms; at index 4 only MSG_STOP is sent, after 10000 ms. An index
		// above totalIndex schedules nothing.
		if (index == totalIndex) {
			Message msg = Message.obtain();
			msg.what = MSG_STOP;
			msg.arg1 = index;
			handler.sendMessageDelayed(msg, timeCheck * 1000);
		} else if(index < totalIndex){
			runnable = new MyRunnable(index + 1);
			// The next image is built 3 s in, or halfway through a shorter life, so it exists
			// before MSG_FLAG.
			handler.postDelayed(runnable, Math.min(3000, timeCheck * 500));
			Message msg = Message.obtain();
			msg.what = MSG_FLAG;
			msg.arg1 = index + 1;
			handler.sendMessageDelayed(msg, timeCheck * 1000);
		}
		// Frees the permit taken in the MSG_FLAG handler so the next swap can run; after a direct
		// call that took no permit, this is a no-op.
		releasePermit();
	}

	public void loadBitmap(AreaInfo areaInfo, ImageView imageView) {
		// A new task starts only when cancelPotentialWork returns true. The AsyncDrawable holding
		// the task is set on the view before execute, which ties the pending load to that view.
		if (BitmapWorkerTask.cancelPotentialWork(areaInfo.src, imageView)) {
			final BitmapWorkerTask task = new BitmapWorkerTask(areaInfo,
					imageView, mContext);
			final Resources res = mContext.getResources();
			final AsyncDrawable asyncDrawable = new AsyncDrawable(res, null,
					task);
			imageView.setImageDrawable(asyncDrawable);
			task.execute(areaInfo.src);
		}
	}

	public void resume() {

	}

	public void pause() {

	}

	private PAFInfo pafInfo;
	private final int MSG_FLAG = 1;
	private final int MSG_STOP = 2;
	private final int MSG_REMOVE = 3;
	private boolean needChange;

	/**
	 * Also stops playback: pending steps and the prepared runnable are cancelled, the element list
	 * is dropped and this view id's entries are cleared from GroupImageCache. Repeat calls do
	 * nothing until initImagePlayView resets the flag.
	 */
	public void removeAllViews() {
		if (alreadyRemoveFlag) {
			return;
		}
		alreadyRemoveFlag = true;
		super.removeAllViews();
		imgLoadId = 0;
		handler.removeMessages(MSG_FLAG);
		handler.removeMessages(MSG_REMOVE);
		handler.removeMessages(MSG_STOP);
		handler.removeCallbacks(runnable);
		needToAddEleXmls = null;
		GroupImageCache.getInstance().clearCacheByViewId(mViewId);
	}

	private MyRunnable runnable;
	private Context mContext;
	private int lastCommand = -1;
	private int lastCommandArg1 = -1;
	private long lastCommandSend = 0;
	private long changeLeft = 0;
	private ArrayList<Animation> inAnims, outAnims;
	/**
	 * One permit: it is taken before each MSG_FLAG swap and given back by setImageView or
	 * showLast.
	 */
	private Semaphore mSemaphore = new Semaphore(1);
	private HomeActivity homeActivity;
	private int animIndex = 0;
	int totalIndex = -1;
	public boolean unUseFul = true;

	/**
	 * Tags of the view on screen (backIndex) and of the hidden view prepared for the next step
	 * (nowIndex); both stay empty until a view is made.
	 */
	private String backIndex = "", nowIndex = "";

	/**
	 * Prepares the view for needIndex ahead of its MSG_FLAG: hidden, tagged, bitmap load started,
	 * and nowIndex set to its tag. It returns quietly, leaving nowIndex unchanged, when
	 * removeAllViews has dropped the list or the file is missing.
	 */
	private class MyRunnable implements Runnable {
		private int needIndex;

		private MyRunnable(int i) {
			needIndex = i;
		}

		@Override
		public void run() {
			if (needToAddEleXmls == null || needToAddEleXmls.size() == 0) {
				return;
			}
			ElementXml imageEleXml = needToAddEleXmls.get(needIndex);
			if (imageEleXml == null) {
				return;
			}
			RegionXml regionXml = imageEleXml.regionXml;
			int height = regionXml.height;
			int width = regionXml.width;
			int top = regionXml.top;
			int left = regionXml.left;

			TaskXml taskXml = imageEleXml.regionXml.templateXml.taskXml;
			String lastTime = taskXml.lastlogin;
			String playID = taskXml.playId;
			String filePath = homeActivity.taskManager
					.checkAndGetSrcExistPath(lastTime, playID,
							imageEleXml.imageSrc);
			if (filePath == null) {
				return;
			}

			ShineSingleImageView imageView = new ShineSingleImageView(mContext);
			imageView.setVisibility(View.GONE);
			imageView.setTag("" + imageEleXml.id
					+ imageEleXml.regionXml.templateXml.id
					+ imageEleXml.regionXml.templateXml.taskXml.id);
			nowIndex = (String) imageView.getTag();
			imageView.setScaleType(ImageView.ScaleType.FIT_XY);
			AreaInfo areaInfo = new AreaInfo(top, left, width, height, filePath,
					imgLoadId++, mViewId);
			loadBitmap(areaInfo, imageView);
			addView(imageView);
			GLog.info("views:" + getChildCount());
			// Keeps at most two children, the shown view and this prepared one, by dropping the
			// oldest.
			if (getChildCount() > 2) {
				removeViewAt(0);
			}
		}
	}
	private int mViewId;
}
