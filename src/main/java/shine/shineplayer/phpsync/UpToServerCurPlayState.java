/*
 * Builds the text payloads uploaded to the server, each shaped as "code||mac||" followed by an XML
 * document. The codes are 1001 for what is playing now, 1002 for disk usage with the current time,
 * and 1003 for FTP task and file download states. Values are concatenated straight into the
 * markup; only the download URL passes through escapeAttr.
 */
package shine.shineplayer.phpsync;

import java.util.ArrayList;

import shine.shineplayer.ftpdownload.FtpElementXml;
import shine.shineplayer.ftpdownload.FtpTaskXml;
import shine.shineplayer.server.CurrentPlayInfoEntity;
import shine.shineplayer.xml.ElementXml;

/**
 * 播放状态－传到服务器
 */
public class UpToServerCurPlayState {
	/**
	 * 当前播放信息
	 * @param entity
	 */
	public String getCurPlayInfoStr(CurrentPlayInfoEntity entity){
		StringBuffer sf = new StringBuffer();
		// The header is the code, then the MAC, each followed by "||"; the same MAC is repeated
		// inside <mac>.
		sf.append("1001||");
		sf.append(entity.macAddress);
		sf.append("||");
		sf.append("<?xml version='1.0' encoding='UTF-8'?>");
		sf.append("<shine>");
		sf.append("<showResult>");
		sf.append("<currentplay>");
		sf.append("<mac>");
		sf.append(entity.macAddress);
		sf.append("</mac>");
		// In this form error is always 0 and templatename always empty.
		sf.append("<error>");
		sf.append("0");
		sf.append("</error>");
		sf.append("<mission>");
		sf.append(entity.currentPlayTaskName);
		sf.append("</mission>");
		sf.append("<templateid>");
		sf.append(entity.currentPlayTempId);
		sf.append("</templateid>");
		sf.append("<templatename>");
		sf.append("</templatename>");
		sf.append("<elements>");
			// One <elem> per playing element, with position fixed at 0; an empty list gives
			// "<elements></elements>".
			for(ElementXml el : entity.currentPlayElements){
			sf.append("<elem>");
			sf.append("<id>");
			sf.append(el.id);
			sf.append("</id>");
			sf.append("<src>");
			sf.append(el.src);
			sf.append("</src>");
			sf.append("<type>");
			sf.append(el.type);
			sf.append("</type>");
			sf.append("<position>");
			sf.append("0");
			sf.append("</position>");
			sf.append("</elem>");
			}
		
		sf.append("</elements>");
		sf.append("<percent>");
		sf.append(entity.totalDownLoadPercent);
		sf.append("</percent>");
		sf.append("<taskId>");
		sf.append(entity.taskId);
		sf.append("</taskId>");
		sf.append("</currentplay>");
		sf.append("</showResult>");
		sf.append("</shine>");
		return sf.toString();
	}
	
	/**
	 * 当前播放信息
	 * @param macAddr
	 * @param percent
	 */
	public String getCurPlayInfoStr(String macAddr,String percent){
		// Form used when only progress is known: mission, template id and one <elem> are left
		// empty, and unlike the entity form no <taskId> is written.
		StringBuffer sf = new StringBuffer();
		sf.append("1001||");
		sf.append(macAddr);
		sf.append("||");
		sf.append("<?xml version='1.0' encoding='UTF-8'?>");
		sf.append("<shine>");
		sf.append("<showResult>");
		sf.append("<currentplay>");
		sf.append("<mac>");
		sf.append(macAddr);
		sf.append("</mac>");
		sf.append("<error>");
		sf.append("0");
		sf.append("</error>");
		sf.append("<mission>");
		sf.append("");
		sf.append("</mission>");
		sf.append("<templateid>");
		sf.append("");
		sf.append("</templateid>");
		sf.append("<templatename>");
		sf.append("</templatename>");
		sf.append("<elements>");
			sf.append("<elem>");
			sf.append("<id>");
			sf.append("");
			sf.append("</id>");
			sf.append("<src>");
			sf.append("");
			sf.append("</src>");
			sf.append("<type>");
			sf.append("");
			sf.append("</type>");
			sf.append("<position>");
			sf.append("0");
			sf.append("</position>");
			sf.append("</elem>");
		
		sf.append("</elements>");
		sf.append("<percent>");
		sf.append(percent);
		sf.append("</percent>");
		sf.append("</currentplay>");
		sf.append("</showResult>");
		sf.append("</shine>");
		return sf.toString();
	}
	
