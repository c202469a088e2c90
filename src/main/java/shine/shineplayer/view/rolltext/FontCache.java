/*
 * Loads a Typeface from a font file path and caches it in a static table keyed by that path; a
 * failed load returns null and caches nothing.
 */
package shine.shineplayer.view.rolltext;

import android.graphics.Typeface;

import java.io.File;
import java.util.Hashtable;

public class FontCache {
	private static Hashtable<String, Typeface> fontCache = new Hashtable<String, Typeface>();

	public static Typeface get(String name) {

		Typeface tf = fontCache.get(name);

		if (tf == null) {
			File file = new File(name);

			try {
				tf = Typeface.createFromFile(file);
			} catch (Exception e) {
				return null;
			}

			fontCache.put(name, tf);
		}

		return tf;

	}
}
