/*
 * Writes a downscaled copy of an image file as PNG. A bounds-only decode reads the source size, a
 * sample factor is derived from the requested height and width, and the subsampled bitmap is
 * compressed to the output path. If decoding fails, nothing is written.
 */
package shine.shineplayer.view.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageCompress {
	private int calculateInSampleSize(BitmapFactory.Options options,
			int reqWidth, int reqHeight) {
		// 源图片的高度和宽度
		int height = options.outHeight;
		int width = options.outWidth;
		int inSampleSize = 1;
		// Rounded ratios, with the smaller one chosen: 4000x3000 for reqWidth 1000 and reqHeight
		// 500 gives widthRatio 4 and heightRatio 6, so inSampleSize is 4. An image within both
		// bounds keeps 1.
		if (height > reqHeight || width > reqWidth) {
			// 计算出实际宽高和目标宽高的比率
			int heightRatio = Math.round((float) height / (float) reqHeight);
			int widthRatio = Math.round((float) width / (float) reqWidth);
			// 选择宽和高中最小的比率作为inSampleSize的值，这样可以保证最终图片的宽和高
			// 一定都会大于等于目标的宽和高。
			inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
		}
		return inSampleSize;
	}

	private Bitmap getSmallBitmap(String filePath, int reqHeight, int reqWidth) {
		// 第一次解析将inJustDecodeBounds设置为true，来获取图片大小
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(filePath, options);
		// 调用上面定义的方法计算inSampleSize值
		options.inSampleSize = calculateInSampleSize(options, reqWidth,
				reqHeight);
		// 使用获取到的inSampleSize值再次解析图片
		options.inJustDecodeBounds = false;
		Bitmap bitmap = BitmapFactory.decodeFile(filePath, options);

		return bitmap;
	}

	// 压缩图片方法
	public void bitmapToString(String filePath, String outPath, int height,
			int width) {

		try {
			Bitmap bm = getSmallBitmap(filePath, height, width);
			if (bm == null) {
				return;
			}
			FileOutputStream fos = new FileOutputStream(outPath);
			try {
				// PNG is lossless, so the encoder ignores the quality value 60.
				bm.compress(Bitmap.CompressFormat.PNG, 60, fos);
			} finally {
				fos.close();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
        }
	}
}
