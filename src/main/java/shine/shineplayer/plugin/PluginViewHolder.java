/*
 * Plain holder of four text views and one image view, set and read directly by its users.
 */
package shine.shineplayer.plugin;

import android.widget.ImageView;
import android.widget.TextView;

public class PluginViewHolder {
	public TextView tempView;
	public TextView citynameView;
	public TextView descView;
	public TextView showdateView;
	public ImageView picView;
}
