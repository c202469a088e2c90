/*
 * Plain holder for one band id and timestamp; a list of these is the body of the position upload.
 */
package shine.shineplayer.http.xyr;

public class XyrDataBean {
    public String bandId;
    public String timestamp;
}
