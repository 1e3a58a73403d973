/*
 * Supplies a grid with one cell per file that PrivateFileAdapter lists from the given folders
 * under the name filter. Each cell is an inflated layout whose image view shows a thumbnail got
 * through ImageSampleUtil. Count, order and file lookup all come from the PrivateFileAdapter held
 * in files. Grid positions are passed straight through to it. reloadContent rebuilds that list
 * from the same folders and filter and tells the grid to redraw.
 */
package com.galvavel.photosafe;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.galvavel.util.ImageSampleUtil;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Grid adapter over the files in dirs, newest first. Each cell shows the file's thumbnail from
 * thumbDir; nothing is cached in memory.
 */
public class PhotoFileImageAdapter extends BaseAdapter implements CachedListViewAdapter {

	private Context context;
	private int maxWidth, maxHeight;
	private File[] dirs;
	private String thumbDir;
	private FilenameFilter filter;
	private int imageLayout, imageId;
	private PrivateFileAdapter files;

	/**
	 * The grid is not kept: cells are filled in getView alone.
	 */
	public PhotoFileImageAdapter(Context context, AdapterView<?> grid, int maxWidth, int maxHeight, File[] dirs,
			String thumbDir, FilenameFilter filter, int imageLayout, int imageId) {
		this.context = context;
		this.maxWidth = maxWidth;
		this.maxHeight = maxHeight;
		this.dirs = dirs;
		this.thumbDir = thumbDir;
		this.filter = filter;
		this.imageLayout = imageLayout;
		this.imageId = imageId;
		// Built from the same filter and dirs that reloadContent reuses when it rebuilds the list.
		files = new PrivateFileAdapter(filter, dirs);
	}

	public File getImageFileAt(int position) {
		return files.getFileAtPosition(position);
	}

	@Override
	public int getCount() {
		return files.getCount();
	}

	@Override
	public Object getItem(int position) {
		return getImageFileAt(position);
	}

	@Override
	public long getItemId(int position) {
		// Positions double as ids, so an id names a different file once reloadContent changes the
		// list.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		// Only a missing convertView inflates a new layout; a recycled cell just gets its image
		// replaced. attachToRoot is false because the grid adds the returned view itself.
		if (v == null) {
			v = LayoutInflater.from(context).inflate(imageLayout, parent, false);
		}
		ImageView imageView = (ImageView) v.findViewById(imageId);
		imageView.setImageBitmap(getThumbNail(position));
		return v;
	}

	@Override
	public Bitmap getThumbNail(int position) {
		// A null result, when the file does not decode, clears the cell's image view in getView.
		return ImageSampleUtil.getImageThumbNail(getImageFileAt(position), thumbDir, maxWidth, maxHeight);
	}

	@Override
	public Uri getUri(int position) {
		// The file's absolute path is appended to CONTENT_URI as it stands, with no separator
		// added between them.
		return Uri.parse(MediaContentProvider.CONTENT_URI + getImageFileAt(position).getAbsolutePath());
	}

	/**
	 * Always throws; the viewer deletes through PrivateBitmapCursor.deleteCurrent.
	 */
	@Override
	public boolean delete(int position) {
		throw new UnsupportedOperationException("cannot delete");
	}

	@Override
	public void reloadContent() {
		files = new PrivateFileAdapter(filter, dirs);
		notifyDataSetChanged();
	}

	@Override
	public void clearStaleThumbs() {
		ImageSampleUtil.clearStaleThumbs(thumbDir);
	}

	/**
	 * Nothing is cached in memory, so there is nothing to flush.
	 */
	@Override
	public void flushCache() {
	}
}
