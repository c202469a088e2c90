/*
 * Draws clock texts from a PluginXml as floating system windows and refreshes them once a second.
 * The caller sets the base layout and the xml, then playPlugin starts a one-second ticker on the
 * main thread and draws once directly. Each refresh finds a clock's TextView by tag, creating and
 * styling it only on first sight, and then sets its text from the clock's format. stopTimePlayer
 * removes the windows, disposes the ticker and drops the xml, after which any refresh returns
 * early.
 */
package shine.shineplayer.play;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import io.reactivex.Flowable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import shine.shineplayer.InfoUtil;
import shine.shineplayer.log.GLog;
import shine.shineplayer.view.rolltext.FontCache;
import shine.shineplayer.xml.ClockXml;
import shine.shineplayer.xml.PluginXml;

public class TimePlayer {

    private Context context;

    private WindowManager windowManager;


    /**
     * Subscription for the one-second ticks, disposed by stopTimePlayer.
     */
    private Disposable runTime;
    private Timer timer;
    private RelativeLayout baseView;
    private PluginXml timeXml;


    /**
     * One TextView window per distinct clock tag, tagged with that string for lookup on later
     * ticks.
     */
    private ArrayList<TextView> timeViews = new ArrayList<>();
    /**
     * Reassigned from timeXml on every refresh, so it holds the list read by the latest refresh.
     */
    private ArrayList<ClockXml> clockLists;


    public void initPluginLayout(RelativeLayout baseView){
        this.baseView = baseView;
    }

    /**
     * Only stores the xml; clocks appear on the next refresh.
     */
    public void setPluginXml(PluginXml timeXml) {
        this.timeXml = timeXml;
    }

