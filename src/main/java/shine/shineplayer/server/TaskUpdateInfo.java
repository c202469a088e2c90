package shine.shineplayer.server;

/**
 * 描述：更新任务的信息类
 */

public class TaskUpdateInfo {
    public int type;//statsu=1 刚开始下载， status=2 下载更新的xml文件。
    public  String lastLogin;
}
