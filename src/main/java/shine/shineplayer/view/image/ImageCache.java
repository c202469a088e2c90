/*
 * Decodes image files into bitmaps scaled toward a target size and caches them in two levels
 * shared by the whole app. An LRU cache counted in kilobytes holds strong references. Any entry it
 * drops, by eviction, replacement or removal, moves to a static map of soft references that the
 * garbage collector may clear. decodeFile looks in the LRU first, then in the soft map, and
 * re-reads the file only on a miss or a recycled hit. clearCache and clearImageCacheByPath recycle
 * the bitmaps they release, while an out-of-memory decode only drops references.
 */
package shine.shineplayer.view.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.net.MalformedURLException;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import shine.shineplayer.HomeActivity;
import shine.shineplayer.R;
import shine.shineplayer.log.GLog;

public class ImageCache {
    private LruCache<String, Bitmap> mMemoryCache;
    private static ImageCache cache;
    private Context context;
    /**
     * Maximum heap in kilobytes, with a quarter of it as the LRU budget: a 256 MiB heap gives
     * 262144 KB and a cacheSize of 65536 KB.
     */
    final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
    final int cacheSize = maxMemory / 4;

    /**
     * Holds the bitmaps the LRU has let go, under the same path keys. The garbage collector may
     * clear these soft references under memory pressure, after which get() returns null.
     */
    private static ConcurrentHashMap<String, SoftReference<Bitmap>> currentHashmap =
            new ConcurrentHashMap<>();

    private ImageCache() {
        // 由于设备的可变堆大小不同，Android 为应用程序提供了不同数量的堆内存
        GLog.info("cacheSize:" + cacheSize);
        mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                // Use getByteCount() to measure the size of the bitmap instead of getRowBytes() * getHeight
                // since the later approach may not give you the true memory size of the bitmap if
                // inBitmap was used to reuse the memory of a bitmap that had previously been sampled
                // down. The size is in kilobytes, like cacheSize.
                return value.getByteCount() / 1024;
            }

