/*
 * Reads a PBOC bank card through the native BasicOper calls, either blocking in ReadPbocInfo or in
 * the background through ReadPbocInfoAsyn and a listener. Each read polls the reader every 100 ms
 * until a card is ready, the timeout passes or isStop is cleared. It then builds a request from a
 * zero-padded amount and the current date and time and passes it to dc_GetArqc. The synchronous
 * path decodes some reply fields and adds a status prefix, while the background path passes the
 * raw reply or a bare status code to onPostExecute, which maps it to a listener code.
 */
package com.alrilor.BusinessLogic;

import android.os.AsyncTask;
import android.os.SystemClock;
import android.util.Log;

import com.alrilor.NDKMethod.BasicOper;
import com.alrilor.driver.utils.HexDump;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class PbocPro {
	
	/**
	 * True while a read may keep polling; a read sets it true when it starts and CancelOperation
	 * sets it false. It is volatile because the background task reads it while another thread
	 * writes it.
	 */
	private volatile boolean isStop;
	/**
	 * Non-null only while a background read is in flight; onPostExecute resets it, so
	 * ReadPbocInfoAsyn starts at most one task at a time.
	 */
	private PbocArqcAsyncTask pbocArqcAsyncTask;
	
	private OnPbocReadInfoListener onPbocReadInfoListener;

	/**
	 * Clears isStop so any polling loop exits on its next check, then reports code 3 at once; the
	 * listener must be set before this is called.
	 */
	public void CancelOperation() {
		isStop = false;
		onPbocReadInfoListener.onPbocReadInfoListener(3, "", "操作取消");
	}

	/**
	 * Reads with a zero amount, which becomes twelve zeros in the request.
	 */
	public String ReadPbocInfo(int type, int timeOut) {
		return ReadPbocInfo(type, 0, timeOut);
	}

	/**
	 * Type 1 waits on dc_card_status and type 2 on dc_card_exist; both then build the same request
	 * and parse the reply the same way, and any other type returns "0004|类型参数错误" without touching
	 * the reader.
	 */
	public String ReadPbocInfo(int type, int amount, int timeOut) {
		String result = "";
		isStop = true;
		switch (type) {
		case 1:
		{
			// The loop only polls while isStop is true; it is set true when the read starts.
			// dc_card_status must return at least four characters.
			long startTime = SystemClock.elapsedRealtime();
			String ret = BasicOper.dc_card_status().substring(0, 4);
			// poll the card until it is ready, the timeout passes or the operation is cancelled
			while(SystemClock.elapsedRealtime()-startTime <= timeOut*1000 &&
					!ret.equals("0000") && isStop)
			{
				SystemClock.sleep(100);
				ret = BasicOper.dc_card_status().substring(0, 4);
			}
			// A cancelled read also ends here because the status never reached "0000", so on this
			// path a cancel is reported as a timeout.
			if (!ret.equals("0000")) {
				return "0002|操作超时";
			}
			// Left-pads the amount with zeros to twelve characters, e.g. 150 becomes
			// "000000000150".
			String strAmt = String.valueOf(amount);
			int j = strAmt.length();
			if (j < 12) {
				for (int i = 0; i < 12 - j; i++) {
					strAmt = "0" + strAmt;
				}
			}
			// The "yyyyMMdd HHmmss" stamp is split on its space into the date in timeString[0] and
			// the time in timeString[1], which go into separate fields of the request.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd HHmmss");
			String[] timeString = sdf.format(new Date()).split(" ");
			String arqcInfo = BasicOper.dc_GetArqc(type, "P012"+strAmt+
					"Q012000000000000R003156S008"+timeString[0]+"T00201U006"
					+timeString[1]
					+ "V0250000000000000000000000000", "");
			
			if (arqcInfo.equals("")) {
				return "0001|读数据错误";
			} else {
				// The reply is pipe-separated; fewer than seven fields counts as a read error,
				// since fields up to index 5 are read below.
				String[] sArr = arqcInfo.split("\\|");
				if (sArr.length < 7) {
					return "0001|读数据错误";
				}
				// Cuts the card number at the first 'F', e.g. "6222001234FFF" becomes
				// "6222001234".
				String sCard = sArr[0].trim();
				if (!sCard.equals("")) {
					int index = sCard.indexOf('F');
					if (index >= 0) {
						sCard = sCard.substring(0,index);
					}
				}
					
				// Field 2 arrives as hex and is decoded as GBK text; if GBK is unavailable the
				// field becomes empty and the read still succeeds.
				String sChandler = sArr[2].trim();
				if (!sChandler.equals("")) {
					byte[] son = HexDump.hexStringToByteArray(sChandler);
					try {
						sChandler = new String(son,"GBK");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
						sChandler = "";
					}
				}
				
				// Field 3 is also hex but is decoded with the platform default charset.
				String sType = sArr[3].trim();
				if (!sType.equals("")) {
					byte[] son = HexDump.hexStringToByteArray(sType);
					sType = new String(son);
				}
				
				// Replaces each 'D' with '=', e.g. "1234D5678" becomes "1234=5678".
				String sCardValidDate = sArr[5].trim();
				if (!sCardValidDate.equals("")) {
					sCardValidDate = sCardValidDate.replace('D', '=');
				}
				
				// Rebuilds the reply with the decoded fields at their original indexes and every
				// other field unchanged; only the last field gets no trailing pipe, so a
				// seven-field reply keeps six separators.
				for (int i = 0; i < sArr.length; i++) {
					if (i==0) {
						result += sCard + "|";
					} else if (i==2) {
						result += sChandler + "|";
					} else if (i==3) {
						result += sType + "|";
					} else if (i==5) {
						result += sCardValidDate + "|";
					} else {
						if (i == sArr.length-1) {
							result += sArr[i];
						} else {
							result += sArr[i] + "|";
						}
					}
				}
			}
			result = "0000|读数据成功|" + result;
		}
			break;
		case 2:
		{
			long startTime = SystemClock.elapsedRealtime();
			String ret = BasicOper.dc_card_exist();
			Log.i("retNct", ret);
			// poll the card until it is present, the timeout passes or the operation is cancelled
			while(SystemClock.elapsedRealtime()-startTime <= timeOut*1000 &&
					!ret.equals("0000|1010") && isStop)
			{
				SystemClock.sleep(100);
				ret = BasicOper.dc_card_exist();
			}
			// Type 2 needs the exact reply "0000|1010", whereas type 1 checks only the first four
			// characters of the status.
			if (!ret.equals("0000|1010")) {
				return "0002|操作超时";
			}
			String strAmt = String.valueOf(amount);
			int j = strAmt.length();
			if (j < 12) {
				for (int i = 0; i < 12 - j; i++) {
					strAmt = "0" + strAmt;
				}
			}
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd HHmmss");
			String[] timeString = sdf.format(new Date()).split(" ");
			String arqcInfo = BasicOper.dc_GetArqc(type, "P012"+strAmt+"Q012000000000000R003156S008"+
					timeString[0]+"T00201U006"
							+timeString[1]
							+ "V0250000000000000000000000000", "");
			
			if (arqcInfo.equals("")) {
				return "0001|读数据错误";
			} else {
				String[] sArr = arqcInfo.split("\\|");
				if (sArr.length < 7) {
					return "0001|读数据错误";
				}
				String sCard = sArr[0].trim();
				if (!sCard.equals("")) {
					int index = sCard.indexOf('F');
					if (index >= 0) {
						sCard = sCard.substring(0,index);
					}
				}
					
				String sChandler = sArr[2].trim();
				if (!sChandler.equals("")) {
					byte[] son = HexDump.hexStringToByteArray(sChandler);
					try {
						sChandler = new String(son,"GBK");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
						sChandler = "";
					}
				}
				
				String sType = sArr[3].trim();
				if (!sType.equals("")) {
					byte[] son = HexDump.hexStringToByteArray(sType);
					sType = new String(son);
				}
				
				String sCardValidDate = sArr[5].trim();
				if (!sCardValidDate.equals("")) {
					sCardValidDate = sCardValidDate.replace('D', '=');
				}
					
				for (int i = 0; i < sArr.length; i++) {
					if (i==0) {
						result += sCard + "|";
					} else if (i==2) {
						result += sChandler + "|";
					} else if (i==3) {
						result += sType + "|";
					} else if (i==5) {
						result += sCardValidDate + "|";
					} else {
						if (i == sArr.length-1) {
							result += sArr[i];
						} else {
							result += sArr[i] + "|";
						}
					}
				}
			}
			result = "0000|读数据成功|" + result;
		}
			break;

		default:
			result = "0004|类型参数错误";
			break;
		}
		
		return result;
	}

	/**
	 * Starts a background read with the amount fixed at 1 and returns at once; a call made while a
	 * task is running is ignored, and the result arrives through the listener.
	 */
	public void ReadPbocInfoAsyn(int type, int timeOut) {
		if(pbocArqcAsyncTask == null)
		{
			pbocArqcAsyncTask = new PbocArqcAsyncTask();
			isStop = true;
			// Task parameters are type, amount and timeout in seconds, read back as params[0],
			// params[1] and params[2].
			pbocArqcAsyncTask.execute(type, 1, timeOut);
		}
	}
	
	public void setOnPbocReadInfoListener(OnPbocReadInfoListener onPbocReadInfoListener)
	{
		this.onPbocReadInfoListener = onPbocReadInfoListener;
	}
	
	/**
	 * Does the polling and the dc_GetArqc call off the calling thread and returns either the raw
	 * reply or a status code: "0001" for an empty reply, "0002" for a timeout, "0003" for a
	 * cancel.
	 */
	private class PbocArqcAsyncTask extends AsyncTask<Integer, Void, String>
	{

		@Override
		protected String doInBackground(Integer... params) {
			switch (params[0]) {
			case 1:
			{
				long startTime = SystemClock.elapsedRealtime();
				String ret = BasicOper.dc_card_status().substring(0, 4);
				while(SystemClock.elapsedRealtime()-startTime <= params[2]*1000 &&
						!ret.equals("0000") && isStop == true)
				{
					SystemClock.sleep(100);
					ret = BasicOper.dc_card_status().substring(0, 4);
				}
				// Checked before the timeout test so that a cancel is reported as "0003" and not
				// "0002".
				if (!isStop) {
					return "0003";
				}
				if (!ret.equals("0000")) {
					return "0002";
				}
				String strAmt = String.valueOf(params[1]);
				int j = strAmt.length();
				if (j < 12) {
					for (int i = 0; i < 12 - j; i++) {
						strAmt = "0" + strAmt;
					}
				}
				SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd HHmmss");
				String[] timeString = sdf.format(new Date()).split(" ");
				// Same request layout as the synchronous read except for the value in the T field.
				String arqcInfo = BasicOper.dc_GetArqc(params[0], 
						"P012"+strAmt+"Q012000000000000R003156S008"+
										timeString[0]+
										"T00296U006"+timeString[1]+"V0250000000000000000000000000", "");
				// A cancel that arrives while dc_GetArqc runs still takes priority over its reply.
				if (!isStop) {
					return "0003";
				}
				if (arqcInfo.equals("")) {
					return "0001";
				} else {
					return arqcInfo;
				}
			}
			case 2:
			{
				long startTime = SystemClock.elapsedRealtime();
				String ret = BasicOper.dc_card_exist();
				Log.i("retNct", ret);
				while(SystemClock.elapsedRealtime()-startTime <= params[2]*1000 &&
						!ret.equals("0000|1010") && isStop == true)
				{
					SystemClock.sleep(100);
					ret = BasicOper.dc_card_exist();
				}
				if (!isStop) {
					return "0003";
				}
				if (!ret.equals("0000|1010")) {
					return "0002";
				}
				String strAmt = String.valueOf(params[1]);
				int j = strAmt.length();
				if (j < 12) {
					for (int i = 0; i < 12 - j; i++) {
						strAmt = "0" + strAmt;
					}
				}
				SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd HHmmss");
				String[] timeString = sdf.format(new Date()).split(" ");
				String arqcInfo = BasicOper.dc_GetArqc(params[0], 
						"P012"+strAmt+"Q012000000000000R003156S008"+
										timeString[0]+
										"T00296U006"+timeString[1]+"V0250000000000000000000000000", "");
				if (!isStop) {
					return "0003";
				}
				if (arqcInfo.equals("")) {
					return "0001";
				} else {
					return arqcInfo;
				}
			}
			default:
				return "";
			}
		}
		
		/**
		 * Runs on the main thread, so the listener is called there; any result other than the
		 * three status codes is passed on as card data with code 0.
		 */
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (result.equals("0001")) {
				onPbocReadInfoListener.onPbocReadInfoListener(1, "", "读数据错误");
			} else if (result.equals("0002")) {
				onPbocReadInfoListener.onPbocReadInfoListener(2, "", "操作超时");
			} else if (result.equals("0003")) {
				onPbocReadInfoListener.onPbocReadInfoListener(3, "", "操作取消");
			} else {
				onPbocReadInfoListener.onPbocReadInfoListener(0, result, "读数据成功");
			}
			// Clearing the field lets the next ReadPbocInfoAsyn call start a new task.
			pbocArqcAsyncTask = null;
		}
	}

}
