/*
 * SAX handler that builds a VoiceInfo from a Voice element's attributes and its text. Each Voice
 * element starts a fresh VoiceInfo, so when there are several only the last survives. getVoiceInfo
 * then wraps the text in a marker pair chosen by digitMode.
 */
package shine.shineplayer.view.tts;

import android.util.Log;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.ext.DefaultHandler2;

public class VoiceParseHandler extends DefaultHandler2 {

	private int currentstate=0;
	private VoiceInfo vInfo;

	public VoiceParseHandler() {
		super();
	}
	/**
	 * Mutates text on each call, so call it once per parse; it throws if no Voice element was
	 * seen.
	 */
	public VoiceInfo getVoiceInfo(){
		if(vInfo.digitMode==2){
			vInfo.text="[n1]"+vInfo.text+"[n1]";
		}else{
			vInfo.text="[n2]"+vInfo.text+"[n2]";
		}
		return vInfo;
	}
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		super.startElement(uri, localName, qName, attributes);

		if(localName.equals("Voice")){
			currentstate=1;
			vInfo=new VoiceInfo();
			String numStr = attributes.getValue("Num");
			String speedStr = attributes.getValue("Speed");
			String digitModeStr = attributes.getValue("digitMode");
			String nameStr = attributes.getValue("name");
			String pitchStr=attributes.getValue("pitch");
			// Attribute names are read exactly as written, including vulume.
			String volumeStr=attributes.getValue("vulume");
			attributes.getValue("type");
			String soundStr = attributes.getValue("warnSound");
			vInfo.count=Tools.GetIntAttr(numStr);;
			vInfo.speed = Tools.GetSpeed(speedStr);;
			vInfo.digitMode = Tools.GetIntAttr(digitModeStr);
			if(volumeStr!=null&&!volumeStr.equals("")){
				vInfo.volume=volumeStr;
			}
			if(pitchStr!=null&&!pitchStr.equals("")){
				vInfo.pitch = pitchStr;
			}
			if(nameStr!=null&&!nameStr.equals("")){
				// Any other non-empty name selects Chinese and becomes the only voice; an absent
				// name keeps the defaults.
				if ("zangwen".equals(nameStr)){
					vInfo.type=VoiceInfo.TYPE_Tibetan;
				}else{
					vInfo.type=VoiceInfo.TYPE_Chinese;
					vInfo.nameList = new ArrayList<String>();
					vInfo.nameList.add(nameStr);
				}
			}
			if(soundStr!=null&&!"".equals(soundStr)){
				vInfo.warnSound=soundStr;
			}
		}




	}
	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		super.characters(ch, start, length);
		// Only the first character chunk after a Voice start tag is kept, because the state resets
		// here; SAX may deliver longer text in several chunks.
		if(currentstate==1){
			String text = new String(ch, start, length);
			vInfo.text=text;
			Log.i("info", text);
			currentstate=0;
		}


	}



}
