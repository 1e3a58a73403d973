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

	/**
	 * Decodes the file with the smallest power-of-two sample size at which both sides fit maxW x
	 * maxH, as the decoder rounds each sampled side up. Returns null when the file cannot be decoded.
	 */
	public static Bitmap decodeFileWithMaxBound(String path, int maxW, int maxH) {
		BitmapFactory.Options bounds = readBounds(path);
		if (bounds == null) {
			return null;
		}
		int sample = 1;
		while ((bounds.outWidth + sample - 1) / sample > maxW || (bounds.outHeight + sample - 1) / sample > maxH) {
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
		}
		String path = image.getAbsolutePath();
		BitmapFactory.Options bounds = readBounds(path);
		if (bounds == null) {
			return null;
		}
		// The largest power-of-two sample that still covers w x h, so the crop loses no detail.
		int sample = 1;
		while (bounds.outWidth / (sample * 2) >= w && bounds.outHeight / (sample * 2) >= h) {
			sample *= 2;
		}
		Bitmap source = decodeSampled(path, sample);
		if (source == null) {
			return null;
		}
		Bitmap thumbnail = ThumbnailUtils.extractThumbnail(source, w, h, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
		saveThumbNail(thumb, thumbnail);
		return thumbnail;
	}

	public static void deleteThumbNail(String thumbDir, String imagePath) {
		getThumbFile(thumbDir, new File(imagePath).getAbsolutePath()).delete();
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
		thumb.getParentFile().mkdirs();
		try {
			FileOutputStream out = new FileOutputStream(thumb);
			try {
				thumbnail.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out);
			} finally {
				out.close();
			}
		} catch (IOException e) {
			logger.error("Cannot save thumbnail " + thumb, e);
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

	private static Bitmap decodeSampled(String path, int sample) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inSampleSize = sample;
		return BitmapFactory.decodeFile(path, opts);
	}
}
