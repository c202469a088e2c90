/*
 * A plain holder for one parsed task's id, download window, type, priority, name, timestamp and
 * schedule; toString shows only id, download window and setDuringFlag.
 */
package shine.shineplayer.ftpdownload;

import shine.shineplayer.xml.JudgeTaskState;

public class FtpTaskEntity {

    public int id;

    public String dl_start;

    public String dl_stop;

    public int tasktype;

    public String dl_priority;

    public String name;

    public String taskTimestamp;

    public JudgeTaskState judgeTaskState;

    public boolean setDuringFlag;

    @Override
    public String toString() {
        return "FtpTaskEntity [id=" + id + ", dl_start=" + dl_start
                + ", dl_stop=" + dl_stop + ", setDuringFlag=" + setDuringFlag
                + "]";
    }
}
