/*
 * Loads, shrinks and JPEG-encodes bitmaps. compressImageToKB decodes the size-limited JPEG back
 * into a bitmap and keeps its bytes in the compressed map. saveJPGE_After can then write those
 * exact bytes instead of re-encoding the bitmap at quality 100, which would exceed the limit
 * again.
 */
package com.evrivex.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * 图片：读文件、按最大宽高缩放、压缩到指定 KB、存 JPEG、转 base64。
 */
public class ImageUtils
{
	/** compressImageToKB 返回的图与它的 JPEG 数据：saveJPGE_After 原样写出这些数据，大小不变。 */
	private static final Map<Bitmap, byte[]> compressed = Collections.synchronizedMap(new WeakHashMap<Bitmap, byte[]>());

	public static Bitmap readFromFile(String path)
	{
		return path == null ? null : BitmapFactory.decodeFile(path);
	}

	/** 等比缩小到 maxWidth x maxHeight 以内；本来就小时原样返回。 */
	public static Bitmap zoomBitmap_maxWH(Bitmap bitmap, int maxWidth, int maxHeight)
	{
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		// Example: fitting 4000x3000 into 1000x1000 gives min(0.25, 0.333) = 0.25, so 1000x750. An
		// 800x600 image gets a scale above 1 and is returned as the same object.
		float scale = Math.min((float) maxWidth / w, (float) maxHeight / h);
		if (scale >= 1) return bitmap;
		// Math.max keeps each side at least 1 pixel for very thin images.
		return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(w * scale)), Math.max(1, Math.round(h * scale)), true);
	}

	/** 降低 JPEG 质量，直到不超过 maxSizeKB（质量最低 10）。 */
	public static Bitmap compressImageToKB(Bitmap bitmap, int maxSizeKB)
	{
		byte[] data = compress(bitmap, maxSizeKB);
		Bitmap result = BitmapFactory.decodeByteArray(data, 0, data.length);
		// The key is held weakly, so the entry disappears once the caller no longer holds the
		// bitmap.
		compressed.put(result, data);
		return result;
	}

	static byte[] compress(Bitmap bitmap, int maxSizeKB)
	{
		int quality = 100;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
		// Steps the quality through 100, 90 and so on down to 10, and stops at 10 even if the data
		// is still too large. A limit of 100 KB means 102400 bytes.
		while (out.size() > maxSizeKB * 1024 && quality > 10) {
			quality -= 10;
			out.reset();
			bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
		}
		return out.toByteArray();
	}

	public static boolean saveJPGE_After(Bitmap bitmap, String path)
	{
		File file = new File(path);
		if (file.getParentFile() != null) file.getParentFile().mkdirs();
		try {
			byte[] data = compressed.get(bitmap);
			FileOutputStream out = new FileOutputStream(file);
			try {
				if (data == null) return bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
				out.write(data);
				return true;
			} finally {
				out.close();
			}
		} catch (Exception e) {
			Log2.e(Log2.tag, "saveJPGE_After " + path + ": " + e);
			return false;
		}
	}

	/** 整个文件的 base64；文件不存在时返回 null。 */
	public static String readBase64FromFile(String path)
	{
		byte[] data = FileUtilities.readBytes(path);
		return data == null ? null : Base64.encodeToString(data, Base64.NO_WRAP);
	}

	/** 缩略图（最大宽高、最大 KB）的 JPEG base64；读不到图片时返回 null。 */
	public static String readThumbnailBase64FromFile(String path, int maxWidth, int maxHeight, int maxSizeKB)
	{
		Bitmap bitmap = readFromFile(path);
		if (bitmap == null) return null;
		// Encodes straight to bytes, so the thumbnail is not decoded again and is not added to the
		// map.
		return Base64.encodeToString(compress(zoomBitmap_maxWH(bitmap, maxWidth, maxHeight), maxSizeKB), Base64.NO_WRAP);
	}
}
