/*
 * Exposes stored media files to other apps by treating a content URI's path as a file system path.
 * A file may have a sidecar meta file at the same path plus "_met", read through ImageMetaUtil,
 * which supplies the MIME type and display name. When that file is missing or unreadable, the code
 * falls back to the file name and its extension. getType, query and openFile derive everything
 * from the URI path alone and share no state, while insert, update and delete only log.
 */
package com.galvavel.photosafe;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import com.galvavel.util.SingleRowCursor;
import com.galvavel.util.StringUtil;
import com.galvavel.util.log.Logger;

import java.io.File;
import java.io.FileNotFoundException;

public class MediaContentProvider extends ContentProvider {

    private static final Logger logger = Logger.getLogger(MediaContentProvider.class);

    /**
     * Authority that callers build URIs under; the path after it is used directly as the file's
     * path.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://com.galvavel.photosafe.mediacontentprovider");

    /**
     * Only logs, and reports zero rows removed.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        logger.debug("Deleting " + uri + " " + selection);
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        logger.debug("Type for " + uri);
        String path = uri.getPath();
        logger.debug("path = " + path);
        // Default when neither the meta file nor the extension decides, so any path not ending in
        // "3gp" ends up as image/jpeg.
        String mimeType = "image/jpeg";
        File metaFile = new File(path + "_met");
        try {
            // A non-null meta wins over the extension checks below; a read error is logged and
            // falls through to them.
            ImageMeta meta = ImageMetaUtil.getImageMeta(metaFile);
            if (meta != null) {
                mimeType = meta.getMimeType();
                logger.debug("mimeType = " + mimeType);
                return mimeType;
            }
        } catch (Exception e) {
            logger.error("Cannot read meta file", e);
        }
        if (path.endsWith("jpg")) {
            mimeType = "image/jpeg";
        } else if (path.endsWith("3gp")) {
            mimeType = "video/3gpp";
        }
        logger.debug("mimeType = " + mimeType);
        return mimeType;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        logger.debug("Inserting " + uri);
        return null;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // A null projection means all four supported columns.
        if (projection == null) {
            projection = new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE, MediaStore.Video.Media.DATA, MediaStore.Video.Media.MIME_TYPE};
        }

        String path = uri.getPath();
        logger.debug("path = " + path);
        logger.debug("projection = " + StringUtil.join(projection, ','));

        ImageMeta meta = null;
        File metaFile = new File(path + "_met");
        try {
            meta = ImageMetaUtil.getImageMeta(metaFile);
        } catch (Exception e) {
            logger.error("Cannot read meta file", e);
        }

        // One value per requested column, in the same order; any column not handled below stays
        // null.
        Object values[] = new Object[projection.length];
        int i = 0;
        for (String col : projection) {
            if (OpenableColumns.DISPLAY_NAME.equals(col)) {
                if (meta != null) {
                    values[i] = meta.getDisplayName();
                } else {
                    // Without meta, the name is the last path segment, so "/data/safe/abc.3gp"
                    // gives "abc.3gp".
                    values[i] = path.substring(path.lastIndexOf('/') + 1);
                }
            } else if (OpenableColumns.SIZE.equals(col)) {
                // File.length returns 0 when the file does not exist, so a missing file reports
                // size 0 instead of failing.
                File file = new File(path);
                values[i] = file.length();
            } else if (MediaStore.Video.Media.DATA.equals(col)) {
                values[i] = path;
            } else if (MediaStore.Video.Media.MIME_TYPE.equals(col)) {
                if (meta != null) {
                    values[i] = meta.getMimeType();
                } else {
                    if (path.endsWith("jpg")) {
                        values[i] = "image/jpeg";
                    } else if (path.endsWith("3gp")) {
                        values[i] = "video/3gpp";
                    } else {
                        values[i] = "image/jpeg";
                    }
                }
            }
            logger.debug("returning " + values[i] + " for " + col);
            i++;
        }

        // Exactly one row, describing the single file named by the URI.
        return new SingleRowCursor(projection, values);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        logger.debug("returning file for " + uri);
        String path = uri.getPath();
        logger.debug("file path = " + uri.getPath());
        // Opened read-only whatever mode is asked for; a missing file throws FileNotFoundException
        // to the caller.
        return ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        logger.debug("Updating " + uri + " " + values);
        return 0;
    }
}