	/**
	 * 设备状态信息
	 * @param macAddr
	 * @param disklist
	 * @param sysTime
	 */
	public String getDiskInfoStr(String macAddr,ArrayList<DiskInfoEntity> disklist,String sysTime){
		StringBuffer sf = new StringBuffer();
		sf.append("1002||");
		sf.append(macAddr);
		sf.append("||");
		sf.append("<?xml version='1.0' encoding='UTF-8'?>");
		sf.append("<shine>");
		sf.append("<disks>");
		// Each disk becomes a self-closing <disk> with path, TotalSize, UsedSize, Available and
		// UsePrecent as single-quoted attributes; an empty list gives "<disks></disks>".
		for(DiskInfoEntity dn : disklist){
        	sf.append("<disk ");
        	sf.append("path='");sf.append(dn.path);sf.append("'");
        	sf.append(" ");
        	sf.append("TotalSize='");sf.append(dn.TotalSize);sf.append("'");
        	sf.append(" ");
        	sf.append("UsedSize='");sf.append(dn.UsedSize);sf.append("'");
        	sf.append(" ");
        	sf.append("Available='");sf.append(dn.Available);sf.append("'");
        	sf.append(" ");
        	sf.append("UsePrecent='");sf.append(dn.UsePrecent);sf.append("'");
        	sf.append(" ");
        	sf.append("/>"); 
		}
		sf.append("</disks>");
		sf.append("<others>");
		// sysTime is written verbatim as the value attribute, so its format is whatever the caller
		// passed.
		sf.append("<currtime value='");
		sf.append(sysTime);
		sf.append("' />");
		sf.append("</others>");
		sf.append("</shine>");
		return sf.toString();
	}
	
	/**
	 * 下载进度信息
	 * @param macAddr
	 * @param f_tasks
	 * @param f_eles
	 */
	public String getCurFtpDownLoadInfoStr(String macAddr,ArrayList<FtpTaskXml> f_tasks,ArrayList<FtpElementXml> f_eles){
		StringBuffer sf = new StringBuffer();
		sf.append("1003||");
		sf.append(macAddr);
		sf.append("||");
		sf.append("<?xml version='1.0' encoding='UTF-8'?>");
		sf.append("<shine>");
		sf.append("<missions>");
			// One empty-bodied <mission> per task, carrying its id and state.
			for(FtpTaskXml f_t : f_tasks){
				sf.append("<mission id='");
				sf.append(f_t.id);
				sf.append("' state='");
				sf.append(f_t.state);
				sf.append("'");
				sf.append("/>");
			}
		sf.append("</missions>");
		sf.append("<missionElements>");
			for(FtpElementXml f_e : f_eles){
				// mid holds the element id; name is always written empty because the url attribute
				// opens right after it.
				sf.append("<element mid='");
				sf.append(f_e.id);
				sf.append("' name='");
				sf.append("' url='");
				// A null URL is written as the text "null" through escapeAttr.
				sf.append(escapeAttr(f_e.url));
				sf.append("' ");
				sf.append(" state='");
				sf.append(f_e.state);
				sf.append("' ");
				sf.append(" downPrecent='");
				sf.append(f_e.downPrecent);
				sf.append("' ");
				sf.append(" size='");
				sf.append(f_e.size);
				sf.append("' ");
				sf.append(" lastDate='");
				sf.append(f_e.lastDate);
				sf.append("' ");
				sf.append("/>");
			}
		sf.append("</missionElements>");
		sf.append("</shine>");
		return sf.toString();
	}
	
	/**
	 * Replaces & first so the entities added after it are not escaped again; for example
	 * "a?x=1&n='b'" becomes "a?x=1&amp;n=&apos;b&apos;". String.valueOf turns null into "null".
	 */
	private static String escapeAttr(Object o){
		String s = String.valueOf(o);
		return s.replace("&", "&amp;").replace("'", "&apos;").replace("<", "&lt;").replace("\"", "&quot;");
	}
}
