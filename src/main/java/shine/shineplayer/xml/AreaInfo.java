/*
 * Describes one display area by its top-left position, size, image source, image id and view id,
 * all set by the constructor.
 */
package shine.shineplayer.xml;

/**
	 * 每一个数据都是显示区域的位置、大小与要显示的图片
	 * 
	 */
	public class AreaInfo{
		/**
		 * 显示区域的顶点纵坐标
		 */
		public int top;
		/**
		 * 显示区域的顶点横坐标
		 */
		public int left;
		/**
		 * 显示区域的宽度
		 */
		public int width;
		/**
		 * 显示区域的高度
		 */
		public int height;
		/**
		 * 显示区域对应的图片资源
		 */
		public String src;
		/**
		 * 用于图片识别该项的 id
		 */
		public int loadId;
		
		/**
		 * 显示区域对应的视图组件id号
		 */
		public int groupViewId;

		public AreaInfo(int top, int left, int width, int height, String src,
				int loadid, int groupViewId) {
			this.top = top;
			this.left = left;
			this.width = width;
			this.height = height;
			this.src = src;
			this.loadId = loadid;
			this.groupViewId = groupViewId;
		}

		@Override
		public String toString() {
			// toString leaves out loadId and groupViewId, so areas that differ only there print
			// the same.
			return "AreaInfo [top=" + top + ", left=" + left + ", width="
					+ width + ", height=" + height + ", src=" + src + "]";
		}
	}
