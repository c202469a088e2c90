/*
 * A plain holder for a text update's task type and lastlogin value.
 */
package shine.shineplayer.server;

public class TextUpdateInfo {
	public int type;
	public String lastLogin;
	
	public TextUpdateInfo(){

	}
}
