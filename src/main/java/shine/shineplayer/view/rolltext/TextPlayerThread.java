/*
 * On a background thread, reads the text task XML files in localXmlTextDir and keeps the parsed
 * tasks whose taskType is 0. It applies the roll height from the manager info file and posts each
 * task to the TaskManager handler as MSG_ADD_TEXT. If there are none, it clears textXmlMaps and
 * tells HomeActivity to stop text. The work runs while holding the TaskManager semaphore, after
 * the text task timers are cleared.
 */
package shine.shineplayer.view.rolltext;

import android.os.Handler;
import android.os.Message;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

import shine.shineplayer.HomeActivity;
import shine.shineplayer.InfoUtil;
import shine.shineplayer.log.GLog;
import shine.shineplayer.task.TaskManager;
import shine.shineplayer.xml.TextTaskXml;

public class TextPlayerThread extends Thread{
	private Handler handler;
	private HomeActivity homeActivity;

	public TextPlayerThread(Handler handler,HomeActivity homeActivity){
		this.handler=handler;
		this.homeActivity=homeActivity;
	}

	@Override
	public void run() {
		super.run();
		setTextTaskPlayer(handler);
	}

	/**
	 * Returns null when the directory is missing, cannot be listed or is empty; otherwise returns
	 * a list that may be empty.
	 */
	private ArrayList<TextTaskXml> getTextXmlLists(){
		File textDirectory=new File(InfoUtil.localXmlTextDir);
		if(textDirectory.exists()){
			File[] textFileLists = textDirectory.listFiles();
			if(textFileLists==null){
				return null;
			}
			List<File> lists=new ArrayList<File>();
			for(File file:textFileLists){
				lists.add(file);
			}
			// Files come before directories, and within each group names sort descending, so b.xml
			// is parsed before a.xml.
			Collections.sort(lists,new Comparator<File>() {
				@Override
				public int compare(File file1, File file2) {
					if (file1.isDirectory() && file2.isFile())
						return 1;
					if (file1.isFile() && file2.isDirectory())
						return -1;
					return file2.getName().compareTo(file1.getName());
				}
			});

			SAXParserFactory factory=null;
			SAXParser saxpv=null;
			XMLReader xmlReader=null;

			if(lists.size()>0){
				// The same reader is reused for every file. If setup throws here,
				// xmlReader stays null and each file's parse fails inside getTextContentByFile's
				// catch, so nothing is added.
				factory=SAXParserFactory.newInstance();
				XmlTextParseHandler myXmlTextHandler=null;
				try {
					myXmlTextHandler=new XmlTextParseHandler();
					saxpv=factory.newSAXParser();
					xmlReader=saxpv.getXMLReader();
					// do not resolve external entities in the task files
					xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
					xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				} catch (ParserConfigurationException e) {
					e.printStackTrace();
				} catch (SAXException e) {
					e.printStackTrace();
				}

				ArrayList<TextTaskXml> xmllist=new ArrayList<TextTaskXml>();
				for(File file:lists){
					TextTaskXml xml=getTextContentByFile(file, xmlReader, myXmlTextHandler);
					// Files that fail to parse or have no message element give null and are
					// skipped, as are tasks with another taskType.
					if(xml!=null && xml.taskType==0){
						xmllist.add(xml);
					}
				}
				return xmllist;
			}
		}
		return null;
	}

	private TextTaskXml getTextContentByFile(File file, XMLReader xmlReader, XmlTextParseHandler myXmlTextHandler) {
		TextTaskXml textXml=null;
		FileInputStream isStream=null;
		try {
			// Each file gets a fresh handler, so a file without a message element returns null
			// instead of the previous file's task. Any exception, including a bad number in an
			// attribute, also leaves null.
			myXmlTextHandler=new XmlTextParseHandler();
			xmlReader.setContentHandler(myXmlTextHandler);
			isStream=new FileInputStream(file);
			xmlReader.parse( new InputSource(isStream));
			textXml=myXmlTextHandler.getTextXml();
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			if(isStream!=null){
				try {
					isStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return textXml;
	}

	private void setTextTaskPlayer(Handler handler){
		try {
			// This blocks until the TaskManager semaphore is free; the finally block releases it.
			homeActivity.taskManager.semaphore.acquire();

			homeActivity.taskManager.clearTextTaskTimer();

			int rollHeight=getManagerRollHeight();
			
			ArrayList<TextTaskXml> textlists=new ArrayList<TextTaskXml>();

			textlists=getTextXmlLists();
			
			if(textlists!=null&&textlists.size()>0){
				for(TextTaskXml text:textlists){
					//添加滚动高度
					text.rollHeight=rollHeight;
					// This is the same full-height rule as ShineTextFrameLayout.setTextRollHeight:
					// the strip then sits at the top of the screen.
					if(text.rollHeight == HomeActivity.realYSize){
						text.rollHeight = ((int) HomeActivity.realYSize) - text.size;
					}
					// Tasks are handed over as messages, so TaskManager handles them on its
					// handler's thread rather than this one.
					Message add_timertask_msg=homeActivity.taskManager.handler.obtainMessage();
					add_timertask_msg.what = TaskManager.MSG_ADD_TEXT;
					add_timertask_msg.obj=text;
					GLog.info("ADD TEXT");
					add_timertask_msg.sendToTarget();
				}
			}else{
				// With no tasks, the stored text tasks are dropped and HomeActivity is asked to
				// stop the text.
				homeActivity.taskManager.textXmlMaps.clear();
				homeActivity.homeHandler.sendEmptyMessage(HomeActivity.MSG_STOP_TEXT);
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}finally{
			homeActivity.taskManager.semaphore.release();
		}
	}


	/**
	 * Returns 0 when the manager file is missing, has no value or fails to parse; the result is
	 * never more than realYSize.
	 */
	private int getManagerRollHeight() {
		int roll_height=0;
		File managerFile=new File(InfoUtil.localManagerInfoXmlFilePath);
		if(managerFile.exists()){
			TextHeightParser parser=new TextHeightParser();
			try {
				String roll_height_temp=parser.parserLocalFile(managerFile);
				if(roll_height_temp!=null){
					roll_height=Integer.parseInt(roll_height_temp);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			if(roll_height>HomeActivity.realYSize){
				roll_height= ((int) HomeActivity.realYSize);
			}
		}
		GLog.info("roll_height:"+roll_height);
		return roll_height;
	}

}