            @Override
            protected void entryRemoved(boolean evicted, String key, Bitmap oldValue, Bitmap newValue) {
                // Runs for explicit removals and replacements as well as evictions, so the soft
                // map can hold bitmaps that are recycled later.
                if (oldValue != null) {
                    currentHashmap.put(key, new SoftReference<>(oldValue));
                }
            }
        };

    }

    public void setContext(Context context) {
        this.context = context;
    }

    public static ImageCache getInstance() {
        if (cache == null) {
            cache = new ImageCache();
        }
        return cache;
    }

    public void addCacheBitmap(Bitmap bitmap, String key) {
        if (key == null || bitmap == null) {
            return;
        }
        mMemoryCache.put(key, bitmap);

    }

    public Bitmap getCacheBitmap(String key) {
        try {
            // A soft-map hit is not moved back into the LRU here; decodeFile re-adds whatever it
            // returns. A cleared reference gives null, which callers treat as a miss.
            if (mMemoryCache.get(key) == null && currentHashmap.get(key) != null) {
                SoftReference<Bitmap> sr = currentHashmap.get(key);
                return sr.get();
            } else {
                return mMemoryCache.get(key);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return mMemoryCache.get(key);
        }
    }

    public Bitmap decodeFile(String path, final float height, final float width) {
        GLog.info("ThreadId:" + Thread.currentThread().getId());
        GLog.info("beginTime:" + System.currentTimeMillis());
        Bitmap b = getCacheBitmap(path);
        GLog.info("afterTime:" + System.currentTimeMillis());
        GLog.info("b:" + (b == null));
        // The key is the path alone, so a file first decoded for a small region is returned at
        // that size to a later caller that asks for a larger one.
        if (b == null || b.isRecycled()) {
            GLog.info("重载图片:" + path);
            FileInputStream fis = null;
            byte[] temp = new byte[1024];
            int size = 0;
            try {
                fis = new FileInputStream(path);
                BufferedInputStream bis = new BufferedInputStream(fis, 4096);
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                while ((size = bis.read(temp)) != -1) {
                    bos.write(temp, 0, size);
                }

                byte[] data = bos.toByteArray();
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeByteArray(data, 0, data.length, options);
                options.inJustDecodeBounds = false;

                // No subsampling happens when the target equals HomeActivity.realYSize by
                // realXSize; any other target is scaled.
                boolean compressFlag = height == HomeActivity.realYSize && width == HomeActivity.realXSize ? false : true;

                if (compressFlag) {

                    // Float division, then the ceiling: a 4000x3000 image for a 1000x500 region
                    // gives heightRatio ceil(3000/500)=6 and widthRatio ceil(4000/1000)=4.
                    int heightRatio = (int) Math.ceil(options.outHeight
                            / height);
                    int widthRatio = (int) Math.ceil(options.outWidth / width);
                    if (heightRatio > 1 || widthRatio > 1) {
                        // The smaller ratio wins, keeping more detail, so the example gets
                        // inSampleSize 4 and decodes to about 1000x750. If neither ratio exceeds
                        // 1, the default of 1 keeps the full size.
                        if (heightRatio > widthRatio) {
                            options.inSampleSize = widthRatio;
                        } else {
                            options.inSampleSize = heightRatio;
                        }
                    }
                }
                options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                // 设置成这个属性后android系统会管理图片内存，但是过多消耗cpu去做垃圾回收
                options.inPurgeable = true;
                options.inInputShareable = true;
                b = BitmapFactory.decodeByteArray(data, 0, data.length, options);

            } catch (java.io.IOException ioe) {
                ioe.printStackTrace();
            } catch (OutOfMemoryError err) {
                err.printStackTrace();
                // Drops cached references without recycling, since views may still be drawing
                // them; the decode is retried only when something was actually released.
                boolean hadCache = mMemoryCache.size() > 0 || !currentHashmap.isEmpty();
                mMemoryCache.evictAll();
                currentHashmap.clear();
                GLog.info("清楚缓存后重新加载.");
                if (hadCache) {
                    // The nested call starts with both levels just emptied. A second
                    // OutOfMemoryError there normally computes hadCache as false and stops,
                    // leaving b null for the fallback below.
                    b = decodeFile(path, height, width);
                }
            } finally {
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        try {
            // With no Context set, a failed load returns null; with one, the can_not_open resource
            // stands in.
            if (b == null && context != null) {
                if (context.getResources() != null) {
                    b = BitmapFactory.decodeResource(
                            context.getResources(), R.drawable.can_not_open);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Every result, including a soft-map hit or the fallback image, is put back into the LRU
        // under the path. For that path the fallback is returned until it is evicted or cleared.
        // addCacheBitmap ignores a null result.
        addCacheBitmap(b, path);
        return b;
    }

    /**
     * Decodes a file to at most the target size on both sides. Unlike decodeFile it takes the
     * larger ratio, so 4000x3000 for 1000x500 requests inSampleSize 6, about 666x500. An
     * OutOfMemoryError clears the whole cache and returns null.
     */
    private Bitmap decodeFileByPath(String path, int height, int width) {
        ByteArrayOutputStream bos = null;
        byte[] temp = new byte[1024];
        int size = 0;
        Bitmap b = null;
        try {
            FileInputStream fis = new FileInputStream(path);
            BufferedInputStream bis = new BufferedInputStream(fis, 4096);
            bos = new ByteArrayOutputStream();
            while ((size = bis.read(temp)) != -1) {
                bos.write(temp, 0, size);
            }
            bis.close();
            fis.close();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (java.io.IOException ioe) {
            ioe.printStackTrace();
        }
        // bos stays null only when opening the file failed. A read failure after that still
        // decodes the bytes gathered so far.
        if (bos == null) {
            return null;
        }
        byte[] data = bos.toByteArray();
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, options);
        options.inJustDecodeBounds = false;
        int heightRatio = (int) Math.ceil(options.outHeight / (float) height);
        int widthRatio = (int) Math.ceil(options.outWidth / (float) width);
        if (heightRatio > 1 || widthRatio > 1) {
            if (heightRatio > widthRatio) {
                options.inSampleSize = heightRatio;
            } else {
                options.inSampleSize = widthRatio;
            }
        }
        try {
            bos.flush();
            bos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            b = BitmapFactory.decodeByteArray(data, 0, data.length,
                    options);
        } catch (OutOfMemoryError err) {
            clearCache();
        }
        return b;
    }

    private static Bitmap mFreeBitmap;

    public void clearCache() {
        // Evicted first: a recycled bitmap reports size 0, and LruCache throws when the sizes it
        // counted no longer add up. entryRemoved() moves every entry to the soft map, recycled below.
        mMemoryCache.evictAll();
        Set<String> p = mMemoryCache.snapshot().keySet();
        for (String string : p) {
            if ((mFreeBitmap = mMemoryCache.get(string)) != null) {
                try {
                    mFreeBitmap.recycle();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                mFreeBitmap = null;
                System.gc();
            }
        }

        p = currentHashmap.keySet();
        for (String string : p) {
            // A reference the garbage collector already cleared yields null and is skipped. The
            // ConcurrentHashMap key view allows iteration while other threads change the map, and
            // clear() below drops every entry.
            if ((mFreeBitmap = currentHashmap.get(string).get()) != null) {
                try {
                    mFreeBitmap.recycle();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                mFreeBitmap = null;
                System.gc();
            }
        }
        currentHashmap.clear();
    }

    public void clearImageCacheByPath(String key) {
        // remove() triggers entryRemoved, which files this bitmap in the soft map before it is
        // recycled here. Later lookups see it as recycled, so decodeFile reads the file again.
        if ((mFreeBitmap = mMemoryCache.remove(key)) != null) {
            if (!mFreeBitmap.isRecycled()) {
                mFreeBitmap.recycle();
                mFreeBitmap = null;
            }
        }
        System.gc();
    }
}
