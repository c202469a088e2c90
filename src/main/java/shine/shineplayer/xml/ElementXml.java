/*
 * Holds one material element's id, type, source, life, scroll and animation settings, its region
 * and layout parameters, plus flags for looping and needing a life.
 */
package shine.shineplayer.xml;

import android.widget.RelativeLayout;

public class ElementXml {
   /**素材id*/
   public int id;
   /**类型*/
   public int type;
   /**素材*/
   public String src;
   /**存活时间*/
   public int life;
   public RegionXml regionXml;
   /**  是否滚动*/
   public  boolean scroll;
   /**滚动速度 */
   public  int speed;
   /**动画效果*/
   public  String anim;
   
   public String eleTag;
   public int signEleId;
   /**
    * 综合信息 图片路径
    */
   public String imageSrc;

   
   /**用来标记素材是否循环播放**/
   public boolean elementLoopFlag = false;
   
   /**用来判断元素是否需要存活时长的标记**/
   public boolean needElementLifeFlag = true;


  /**
   * Stays null until assigned.
   */
  public RelativeLayout.LayoutParams elementLayoutParams;
   
   @Override
	public String toString() {
		// toString shows only id, type, src and life.
		return "ElementXml [id=" + id + ", type=" + type + ", src=" + src
				+ ", life=" + life + "]";
	}
}
