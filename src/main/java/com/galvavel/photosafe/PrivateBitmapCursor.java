/*
 * Steps through the private image files one at a time and decodes the current one into a bitmap of
 * bounded size. A PrivateFileAdapter supplies the ordered file list. setPosition decodes the file
 * at a position and keeps the last bitmap alive as prevBitmap, recycling the one before it.
 * reloadContent rescans the directories after a change such as deleteCurrent. Callers must call
 * onDestroy to recycle both bitmaps. Each image has a metadata file at its path plus "_met".
 */
package com.galvavel.photosafe;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.galvavel.util.FlipperUtil;
import com.galvavel.util.ImageSampleUtil;
import com.galvavel.util.SuffixAvoidNameFilter;
import com.galvavel.util.log.Logger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OptionalDataException;
import java.io.StreamCorruptedException;

public class PrivateBitmapCursor implements FlipperUtil.BitmapCursor
{

	private static final Logger logger = Logger
			.getLogger(PrivateBitmapCursor.class);

	private PrivateFileAdapter adapter;

	private Bitmap bitmap;

	private int position;

	/**
	 * Keeps the bitmap shown before the current one alive for one more step, so at most two
	 * bitmaps are held.
	 */
	private Bitmap prevBitmap;

	private Context context;

	public PrivateBitmapCursor(Context ctx, int newPosition)
	{
		this.context = ctx;
		// The filter is given the same "_met" suffix that the metadata files carry.
		this.adapter = new PrivateFileAdapter(new SuffixAvoidNameFilter(
				"_met"), PhotoSafeConstants
				.getSelfDirs(ctx));
		setPosition(newPosition);
	}

	private void setPosition(int newPosition)
	{
		this.position = newPosition;
		File newFile = adapter.getFileAtPosition(position);
		String imagePath = newFile.getAbsolutePath();
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inSampleSize = 1;
		opts.inDither = false;
		opts.inPreferredConfig = Bitmap.Config.RGB_565;
		// The old current bitmap becomes prevBitmap, and any earlier prevBitmap is recycled first.
		if (bitmap != null)
		{
			if (prevBitmap != null)
			{
				prevBitmap.recycle();

				System.gc();
			}

			prevBitmap = bitmap;
			bitmap = null;
		}
		opts.inSampleSize = 1;
		// downsample until the decoded bitmap fits the maximum size
		for (;opts.inSampleSize < 100;)
		{
			try
			{
				bitmap = BitmapFactory.decodeFile(imagePath, opts);
				// A file that cannot be decoded ends the search with bitmap left null.
				if (bitmap == null) break;
				// Each pass decodes with a larger sample size until both sides are at most 3379
				// pixels. For example, a 5000x4000 image is too big at size 1, so it is recycled;
				// at size 2 it decodes to 2500x2000 and is kept.
				if (bitmap.getWidth() <= 3379 && bitmap.getHeight() <= 3379)
				{
					break;
				}
				bitmap.recycle();
			}
			catch (OutOfMemoryError ex)
			{
				// Running out of memory is logged, and the loop retries with the next, smaller
				// sample.
				logger.error("Out of memory", ex);
			}
			opts.inSampleSize++;
		}

	}

	public Bitmap getBitmap()
	{
		return bitmap;
	}

	public boolean hasNext()
	{
		int count = adapter.getCount();
		// With 3 files, positions 0 and 1 have a next one and position 2 does not.
		return position < count - 1;
	}

	public void scrollNext()
	{
		if (hasNext()) setPosition(position + 1);
	}

	public boolean hasPrevious()
	{
		return position > 0;
	}

	public void scrollPrevious()
	{
		if (hasPrevious()) setPosition(position - 1);
	}

	public Uri getUri()
	{
		// Appends the file's absolute path to the provider's content URI.
		return Uri.parse(MediaContentProvider.CONTENT_URI
				+ adapter.getFileAtPosition(position).getAbsolutePath());
	}

	public ImageMeta getImageMeta() throws StreamCorruptedException,
			OptionalDataException, FileNotFoundException,
			ClassNotFoundException, IOException
	{
		File metaFile = new File(adapter.getFileAtPosition(position)
				.getAbsolutePath() + "_met");
		return ImageMetaUtil.getImageMeta(metaFile);
	}

	public void onDestroy()
	{
		if (bitmap != null)
		{
			bitmap.recycle();
			bitmap = null;
		}
		if (prevBitmap != null)
		{
			prevBitmap.recycle();
			prevBitmap = null;
		}
	}

	public int getPosition()
	{
		return position;
	}

	public File getFile()
	{
		return adapter.getFileAtPosition(position);
	}

	public void reloadContent()
	{
		adapter = new PrivateFileAdapter(new SuffixAvoidNameFilter(
				"_met"), PhotoSafeConstants
				.getSelfDirs(context));
		// With no files left, both bitmaps are released and the position resets to 0.
		if (adapter.getCount() == 0)
		{
			if (prevBitmap != null)
			{
				prevBitmap.recycle();
				prevBitmap = null;
				System.gc();
			}
			if (bitmap != null)
			{
				bitmap.recycle();
				bitmap = null;
				System.gc();
			}
			this.position = 0;
		}
		else
		{
			// Clamps the position when files have gone. For example, position 5 with 3 files left
			// moves to 2.
			if (position >= adapter.getCount())
			{
				setPosition(adapter.getCount() - 1);
			}
			else
			{
				setPosition(position);
			}
		}
	}

	public boolean deleteCurrent()
	{
		File file = getFile();
		boolean deleted = false;
		// A missing file deletes nothing, skips the reload, and returns false.
		if (file != null && file.exists())
		{
			File metaFile = new File(file.getAbsolutePath()
					+ "_met");
			metaFile.delete();
			ImageSampleUtil.deleteThumbNail(
					PhotoSafeConstants.getSelfThumbDir(context),
					file.getAbsolutePath());
			// The return value reflects only the image file's own deletion, not that of its
			// metadata or thumbnail.
			deleted = file.delete();
			reloadContent();
		}
		return deleted;
	}
}
