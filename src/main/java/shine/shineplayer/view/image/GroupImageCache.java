/*
 * A lazily created singleton that forwards area images to the shared ImageCache, using each area's
 * src path as the key and its height and width as the target size. Its clearing methods either
 * clear ImageCache as a whole or only log, so no per-view state is kept here.
 */
package shine.shineplayer.view.image;

import android.content.Context;
import android.graphics.Bitmap;

import shine.shineplayer.log.GLog;
import shine.shineplayer.xml.AreaInfo;

public class GroupImageCache {
    private Context context;
    private static GroupImageCache cache;
    private int times = 0;
    private static Bitmap mFreeBitmap;

    private GroupImageCache() {
    }

    public static GroupImageCache getInstance() {
        if (cache == null) {
            cache = new GroupImageCache();
        }
        return cache;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    private void addCacheBitmap(AreaInfo areaInfo, int index, Bitmap img) {
        ImageCache.getInstance().addCacheBitmap(img, areaInfo.src);
    }

    public Bitmap decodeFile(AreaInfo areaInfo) {
        // Results are shared with every other ImageCache caller using the same src path.
        return ImageCache.getInstance().decodeFile(areaInfo.src, areaInfo.height, areaInfo.width);

    }

    private void cleanCache() {
        ImageCache.getInstance().clearCache();
        GLog.info("Not need GroupImageCache clearCache.");
    }

    public void clearCacheByViewId(int viewId) {
        GLog.info("Not need clear GroupImageCache by View.");
    }

    private void clearSoftRef(int viewId, AreaInfo area) {
    }


}
