/*
 * Parses one voice-request XML string into a VoiceInfo and queues it on the TtsPlayer singleton. A
 * Chinese request is queued once. A Tibetan request is queued twice: first as a Chinese copy, then
 * as itself with the warning sound turned off.
 */
package shine.shineplayer.view.tts;

import android.content.Context;

import com.alibaba.fastjson.JSON;

import java.io.StringReader;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class TtsThread {

	public String xmlStr;
	public VoiceInfo vInfo;
	private static TtsThread ttsThread;
	public void StartTtsThread(String xmlStr,Context context){
		this.xmlStr=xmlStr;
		VoiceInfo vInfo =  getDownLoadSrc(xmlStr);
		if(vInfo.type.equals("0")){//中文
			TtsPlayer.getInstance(context).ttsPlay(vInfo);
		}else if(vInfo.type.equals("1")){//藏文
			// The JSON round-trip makes an independent copy, so setting type on it leaves vInfo
			// untouched; the copy keeps the original warning-sound setting.
			VoiceInfo geInfo = JSON.parseObject(JSON.toJSONString(vInfo),VoiceInfo.class);
			geInfo.type="0";//创文请读的声音
			TtsPlayer.getInstance(context).ttsPlay(geInfo);
			vInfo.warnSound="off";
		    TtsPlayer.getInstance(context).ttsPlay(vInfo);

		}

	}
	public static TtsThread getInstance(){
		if(ttsThread==null){
		   ttsThread=new TtsThread();
		}
	    return ttsThread;	
	}

	/**
	 * On any failure, whether parser setup, parsing, or a document without a Voice element, the
	 * default VoiceInfo is returned: Chinese type and null text.
	 */
	private VoiceInfo getDownLoadSrc(String localUrl){
		VoiceInfo info = new VoiceInfo();
		SAXParserFactory spf = SAXParserFactory.newInstance();
		try {
			// the voice XML needs no DOCTYPE, so external entities are refused where supported
			spf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		} catch (Exception e) {
			e.printStackTrace();
		}

		XMLReader xr = null;
		VoiceParseHandler handler=new VoiceParseHandler();
		try {
			xr = spf.newSAXParser().getXMLReader();
			xr.setContentHandler(handler);
		} catch (Exception e) {
			e.printStackTrace();
		}
		StringReader read = null;
		try {
			 read= new StringReader(localUrl);
			xr.parse(new InputSource(read));
			info=handler.getVoiceInfo();
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			try {
				read.close();
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
		this.vInfo=info;
		return info;
	}


}
