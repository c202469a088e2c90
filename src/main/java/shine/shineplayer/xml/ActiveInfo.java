/*
 * Holds one activity's id, title, image path and icon resource as public fields; iconDrawableRes
 * stays -1 until set.
 */
package shine.shineplayer.xml;

/**
 * 活动的信息
 */
public class ActiveInfo {
	/**
	 * 活动id
	 */
	public int id;
	/**
	 * 活动名称
	 */
	public String title;  
	/**
	 *活动临时图片播放地址
	 */
	public String urlPath;
	/**
	 * 活动图标资源
	 */
	  public int iconDrawableRes = -1;
	@Override
	public String toString() {
		return "ActiveInfo [id=" + id + ", title=" + title + ", urlPath="
				+ urlPath + ", iconDrawableRes=" + iconDrawableRes + "]";
	}
	
	
}
