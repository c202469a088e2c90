package shine.shineplayer.ftpdownload;

/**
 * 功能：下载播放列表实体类
 **/

public class FtpTaskXml {

    /**
     * 播放列表name
     */
    public String id;

    /**
     * 播放列表状态
     */
    public String state;
}
