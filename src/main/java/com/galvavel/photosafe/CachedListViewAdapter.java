/*
 * A ListAdapter that also exposes per-position thumbnails, URIs and deletion, plus cache
 * maintenance and content reloading.
 */
package com.galvavel.photosafe;

import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.ListAdapter;

public interface CachedListViewAdapter extends ListAdapter{
	public void flushCache();
	public void clearStaleThumbs();
	public boolean delete(int position);
	public Uri getUri(int position);
	Bitmap getThumbNail(int position);
	public void reloadContent();
}
