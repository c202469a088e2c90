/*
 * Draws clock texts and a paged weather panel as floating system windows described by a PluginXml.
 * The caller sets the base layout and the xml. playPlugin then removes any windows from an earlier
 * run, builds or refreshes the clock views, builds the weather flipper and starts a ticker that
 * refreshes the clocks at the start of every minute on the main thread. Clock views are kept in
 * timeViews and found again by tag, so each refresh only changes their text. stopPluginPlayer
 * removes the windows, cancels the ticker, clears the bitmap cache and drops the xml, after which
 * the draw methods return early.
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
import android.view.animation.AnimationUtils;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import io.reactivex.Flowable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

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
import shine.shineplayer.view.image.UtilBitmapCache;
import shine.shineplayer.view.rolltext.FontCache;
import shine.shineplayer.xml.ClockXml;
import shine.shineplayer.xml.PluginXml;
import shine.shineplayer.xml.WeatherItem;
import shine.shineplayer.xml.WeatherXml;

public class PluginPlayer {

    private Context context;

    private WindowManager windowManager;


    /**
     * Minute-ticker subscription; it is disposed before a new one is made and on stop, so at most
     * one ticker refreshes the clocks.
     */
    private Disposable runTime;
    private Timer timer;
    private RelativeLayout baseView;
    private PluginXml pluginXml;


    /**
     * One TextView window per distinct ClockXml tag, tagged with that string so clockSetMethod can
     * find it again.
     */
    private ArrayList<TextView> timeViews = new ArrayList<>();
    private ViewFlipper pluginFlipper;
    /**
     * Weather flipper windows added by weatherSet, kept so that playPlugin and stopPluginPlayer
     * can remove them.
     */
    private ArrayList<ViewFlipper> imageViews = new ArrayList<>();

    public void initPluginLayout(RelativeLayout baseView){
        this.baseView = baseView;
    }

    /**
     * Only stores the xml; nothing is drawn until playPlugin runs.
     */
    public void setPluginXml(PluginXml pluginXml) {
        this.pluginXml = pluginXml;
    }

    public PluginPlayer(Context context) {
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
     * Windows are removed only while an xml is set, but the cache is cleared and the ticker
     * disposed either way; isChange goes straight to clearAllCache.
     */
    public void stopPluginPlayer(boolean isChange) {
        if(pluginXml!=null) {
            if(timeViews.size() > 0) {
                for(int k=0;k<timeViews.size();k++) {
                    if(windowManager!=null) {
                        windowManager.removeView(timeViews.get(k));
                    }
                }
                timeViews.clear();
            }
            if(imageViews.size() > 0) {
                for(int k=0;k<imageViews.size();k++) {
                    if(windowManager!=null) {
                        windowManager.removeView(imageViews.get(k));
                    }
                }
                imageViews.clear();
            }
        }
        UtilBitmapCache.getInstance().clearAllCache(isChange);
        if(runTime != null) {
            runTime.dispose();
        }
        // With the xml gone, clockSetMethod and weatherSet return at once, so any refresh that
        // still runs draws nothing.
        pluginXml = null;
    }

    public void playPlugin(){
        if(pluginXml != null) {
            // Removing earlier windows first lets playPlugin be called again without stacking
            // copies. With timeViews empty, clockSetMethod then creates fresh, newly styled views.
            if(timeViews.size() > 0) {
                for(int k=0;k<timeViews.size();k++) {
                    if(windowManager!=null) {
                        windowManager.removeView(timeViews.get(k));
                    }
                }
                timeViews.clear();
            }
            if(imageViews.size() > 0) {
                for(int k=0;k<imageViews.size();k++) {
                    if(windowManager!=null) {
                        windowManager.removeView(imageViews.get(k));
                    }
                }
                imageViews.clear();
            }
        }
        // Draws the clocks at once, since the first tick can be up to a minute away.
        clockSetMethod();
        weatherSet();
        // The first tick waits for the next minute boundary, then ticks every 60 seconds, so the
        // clock changes as each minute begins.
        if(runTime != null) {
            runTime.dispose();
        }
        // Worked delay: at 45,300 ms past a minute, 60000 - 45300 gives 14,700 ms, so the first
        // tick lands on the boundary. Exactly on a boundary the remainder is 0 and the delay is a
        // full 60,000 ms, which the direct call above covers.
        runTime = Flowable
                .interval(60000 - System.currentTimeMillis() % 60000, 60000, TimeUnit.MILLISECONDS )
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(l -> {
                    clockSetMethod();
                },Throwable::printStackTrace);
    }

    /**
     * Builds a single flipper window, sized and placed by pluginXml's width, height, x and y, with
     * one page per non-empty weather list; null or empty lists add no page.
     */
    private void weatherSet() {
        if(pluginXml == null) {
            return ;
        }
        ArrayList<ArrayList<WeatherXml>> weatherPages = pluginXml.weatherPages;
        GLog.info("weatherPages:"+(weatherPages == null));
        if(weatherPages != null) {
            pluginFlipper = new ViewFlipper(baseView.getContext().getApplicationContext());
            pluginFlipper.setTag(pluginXml.datasrc);

            WindowManager.LayoutParams wlp=  new WindowManager.LayoutParams();
            wlp.x = pluginXml.x;
            wlp.y = pluginXml.y;
            wlp.width = pluginXml.width;
            wlp.height = pluginXml.height;
            wlp.type = WindowManager.LayoutParams.TYPE_TOAST;
            wlp.format = PixelFormat.RGBA_8888;
            wlp.gravity = Gravity.LEFT | Gravity.TOP;
            wlp.flags =  WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
            if(windowManager!=null) {
                windowManager.addView(pluginFlipper,wlp);
            }
            imageViews.add(pluginFlipper);
            for (ArrayList<WeatherXml> list : weatherPages) {
                if(list != null && list.size() > 0) {
                    AbsoluteLayout absoluteLayout = new AbsoluteLayout(baseView.getContext().getApplicationContext());

                    weatherSetMethod(baseView.getContext().getApplicationContext(), list, absoluteLayout);

                    pluginFlipper.addView(absoluteLayout);
                }
            }
            // The page count here includes lists skipped above. With more than one, pages fade and
            // flip every duration seconds; duration 8, for example, gives 8000 ms.
            if(weatherPages.size() > 1) {
                pluginFlipper.setInAnimation(AnimationUtils.loadAnimation(baseView.getContext().getApplicationContext(),
                        android.R.anim.fade_in));
                pluginFlipper.setOutAnimation(AnimationUtils.loadAnimation(baseView.getContext().getApplicationContext(),
                        android.R.anim.fade_out));
                pluginFlipper.setFlipInterval(pluginXml.duration*1000);
            }
            pluginFlipper.startFlipping();
            pluginFlipper.bringToFront();
        }
    }


    /**
     * Items are added last to first, so where text items overlap, earlier ones are drawn above
     * later ones. Items whose weatherItem is null are skipped, and each item is placed inside the
     * page by its own width, height, x and y.
     */
    private void weatherSetMethod(Context context, ArrayList<WeatherXml> list, AbsoluteLayout absoluteLayout) {
        for (int i = list.size()-1; i >= 0;i-- ) {
            WeatherXml weatherXml = list.get(i);
            WeatherItem weatherItem = weatherXml.weatherItem;
            if(weatherItem != null) {
                AbsoluteLayout.LayoutParams layoutParams = new AbsoluteLayout.LayoutParams(
                        weatherItem.width,
                        weatherItem.height,
                        weatherItem.x,
                        weatherItem.y);
                // For "pic" the data is an asset name decoded on an io thread. The image view
                // joins the page only when its bitmap arrives on the main thread, so its stacking
                // among the items depends on decode timing rather than list order.
                if(weatherXml.format.equals("pic")) {
                    ImageView imageView = new ImageView(context);
                    UtilBitmapCache.getInstance().setContext(context);
                    Flowable.just(weatherXml.data)
                            .subscribeOn(Schedulers.io())
                            .map(s -> UtilBitmapCache.getInstance().decodeAssetsFile(s))
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe( o -> {
                                imageView.setImageBitmap(o);
                                absoluteLayout.addView(imageView,layoutParams);
                            },Throwable::printStackTrace);

                } else {
                    // Any other format shows the data string as centered text.
                    TextView textView = new TextView(context);
                    textView.setText(weatherXml.data);

                    String typeIndex = getTypeIndex(weatherItem.font);
                    File f = new File(InfoUtil.localWork + "/" + typeIndex);
                    // The font is applied only when its file exists under InfoUtil.localWork and
                    // FontCache returns a typeface; otherwise the default typeface stays.
                    if(f.exists()) {
                        Typeface typeFace = FontCache.get(InfoUtil.localWork + "/" + typeIndex);
                        if(null != typeFace) {
                            textView.setTypeface(typeFace);
                        }
                    }
                    textView.setGravity(Gravity.CENTER);
                    // parseColor accepts forms such as #RRGGBB or #AARRGGBB and throws
                    // IllegalArgumentException for a string it cannot parse.
                    textView.setTextColor(Color.parseColor(weatherItem.color));
                    // Size is in raw pixels, not scaled by screen density.
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, weatherItem.fontsize);
                    absoluteLayout.addView(textView,layoutParams);
                }
            }
        }
    }

    /**
     * Each ClockXml gets one TextView window, created and styled the first time its tag is seen
     * and only given new text afterwards. The formats share one Calendar reading, so they agree
     * within a refresh.
     */
    private void clockSetMethod() {
        if(null == pluginXml){
            return ;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date());
        ArrayList<ClockXml> clockLists = pluginXml.clockItemXmls;
        if(clockLists != null && clockLists.size() > 0) {
            for (ClockXml clock : clockLists) {
                TextView time = null;
                for (TextView textView : timeViews) {
                    // Matching is by tag, so two ClockXml entries with the same tag share one
                    // TextView and the later entry's text wins.
                    if(clock.tag.equals((String) textView.getTag())) {
                        time = textView;
                        break;
                    }
                }
                if(time == null) {
                    time = new TextView(baseView.getContext().getApplicationContext());

                    WindowManager.LayoutParams wlp=  new WindowManager.LayoutParams();
                    wlp.x = clock.x;
                    wlp.y = clock.y;
                    wlp.width = WindowManager.LayoutParams.WRAP_CONTENT;
                    wlp.height = WindowManager.LayoutParams.WRAP_CONTENT;
                    wlp.type = WindowManager.LayoutParams.TYPE_TOAST;
                    wlp.format = PixelFormat.RGBA_8888;
                    wlp.gravity = Gravity.LEFT | Gravity.TOP;
                    wlp.flags =  WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;

                    // Style, font and position are set only here, so a tag whose settings change
                    // keeps the old look until playPlugin clears timeViews.
                    timeViews.add(time);
                    if(windowManager!=null) {
                        windowManager.addView(time, wlp);
                    }
                    int font = clock.font;
                    String typeIndex = getTypeIndex(font);
                    File f = new File(InfoUtil.localWork + "/" + typeIndex);
                    if(f.exists()) {
                        Typeface typeFace = FontCache.get(InfoUtil.localWork + "/" + typeIndex);
                        if (null != typeFace) {
                            time.setTypeface(typeFace);
                        }
                    }
                    time.setTextSize(TypedValue.COMPLEX_UNIT_PX, clock.fontsize);
                    time.setTextColor(Color.parseColor(clock.color));
                    time.setTag(clock.tag);
                    time.setGravity(Gravity.CENTER);
                }
                String string = "";
                // Unlisted formats leave the text empty. "hh:mm" uses HH, so 2:05 pm shows as
                // 14:05.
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
                        // Locale.ENGLISH keeps day and month abbreviations in English on any
                        // device, followed by the time such as 14:05. This pattern reads a fresh
                        // Date instead of calendar, and the other patterns use the default locale.
                        string = new SimpleDateFormat("EEE MMM d HH:mm", Locale.ENGLISH).format(new Date());
                        break;
                }
                GLog.info("string:"+string);
                time.setText(string);
            }
        }
    }

    /**
     * Turns a Calendar.DAY_OF_WEEK value into 星期 plus the Chinese day mark: Calendar.MONDAY (2)
     * gives 星期一 and SUNDAY (1) gives 星期日, while a value outside 1 to 7 gives only 星期.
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
     * Gives a path relative to InfoUtil.localWork (joined with "/") for codes 1 to 6, and an empty string for any
     * other code.
     */
    private String getTypeIndex(int font) {
        String typeIndex = "";
        // For example, code 3 becomes InfoUtil.localWork + "/fonts/kaiti.ttf" in the callers.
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
