/*
 * Reads an image file fully into memory and decodes it for use as a background, keeping results in
 * one shared LRU cache keyed by file path. The flag chooses between a small, subsampled RGB_565
 * decode and a full ARGB_8888 one. setContext must run before decodeFile, because a failed read or
 * decode falls back to the can_not_open resource, which is loaded through that Context.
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

import shine.shineplayer.R;

/**
 * 背景图片缓存
 */
public class BitmapBgCache {
    private Context context;
    private LruCache<String, Bitmap> cache;
    public static BitmapBgCache bitmapBgCache;

    public static BitmapBgCache getInstance() {
        if (bitmapBgCache == null) {
            bitmapBgCache = new BitmapBgCache();
        }
        return bitmapBgCache;
    }

    public BitmapBgCache() {
        // Cache budget in bytes, the same unit sizeOf returns: an eighth of the maximum heap, so a
        // 256 MiB heap gives 33554432 bytes (32 MiB).
        final int maxMemory = (int) Runtime.getRuntime().maxMemory() / 8;
        cache = new LruCache<String, Bitmap>(maxMemory) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                return value.getRowBytes() * value.getHeight();
            }
        };
    }

    public void setContext(Context context) {
        this.context = context;
    }

    private void addCacheBitmap(Bitmap img, String key) {
        cache.put(key, img);
    }

    public Bitmap decodeFile(String path, boolean cacheFlag) {
        // The key is only the path, not cacheFlag, so whichever flag first decoded a file decides
        // the bitmap that later calls get until it is evicted.
        Bitmap img = cache.get(path);
        if (img != null) {
            return cache.get(path);
        }
        byte[] temp = new byte[1024];
        int size = 0;
        Bitmap ret = null;

        try (FileInputStream fis = new FileInputStream(path);
             BufferedInputStream bis = new BufferedInputStream(fis, 4096)) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            while ((size = bis.read(temp)) != -1) {
                bos.write(temp, 0, size);
            }
            bos.close();
            bis.close();
            byte[] data = bos.toByteArray();

            // 为了压缩图片，此时设置只出来选项，不申请图片内存空间
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(data, 0, data.length, options);
            options.inJustDecodeBounds = false;
            if (cacheFlag) {
                // 设置图片压缩比例
                options.inSampleSize = 10;
                // Requests a subsample factor of 10 per side and 2 bytes per pixel, against 4
                // bytes for the full decode below.
                options.inPreferredConfig = Bitmap.Config.RGB_565;
            } else {
                options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            }
            options.inPurgeable = true;
            options.inInputShareable = true;
            // 设置成这个属性后android系统会管理图片内存，但是过多消耗cpu去做垃圾回收

            // 申请图片内存空间并将图片载入到内存中
            ret = BitmapFactory.decodeByteArray(data, 0, data.length, options);


        } catch (IOException ioe) {
            ioe.printStackTrace();
        } catch (OutOfMemoryError err) {
            err.printStackTrace();
            // An IOException or an OutOfMemoryError leaves ret null, so the fallback resource
            // below is returned instead.
            ret = null;
        }
        if (ret == null) {
            ret = BitmapFactory.decodeResource(
                    context.getResources(), R.drawable.can_not_open);
        } else {
            // Only a decoded file is cached under its path, so a later call reads the file again.
            addCacheBitmap(ret, path);
        }
        return ret;
    }

    public void clear() {
          // Drops all entries without recycling them, so views still showing a returned bitmap
          // keep working.
          cache.evictAll();
    }

}
