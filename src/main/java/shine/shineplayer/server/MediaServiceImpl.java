/*
 * Turns playback, text, FTP-progress and exit requests into HomeActivity message codes posted to
 * one Handler, so the work runs on that handler's thread. Arguments travel in msg.obj.
 */
package shine.shineplayer.server;

import android.os.Handler;
import android.os.Message;

import shine.shineplayer.HomeActivity;
import shine.shineplayer.ftp.FtpBean;

public class MediaServiceImpl {
	private Handler handler;

	public MediaServiceImpl(Handler handler) {
		this.handler = handler;
	}
	
	/**
	 * replayMedia and playMedia post the same MSG_START_PLAY code.
	 */
	public void replayMedia() {
		handler.sendEmptyMessage(HomeActivity.MSG_START_PLAY);
	}

	public void upToServerCurPlayInfo(String info) {

		Message msg = handler.obtainMessage();
		msg.what = HomeActivity.MSG_SEND_TOSERVER;
		msg.obj = info;
		msg.sendToTarget();
	}

	public void playMedia() {

		handler.sendEmptyMessage(HomeActivity.MSG_START_PLAY);
	}

	public void playMediaText() {
		handler.sendEmptyMessage(HomeActivity.MSG_PRASE_TEXT);
	}

	public void setMediaTextHeight(int height) {

		Message msg = handler.obtainMessage();
		msg.what = HomeActivity.MSG_TEXT_HEIGHT;
		// height is boxed to an Integer in obj.
		msg.obj = height;
		msg.sendToTarget();
	}

	public void completeFtpDisPlay() {
		handler.sendEmptyMessage(HomeActivity.MSG_COMPLETE_DISPLAY_FTP_DOWN);
	}
	
	public void stopFtpDisPlay() {
		handler.sendEmptyMessage(HomeActivity.MSG_REMOVE_DISPLAY_FTP_DOWN);
	}
	
	
	/**
	 * Holds the last percent string sent, so repeated progress reports can be dropped.
	 */
	private String nowName = "";
	public void updateFtpDisPlayPersent(int totalCount, int curCount,
			String persent, int flag, String name) {
		FtpBean ftpBean=new FtpBean();
		ftpBean.totalCount=totalCount;
		ftpBean.curCount=curCount;
		if (persent != null)
			ftpBean.persent=persent;
		ftpBean.flag=flag;
		if(name!=null)
		    ftpBean.name=name;
		// Only a changed percent posts a message. For example, two calls that both report "45%"
		// send one message, even if their counts, flag or name differ.
		if(!String.valueOf(ftpBean.persent).equals(nowName)){
			nowName=String.valueOf(ftpBean.persent);
			Message msg = handler.obtainMessage();
			msg.what=HomeActivity.MSG_CHANAGE_DISPLAY_FTP_DOWN_PERSENT;
			msg.obj=ftpBean;
			msg.sendToTarget();
		}
	}

	public void init() {
		
	}

	public void exitMediaApp() {
		handler.sendEmptyMessage(HomeActivity.MSG_EXIT);
	}

	public void stopMediaText(String info){
		Message msg = handler.obtainMessage();
		msg.what=HomeActivity.MSG_STOP_TEXT;
		msg.obj=info;
		msg.sendToTarget();
	}
	
	
}
