/*
 * Draws one text task as a strip that scrolls from right to left. init splits the content into
 * 2000-character chunks and records each chunk's cumulative pixel end in targetTemp. onDraw moves
 * step by speed each frame, draws the chunk or pair of chunks in view, and posts to myHandler for
 * the next frame. When step passes the full text width plus the view width, it stops and sends
 * MSG_PLAY_NEXT_TEXT to the handler given to init.
 */
package shine.shineplayer.view.rolltext;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.AppCompatTextView;
import android.text.TextPaint;
import android.util.AttributeSet;

import java.io.File;
import java.util.ArrayList;

import shine.shineplayer.HomeActivity;
import shine.shineplayer.InfoUtil;
import shine.shineplayer.log.GLog;
import shine.shineplayer.xml.TextTaskXml;

public class ShineTextView extends AppCompatTextView {
	private TextTaskXml text;

	private float step;

	private float target;

	private int width;

	private TextPaint textPaint;

	private float speed=2.2f;

	private float[] stepTemp;

	private float[] targetTemp;

	private float newY=0;

	private ArrayList<String> stringsList;

	private Paint paintBackground;

	/**
	 * This static flag is shared by all instances: while it is set, frames still advance but
	 * nothing is drawn.
	 */
	public static boolean hideFlg;

	private static final int ONE_COUNT_INFO=2000;

	private Handler handler;

	public ShineTextView(Context context) {
		super(context);
	}

	public ShineTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void init(TextTaskXml text,Handler handler) {
		this.text = text;
		this.handler = handler;
		int index = 0;
		stringsList=new ArrayList<String>();
		// E.g. 4500 characters: nCount is 2, the remaining 500 characters become a third chunk,
		// and both arrays get length 3.
		int nCount=text.content.length()/ONE_COUNT_INFO;
		for (int i=0;i<nCount;i++){
			stringsList.add(text.content.substring(i*ONE_COUNT_INFO,(i+1)*ONE_COUNT_INFO));
		}
		if(text.content.length()>nCount*ONE_COUNT_INFO)
		{
			stringsList.add(text.content.substring(nCount*ONE_COUNT_INFO,text.content.length()));
			stepTemp=new float[nCount+1];
			targetTemp=new float[nCount+1];
		}else{
			stepTemp=new float[nCount];
			targetTemp=new float[nCount];
		}
		paintBackground = new Paint();
		String hexbackgroundString = text.hexbackground;
		// Exactly this background string is drawn transparent; any other value is parsed as a
		// color.
		if(hexbackgroundString.equals("#000034")){
			paintBackground.setColor(Color.TRANSPARENT);
		}else{
			paintBackground.setColor(Color.parseColor(hexbackgroundString));
		}

		width = ((int) HomeActivity.realXSize) - text.left - text.right;

		textPaint = new TextPaint();
		textPaint.setColor(Color.parseColor(text.hexcolor));
		GLog.debug("textSize:"+text.size);
		textPaint.setTextSize(text.size);
		textPaint.setTextAlign(Paint.Align.LEFT);
		String fontName = text.font;
		// getTypeIndex maps the listed font names to files under fonts/ and passes other names
		// through. The font is set only if that file exists under localWork and loads; otherwise
		// the default typeface stays.
		if (new File(InfoUtil.localWork+"/"+getTypeIndex(fontName)).exists()) {
			Typeface type = FontCache.get(InfoUtil.localWork+"/"+getTypeIndex(fontName));
			if (type!=null) {
				textPaint.setTypeface(type);
			}
		}
		textPaint.setAntiAlias(false);
		float top = textPaint.getFontMetrics().bottom;
		// The baseline sits the font's bottom metric above the strip height, shifted 4 px down.
		newY= text.size-top+4;
		// Pixels moved per frame: 3.7 for speed 1, 1 for speed 40, 2.2 otherwise.
		if (text.speed == 1) {
			speed=3.7f;
		}else if (text.speed == 40) {
			speed=1f;
		}

        target= textPaint.measureText(text.content);

		float tempLength=0;
		// With chunk widths 100, 80 and 50, targetTemp becomes 100, 180, 230: the step at which
		// each chunk's right end has fully entered the view.
		while (index<targetTemp.length){
			targetTemp[index]+=tempLength+textPaint.measureText(stringsList.get(index));
			tempLength=targetTemp[index];
			index++;
		}
		run = true;
		invalidate();
	}




	private boolean run = false;

	//重绘消息的handler
	private Handler myHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			if(run){
				invalidate();
			}
		}
	};

  @Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.drawRect(0, 0, width, text.size, paintBackground);
		canvas.save();
		{
			for(int i=0;i<stringsList.size();i++){
				// Chunk i is still entering, so only it is drawn. Only drawn chunks advance
				// stepTemp, so chunk i+1 starts from the right edge once step passes
				// targetTemp[i].
				if(step<= targetTemp[i]){
					if(!hideFlg) canvas.drawText(stringsList.get(i),width-stepTemp[i],newY,textPaint);
					stepTemp[i]+=speed;
					break;
				}else if(step <= targetTemp[i]+ getWidth()) {
					if(!hideFlg) canvas.drawText(stringsList.get(i),width-stepTemp[i],newY,textPaint);
					stepTemp[i]+=speed;
					if((i+1)<stepTemp.length){
						if(!hideFlg) canvas.drawText(stringsList.get(i+1),width-stepTemp[i+1],newY,textPaint);
						stepTemp[i+1]+=speed;
					}
					break;
				}
			}
		}
		step+=speed;
		// The whole text has left the view: step is reset, and stop clears run, so myHandler no
		// longer redraws.
		if(step >=  target + canvas.getWidth()){
			step =0;
			stop();
			handler.sendEmptyMessage(ShineTextFrameLayout.MSG_PLAY_NEXT_TEXT);
			return;
		}
		// Each frame asks for the next one through myHandler, which invalidates only while run is
		// true.
		myHandler.sendEmptyMessage(0x05);
	}

	public void stop(){
		run = false;
        textPaint.setTypeface(null);
		GLog.info("run text stop.");
	}

	private String getTypeIndex(String fontname) {
		if (fontname.equals("微软雅黑")) {
			return "fonts/weiruanyahei.ttf";
		}else if(fontname.equals("黑体")){
			return "fonts/heiti.ttf";
		}else if(fontname.equals("楷体")){
			return "fonts/kaiti.ttf";
		}else if(fontname.equals("华文行楷")){
			return "fonts/huawenxingkai.ttf";
		}else if(fontname.equals("华文隶书")){
			return "fonts/huawenlishu.ttf";
		}else if(fontname.equals("喜马拉雅")){
			return "fonts/himalaya.ttf";
		}
		return fontname;
	}

}
