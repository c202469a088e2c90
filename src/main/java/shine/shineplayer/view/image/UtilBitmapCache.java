/*
 * Keeps decoded bitmaps in one process-wide instance, keyed by the name they were loaded with and
 * held through soft references so the garbage collector can reclaim them under memory pressure.
 * decodeAssetsFile and decodeFile both check the map first and decode only when the entry is
 * absent or already cleared. clearAllCache(true) recycles every bitmap still reachable and then
 * empties the map. setContext must be called before an asset decode misses the cache.
 */
package shine.shineplayer.view.image;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import shine.shineplayer.InfoUtil;
import shine.shineplayer.log.GLog;

public class UtilBitmapCache {
	private static UtilBitmapCache cache;
	private Context context;

	public static UtilBitmapCache getInstance() {
		if (null == cache) {
			cache = new UtilBitmapCache();
		}
		return cache;
	}

	private UtilBitmapCache() {
	}

	public void setContext(Context ctx) {
		context = ctx;
	}

	private Hashtable<String, SoftReference<Bitmap>> hashRefs = new Hashtable<String, SoftReference<Bitmap>>();

	private void addCacheBitmap(Bitmap bm, String fileName) {
		// A null bitmap from a failed decode is stored too; its reference reads as null, so the
		// next request decodes again.
		SoftReference<Bitmap> softBitmap = new SoftReference<Bitmap>(bm);
		this.hashRefs.put(fileName, softBitmap);
	}

	public Bitmap decodeAssetsFile(String fileName) {
		GLog.info("ThreadId:"+Thread.currentThread().getId());
		Bitmap bitmap = null;
		if (hashRefs.containsKey(fileName)) {
			SoftReference<Bitmap> softBitmap = this.hashRefs.get(fileName);
			bitmap = softBitmap.get();
		}
		if (bitmap == null) {
			AssetManager asset = context.getResources().getAssets();
			InputStream is = null;
			try {
				is = asset.open(InfoUtil.imageDir + fileName);
				bitmap = BitmapFactory.decodeStream(is);
				addCacheBitmap(bitmap, fileName);
			} catch (Exception ee) {
				// Any failure, including a missing asset, falls back to weather_def.png, and that
				// fallback is cached under the requested name, so later calls for that name get it
				// without retrying.
				try {
					is = asset.open(InfoUtil.imageDir + "weather_def.png");
					bitmap = BitmapFactory.decodeStream(is);
					addCacheBitmap(bitmap, fileName);
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			} finally {
				try {
					is.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return bitmap;
	}

	public Bitmap decodeFile(String fileName) {
		GLog.info("ThreadId:"+Thread.currentThread().getId());
		Bitmap bitmap = null;
		if (hashRefs.containsKey(fileName)) {
			SoftReference<Bitmap> softBitmap = this.hashRefs.get(fileName);
			bitmap = softBitmap.get();
		}
		if (bitmap == null) {
			// The file is read fully into memory through a 1 KB buffer before decoding; a read
			// error returns null and caches nothing.
			byte[] result = new byte[1024];
			FileInputStream fis = null;
			BufferedInputStream bis = null;
			ByteArrayOutputStream baos = null;
			try {
				fis = new FileInputStream(fileName);
				bis = new BufferedInputStream(fis, 1024 * 4);
				baos = new ByteArrayOutputStream();
				int resultInt;
				while ((resultInt = bis.read(result)) != -1) {
					baos.write(result, 0, resultInt);
				}
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			} finally {
				try {
					bis.close();
					bis = null;
				} catch (Exception e) {
					e.printStackTrace();
				}
				try {
					fis.close();
					fis = null;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			byte[] temp = baos.toByteArray();
			// decodeByteArray returns null for data it cannot decode; that null is cached as a
			// cleared entry, so the file is read again next time.
			bitmap = BitmapFactory.decodeByteArray(temp, 0, temp.length);
			try {
				baos.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			addCacheBitmap(bitmap, fileName);
			return bitmap;
		}
		return bitmap;
	}
	
	private static Bitmap mFreeBitmap;

	private void cleanCache() {
		Iterator<Map.Entry<String, SoftReference<Bitmap>>> iterator = hashRefs.entrySet().iterator();
		while(iterator.hasNext()){
			Map.Entry<String, SoftReference<Bitmap>> entry = iterator.next();
		    SoftReference<Bitmap> ref = entry.getValue();
		    // mFreeBitmap is a static scratch field reused for each entry; bitmaps already
		    // collected or recycled are skipped.
		    if (null != ref && null != (mFreeBitmap = ref.get())) {
		    	if(!mFreeBitmap.isRecycled())
		    	{
		    		GLog.info("Bitmap recycle");
		    		mFreeBitmap.recycle();
		    		mFreeBitmap = null;
		    	}
			}
		    // The collection request is made once per entry rather than once per sweep.
		    System.gc();
		}
	}

	/**
	 * With false nothing happens; with true, recycling runs before the map is cleared, so the
	 * sweep still reaches every entry.
	 */
	public void clearAllCache(boolean bool) {
		if (bool) {
			cleanCache();
			hashRefs.clear();
			System.runFinalization();
		}
	}
}
