/*
 * Logo image source and position; the constructor leaves taskId and taskStamp null.
 */
package shine.shineplayer.xml;

public class LogoXml {
	public String logoSrc;
	public int logox;
	public int logoy;
	
	public String taskId;
	public String taskStamp;

	public LogoXml(String logoSrc, int logox, int logoy) {
		super();
		this.logoSrc = logoSrc;
		this.logox = logox;
		this.logoy = logoy;
	}
}
