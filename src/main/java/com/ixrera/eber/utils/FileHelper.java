/*
 * Converts between image file paths and URIs, and names new photo files in the app's cache
 * directory using a millisecond timestamp. getPathFromUri resolves content URIs through the media
 * store's data column and falls back to the URI's own path.
 */
package com.ixrera.eber.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;

/**
 * Turns picked or captured images into file paths and URIs, and names the photo files.
 */
public class FileHelper {

    private final Context context;

    public FileHelper(Context context) {
        this.context = context;
    }

    public Uri getImageUri(String path) {
        return Uri.fromFile(new File(path));
    }

    /**
     * A file URI gives its own path; a content URI is looked up in the media store.
     */
    public String getPathFromUri(Uri uri) {
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        // Only the DATA column is requested, so column 0 below holds the file path.
        Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
        if (cursor == null) {
            return uri.getPath();
        }
        try {
            // An empty cursor falls back to the URI's path, and the finally block closes the
            // cursor on every return.
            return cursor.moveToFirst() ? cursor.getString(0) : uri.getPath();
        } finally {
            cursor.close();
        }
    }

    public String getPhotoFileName() {
        // Two calls in the same millisecond produce the same name.
        return "IMG_" + System.currentTimeMillis() + ".jpg";
    }

    public File getPhotoFile() {
        return new File(context.getCacheDir(), getPhotoFileName());
    }
}
