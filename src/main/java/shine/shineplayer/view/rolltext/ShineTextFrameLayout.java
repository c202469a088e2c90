/*
 * Shows a list of scrolling text tasks one at a time, each in its own overlay window added through
 * WindowManager. init stores the list and shows entry 0. When a ShineTextView finishes scrolling,
 * it sends MSG_PLAY_NEXT_TEXT to handler, which advances the index, wraps it to 0 and rebuilds the
 * overlay. The list and index are static, so every instance shares them.
 */
package shine.shineplayer.view.rolltext;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import java.util.ArrayList;

import shine.shineplayer.HomeActivity;
import shine.shineplayer.xml.TextTaskXml;

public class ShineTextFrameLayout {

    public static final int MSG_PLAY_NEXT_TEXT = 1;

    private WindowManager windowManager;

    private static ArrayList<TextTaskXml> textlists ;
    private static int index = 0;

    private TextView nowText;

    public Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            if(msg.what == MSG_PLAY_NEXT_TEXT){
                //3 播放下一条的时候需要判断列表、index
                index=index+1;
                ArrayList<TextTaskXml> list = textlists;
                int size = list.size();
                if(list == null||(size)<=0){
                    return;
                }
                if(size<=index) {
                    index = 0;
                }
                resetTextView();
            }
        }
    };

    private Context context;
    public ShineTextFrameLayout(Context context) {
        this.context = context;
    }

    public ShineTextFrameLayout(Context context, AttributeSet attrs) {
        this.context = context;
    }

    public void setTextRollHeight(int rollHeight) {
        if(textlists!=null&&textlists.size()>0){
            for(TextTaskXml text:textlists){
                text.rollHeight = rollHeight;
                // A roll height equal to the full screen height becomes realYSize minus the text
                // size, which puts the window at y 0 in resetTextView; e.g. screen 1080 and size
                // 40 give 1040, and y = 1080 - 40 - 1040 = 0.
                if(rollHeight == HomeActivity.realYSize){
                    text.rollHeight = (int)HomeActivity.realYSize - text.size;
                }
            }
        }
        resetTextView();
    }

    public void init(ArrayList<TextTaskXml> textlist, WindowManager windowManager){
        this.textlists = textlist;
        index = 0;
        this.windowManager = windowManager;
        resetTextView();
    }

    @SuppressLint("RtlHardcoded")
    private void resetTextView(){
        if(windowManager == null){
            return;
        }
        if(nowText != null){
            // The previous overlay is removed before a new one is added, so this instance has at
            // most one text window on screen.
            windowManager.removeView(nowText);
        }
        nowText = null;
        if(textlists == null || textlists.isEmpty()){
            return;
        }
        ShineTextView shineText = new ShineTextView(context);
        TextTaskXml text = textlists.get(index);
        int width = ((int) HomeActivity.realXSize) - text.left - text.right;
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();

        params.x = text.left;
        // y counts from the top: with rollHeight 0 the strip sits on the bottom edge, and larger
        // roll heights lift it.
        params.y = ((int) HomeActivity.realYSize) - text.size-text.rollHeight;
        params.width = width;
        params.height = text.size;
        params.type = WindowManager.LayoutParams.TYPE_TOAST;
        params.format = PixelFormat.RGBA_8888;
        params.gravity = Gravity.LEFT | Gravity.TOP;
        // The window is neither focusable nor touch-modal, so input outside the strip goes to the
        // windows behind it.
        params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        windowManager.addView(shineText,params);
        // The view gets this handler and messages it once its text has scrolled off, which drives
        // the move to the next entry.
        shineText.init(text,handler);
        shineText.setLayerType(View.LAYER_TYPE_SOFTWARE,null);
        shineText.bringToFront();
        nowText = shineText;
    }

    public void removeText(){
        if(nowText != null && windowManager != null){
            windowManager.removeView(nowText);
        }
        nowText = null;
    }

    public void setFront(){
        if(nowText != null){
            nowText.bringToFront();
        }
    }
}
