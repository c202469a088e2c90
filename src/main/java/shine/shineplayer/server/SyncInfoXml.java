/*
 * Holds the fields parsed from one task or message element of a sync XML, plus constants for the
 * type and download-state codes. toString shows only playId, lastlogin and paramType.
 */
package shine.shineplayer.server;

/**
 * 描述：同步的信息类型
 */

public class SyncInfoXml {
    public static final String PLAYSTATE_finish_download ="1";//已经下载完成
    public static final String PLAYSTATE_stop="0";//未下载
    public static final int TYPE_TASK=0;
    public static final int TYPE_MESSAGE=1;
    public static final int TYPE_VOD=3;

    public  String dlStartDateAndTime; //开始下载时间(MM-dd HH:mm:ss)
    public  String dlStopDateAndTime; //结束下载时间(MM-dd HH:mm:ss)
    public int playId;	//playlistId
    public  String activeFileName;  //一个播放列表下活跃未下完成ID号
    /**
     * UpToShowClientParseHandler sets this to TYPE_TASK or TYPE_MESSAGE.
     */
    public int type;   //type=0 是task  type=1是message
    public  String lastlogin;//："20170717120000"
    public String paramType;
    public String playState;

    @Override
    public String toString() {
        return "SyncInfoXml [playId=" + playId + ", lastlogin=" + lastlogin +
        		paramType +"]";
    }
    
}
