/*
 * A read-only content provider. openFile opens the file named by the uri's last path segment, and
 * getType reports every uri as an image. query, insert, delete and update do nothing and return
 * null or 0.
 */
package com.mb.android.media;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Serves locally stored artwork to media browsers (cars, watches, the notification). The uri's one
 * path segment is the image file's path, as ApiClient.getScaledImageUrl builds it.
 */
public class ArtworkProvider extends ContentProvider {

    @Override
    public boolean onCreate() {
        // There is nothing to set up; returning true reports that the provider loaded.
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // getLastPathSegment returns the segment decoded, so an encoded file path with slashes
        // comes back whole. A uri with no path segment throws instead of opening anything.
        String path = uri.getLastPathSegment();
        if (path == null) {
            throw new FileNotFoundException(uri.toString());
        }
        // The mode argument is ignored and the file is always opened read-only; a missing file
        // surfaces as FileNotFoundException.
        return ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        return "image/*";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
