/*
 * Serves one in-memory SQLite table for images and one for video under the "media" authority, and
 * add() writes a backing file for each row into the cache directory. Queries and file opens pick
 * their table from the uri path. The two latches are swapped in by hold() and holdScans() and both
 * counted down by release(). They let a test keep a file open or a listing blocked on the caller's
 * thread until the test chooses to let it go.
 */
package com.mb.android;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;

/**
 * The device's media store (authority "media") for the tests: photos and videos in buckets, each
 * backed by a file. While held, opening a file waits, as a slow card would.
 */
public class DeviceMediaStore extends ContentProvider {

    private SQLiteDatabase database;
    /**
     * Both latches start at zero, so await returns at once until hold() or holdScans() installs a
     * fresh one; they are volatile because the test thread replaces them while upload threads wait
     * on them.
     */
    private volatile CountDownLatch hold = new CountDownLatch(0);
    private volatile CountDownLatch scans = new CountDownLatch(0);

    public static DeviceMediaStore install() {
        // Registers the provider under authority "media" and runs onCreate.
        return Robolectric.buildContentProvider(DeviceMediaStore.class).create("media").get();
    }

    @Override
    public boolean onCreate() {
        // A null path gives an in-memory database, empty on each install.
        database = SQLiteDatabase.create(null);
        for (String table : new String[]{"images", "video"}) {
            // Both tables share MediaStore's column names, so queries by those names read these
            // rows.
            database.execSQL("CREATE TABLE " + table + " (_id INTEGER PRIMARY KEY, bucket_id TEXT, bucket_display_name TEXT, datetaken INTEGER,"
                    + " mime_type TEXT, title TEXT, _display_name TEXT, _size INTEGER, _data TEXT, owner_package_name TEXT)");
        }
        return true;
    }

    /**
     * Adds a photo or video with these bytes and returns its content uri.
     */
    public Uri add(boolean video, String bucket, String name, String mimeType, byte[] bytes) throws IOException {
        File file = new File(getContext().getCacheDir(), "dcim/" + bucket + "/" + name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), bytes);
        ContentValues row = new ContentValues();
        // The bucket id comes from the name alone, so the same bucket name in images and video
        // shares one id.
        row.put("bucket_id", String.valueOf(bucket.hashCode()));
        row.put("bucket_display_name", bucket);
        row.put("datetaken", System.currentTimeMillis());
        row.put("mime_type", mimeType);
        row.put("title", name);
        row.put("_display_name", name);
        row.put("_size", bytes.length);
        row.put("_data", file.getPath());
        // The INTEGER PRIMARY KEY assigns _id, which is appended to the matching external content
        // uri.
        long id = database.insert(video ? "video" : "images", null, row);
        return ContentUris.withAppendedId(video ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
    }

    public void hold() {
        // Each call makes a new latch; a single release() lets every waiter on it go.
        hold = new CountDownLatch(1);
    }

    /**
     * Until release(), listing photos and videos waits too, as a large library would.
     */
    public void holdScans() {
        scans = new CountDownLatch(1);
    }

    public void release() {
        hold.countDown();
        // Counting down a latch already at zero does nothing, so release() is harmless when
        // nothing was held.
        scans.countDown();
    }

    private static String table(Uri uri) {
        // Segment 1 of an external content uri, such as images in external/images/media, names the
        // table; anything but video falls to images.
        return uri.getPathSegments().get(1).equals("video") ? "video" : "images";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String where = selection;
        // A uri with an id, such as external/video/media/5 with four segments, replaces the
        // caller's selection by that id.
        if (uri.getPathSegments().size() > 3) {
            where = "_id=" + ContentUris.parseId(uri);
        }
        try {
            // Listing waits here while holdScans() is in force.
            scans.await();
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
        return database.query(table(uri), projection, where, selectionArgs, null, null, sortOrder);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // The row lookup runs first, so an unknown id fails at once; only the open itself waits on
        // the hold.
        try (Cursor row = database.query(table(uri), new String[]{"_data"}, "_id=?", new String[]{String.valueOf(ContentUris.parseId(uri))}, null, null, null)) {
            if (!row.moveToFirst()) {
                throw new FileNotFoundException(uri.toString());
            }
            File file = new File(row.getString(0));
            hold.await();
            // Opens the file read-only, whatever mode was asked.
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        } catch (InterruptedException e) {
            // An interrupted wait surfaces as FileNotFoundException, the only checked exception
            // openFile declares.
            throw new FileNotFoundException(e.getMessage());
        }
    }

    /**
     * Rows come only from add(); the remaining provider calls return null or zero and change
     * nothing.
     */
    @Override
    public String getType(Uri uri) {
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
