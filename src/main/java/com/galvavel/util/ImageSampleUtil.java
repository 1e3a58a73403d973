package com.galvavel.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;

import com.galvavel.util.log.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

/**
 * Decodes images at a reduced sample size and keeps JPEG thumbnails in a cache folder. A
 * thumbnail is named after its image's absolute path, URL-encoded, so the name leads back to the
 * image.
 */
public class ImageSampleUtil {
	private static final Logger logger = Logger.getLogger(ImageSampleUtil.class);

	private static final int JPEG_QUALITY = 85;

	/** Bounds the sample-size searches, also for nonsensical target sizes. */
	private static final int MAX_SAMPLE = 1 << 12;

	/**
	 * Decodes the file with the smallest power-of-two sample size at which both sides fit maxW x
	 * maxH. Returns null when the file cannot be decoded.
	 */
	public static Bitmap decodeFileWithMaxBound(String path, int maxW, int maxH) {
		BitmapFactory.Options bounds = readBounds(path);
		if (bounds == null) {
			return null;
		}
		int sample = 1;
		while (sample < MAX_SAMPLE
				&& (ceilDiv(bounds.outWidth, sample) > maxW || ceilDiv(bounds.outHeight, sample) > maxH)) {
			sample *= 2;
		}
		return decodeSampled(path, sample);
	}

	/**
	 * Returns the cached thumbnail of image when there is a decodable one, else makes one of exactly
	 * w x h (centre-cropped), saves it in thumbDir and returns it. Null when the image does not
	 * decode.
	 */
	public static Bitmap getImageThumbNail(File image, String thumbDir, int w, int h) {
		File thumb = getThumbFile(thumbDir, image.getAbsolutePath());
		if (thumb.isFile()) {
			Bitmap cached = BitmapFactory.decodeFile(thumb.getAbsolutePath());
			if (cached != null) {
				return cached;
			}
			logger.info("Dropping undecodable thumbnail " + thumb);
			thumb.delete();
		}
		String path = image.getAbsolutePath();
		BitmapFactory.Options bounds = readBounds(path);
		if (bounds == null) {
			return null;
		}
		// The largest power-of-two sample that still covers w x h, so the crop loses no detail.
		int sample = 1;
		while (sample < MAX_SAMPLE && bounds.outWidth / (sample * 2) >= w && bounds.outHeight / (sample * 2) >= h) {
			sample *= 2;
		}
		Bitmap source = decodeSampled(path, sample);
		if (source == null) {
			return null;
		}
		Bitmap thumbnail = ThumbnailUtils.extractThumbnail(source, w, h, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
		if (thumbnail == null) {
			return null;
		}
		saveThumbNail(thumb, thumbnail);
		return thumbnail;
	}

	public static void deleteThumbNail(String thumbDir, String imagePath) {
		if (imagePath == null) {
			return;
		}
		File thumb = getThumbFile(thumbDir, new File(imagePath).getAbsolutePath());
		if (thumb.exists() && !thumb.delete()) {
			logger.error("Cannot delete thumbnail " + thumb);
		}
	}

	/**
	 * Deletes every thumbnail in thumbDir whose image file no longer exists.
	 */
	public static void clearStaleThumbs(String thumbDir) {
		File[] thumbs = new File(thumbDir).listFiles();
		if (thumbs == null) {
			return;
		}
		for (File thumb : thumbs) {
			String imagePath;
			try {
				imagePath = URLDecoder.decode(thumb.getName(), "UTF-8");
			} catch (Exception e) {
				logger.info("Not a thumbnail name: " + thumb.getName());
				continue;
			}
			if (!new File(imagePath).exists()) {
				logger.debug("Deleting stale thumbnail of " + imagePath);
				thumb.delete();
			}
		}
	}

	private static File getThumbFile(String thumbDir, String imageAbsolutePath) {
		try {
			return new File(thumbDir, URLEncoder.encode(imageAbsolutePath, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is always supported
			throw new IllegalStateException(e);
		}
	}

	private static void saveThumbNail(File thumb, Bitmap thumbnail) {
		File dir = thumb.getParentFile();
		if (!dir.isDirectory() && !dir.mkdirs()) {
			logger.error("Cannot create thumbnail dir " + dir);
			return;
		}
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(thumb);
			thumbnail.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out);
		} catch (IOException e) {
			logger.error("Cannot save thumbnail " + thumb, e);
			thumb.delete();
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					logger.error("Cannot close " + thumb, e);
				}
			}
		}
	}

	/**
	 * Reads only the size of the image; null when it is not a decodable image.
	 */
	private static BitmapFactory.Options readBounds(String path) {
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, bounds);
		if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
			logger.error("Cannot decode " + path);
			return null;
		}
		return bounds;
	}

	/**
	 * Decodes at the given sample size, doubling it up to three times when memory runs out.
	 */
	private static Bitmap decodeSampled(String path, int sample) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		for (opts.inSampleSize = sample; opts.inSampleSize <= sample * 8; opts.inSampleSize *= 2) {
			try {
				Bitmap bitmap = BitmapFactory.decodeFile(path, opts);
				if (bitmap == null) {
					logger.error("Cannot decode " + path);
				}
				return bitmap;
			} catch (OutOfMemoryError e) {
				logger.info("Out of memory decoding " + path + " at sample " + opts.inSampleSize);
			}
		}
		return null;
	}

	private static int ceilDiv(int value, int divisor) {
		return (value + divisor - 1) / divisor;
	}
}