    public TimePlayer(Context context) {
        this.context = context;
        TimerTask timerTask = new TimerTask() {

            @Override
            public void run() {
                Message msg = Message.obtain();
                msg.what = 1;
                handler.sendMessage(msg);
            }
        };
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    }

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                clockSetMethod();
            }
        }
    };

    /**
     * Windows are removed only while an xml is set. The ticker is disposed either way, and with
     * timeXml null any refresh still running returns early.
     */
    public void stopTimePlayer() {
        GLog.info("stopTimePlayer.");
        if(timeXml!=null) {
            if(timeViews.size() > 0) {
                for(int k=0;k<timeViews.size();k++) {
                    if(windowManager!=null) {
                        windowManager.removeView(timeViews.get(k));
                    }
                }
                timeViews.clear();
            }
        }
        if(runTime != null) {
            GLog.info("dispose:"+runTime);
            runTime.dispose();
        }
        timeXml = null;
    }

    public void playPlugin(){
        // The first tick has no delay but reaches clockSetMethod only after hopping to the main
        // thread, so the direct call below draws without that wait. Ticking every second keeps
        // minute formats within about a second of the change: at 14:05:59.4 the next tick, near
        // 14:06:00.4, shows 14:06.
        runTime = Flowable
                .interval(0,1, TimeUnit.SECONDS )
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(l -> {
                    GLog.info("runTime:"+l);
                    clockSetMethod();
                },Throwable::printStackTrace);
        clockSetMethod();
    }

    private void clockSetMethod() {
        if(null == timeXml){
            return ;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date());
        this.clockLists = timeXml.clockItemXmls;
        // A null or empty clock list draws nothing and leaves existing views as they are.
        if(clockLists != null && clockLists.size() > 0) {
            for (ClockXml clock : clockLists) {
                TextView time = null;
                for (TextView textView : timeViews) {
                    // Matching is by tag, so entries sharing a tag share one TextView and the
                    // later entry's text wins on each refresh.
                    if(clock.tag.equals((String) textView.getTag())) {
                        time = textView;
                        break;
                    }
                }

                // Tag, position, size, color and font are set only on creation. Later ticks change
                // only the text, and a changed style for an existing tag is not applied until
                // stopTimePlayer clears timeViews.
                if(time == null) {
                    time = new TextView(baseView.getContext().getApplicationContext());
                    time.setTag(clock.tag);
                    time.setGravity(Gravity.CENTER);

                    // LEFT|TOP gravity makes x and y pixel offsets from the screen's top-left, so
                    // x 20 and y 10 place the text 20 px right and 10 px down. The flags keep the
                    // window from taking focus or blocking touches outside it.
                    WindowManager.LayoutParams wlp=  new WindowManager.LayoutParams();
                    wlp.x = clock.x;
                    wlp.y = clock.y;
                    wlp.width = WindowManager.LayoutParams.WRAP_CONTENT;
                    wlp.height = WindowManager.LayoutParams.WRAP_CONTENT;
                    wlp.type = WindowManager.LayoutParams.TYPE_TOAST;
                    wlp.format = PixelFormat.RGBA_8888;
                    wlp.gravity = Gravity.LEFT | Gravity.TOP;
                    wlp.flags =  WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
                    if(windowManager!=null) {
                        windowManager.addView(time, wlp);
                    }
                    timeViews.add(time);
                    // Font size is in raw pixels; parseColor throws IllegalArgumentException for a
                    // color string it cannot parse.
                    time.setTextSize(TypedValue.COMPLEX_UNIT_PX, clock.fontsize);
                    time.setTextColor(Color.parseColor(clock.color));

                    int font = clock.font;
                    String typeIndex = getTypeIndex(font);
                    File f = new File(InfoUtil.localWork + "/" + typeIndex);
                    // The font applies only when the file exists under InfoUtil.localWork and
                    // FontCache returns a typeface.
                    if(f.exists()) {
                        Typeface typeFace = FontCache.get(InfoUtil.localWork + "/" + typeIndex);
                        if(null != typeFace) {
                            time.setTypeface(typeFace);
                        }
                    }
                }
                String string = "";
                // Unlisted formats leave the text empty. "hh:mm" uses HH, so 2:05 pm shows 14:05,
                // and only the English pattern reads a fresh Date instead of calendar.
                switch (clock.format) {
                    case "week" :
                        string = getWeekData(calendar.get(Calendar.DAY_OF_WEEK));
                        break;
                    case "YY-MM-DD" :
                        string = new SimpleDateFormat("yyyy年MM月dd日").format(calendar.getTime());
                        break;
                    case "MM-DD" :
                        string = new SimpleDateFormat("MM月dd日").format(calendar.getTime());
                        break;
                    case "hh:mm" :
                        string = new SimpleDateFormat("HH:mm").format(calendar.getTime());
                        break;
                    case "DD":
                        string = new SimpleDateFormat("dd").format(calendar.getTime());
                        break;
                    case "YY-MM":
                        string = new SimpleDateFormat("yyyy年MM月").format(calendar.getTime());
                        break;
                    case "ENG_EEE_MMM_d_HH_mm":
                        string = new SimpleDateFormat("EEE MMM d HH:mm", Locale.ENGLISH).format(new Date());
                        break;
                }
                GLog.info("setText:"+string);
                time.setText(string);
                time.bringToFront();
            }
        }
    }

    /**
     * Maps Calendar.DAY_OF_WEEK to 星期 plus the day mark, so Calendar.SATURDAY (7) gives 星期六;
     * values outside 1 to 7 give only 星期.
     */
    private String getWeekData(int week) {
        StringBuffer sb = new StringBuffer();
        sb.append("星期");
        switch (week) {
            case Calendar.SUNDAY :
                sb.append("日");
                break;
            case Calendar.MONDAY :
                sb.append("一");
                break;
            case Calendar.TUESDAY :
                sb.append("二");
                break;
            case Calendar.WEDNESDAY :
                sb.append("三");
                break;
            case Calendar.THURSDAY :
                sb.append("四");
                break;
            case Calendar.FRIDAY :
                sb.append("五");
                break;
            case Calendar.SATURDAY :
                sb.append("六");
                break;
        }
        return sb.toString();
    }

    /**
     * Codes 1 to 6 give a path relative to InfoUtil.localWork (joined with "/"); other codes give an empty string.
     */
    private String getTypeIndex(int font) {
        String typeIndex = "";
        if(font == 1) {
            typeIndex = "fonts/weiruanyahei.ttf";
        } else if (font == 2) {
            typeIndex = "fonts/heiti.ttf";
        } else if (font == 3) {
            typeIndex = "fonts/kaiti.ttf";
        } else if (font == 4) {
            typeIndex = "fonts/huawenxingkai.ttf";
        } else if (font == 5) {
            typeIndex = "fonts/huawenlishu.ttf";
        } else if (font == 6) {
            typeIndex = "fonts/himalaya.ttf";
        }
        return typeIndex;
    }

}
