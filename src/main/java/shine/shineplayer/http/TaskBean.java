/*
 * One task record: id, status, content, and md5 strings.
 */
package shine.shineplayer.http;

public class TaskBean {

    public String id;
    public String status;
    public String content;
    public String md5;

}
