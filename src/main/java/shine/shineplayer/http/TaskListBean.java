/*
 * A list of TaskBean records with an integer type.
 */
package shine.shineplayer.http;

import java.util.ArrayList;

public class TaskListBean {

    public ArrayList<TaskBean> list;
    public int type;
}
