/*
 * Queries the device MediaStore for photos, videos and the buckets (albums) that hold them.
 * getLocalMedia turns each matching row into a LocalFileInfo with a content URI built from the row
 * ID, optionally limited to given bucket IDs. The photo and video wrappers only choose the
 * collection and the filter. getMediaBuckets merges bucket ID and name pairs from both collections
 * and returns them to JavaScript as JSON.
 */
package com.mb.android.sync;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.JavascriptInterface;

import com.mb.android.apiinteraction.android.GsonJsonSerializer;
import com.mb.android.model.devices.LocalFileInfo;
import com.mb.android.model.dto.NameIdPair;
import com.mb.android.model.serialization.IJsonSerializer;
import com.mb.android.sync.data.AndroidFileRepository;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class CameraRoll {
    private Context context;
    private IJsonSerializer json;

    public CameraRoll(Context context) {
        json = new GsonJsonSerializer();
        this.context = context;
    }

    private ArrayList<LocalFileInfo> getLocalMedia(Uri mediaUri, String[] buckets) {

        String[] projection = {
            MediaStore.MediaColumns._ID,
            MediaStore.MediaColumns.BUCKET_DISPLAY_NAME,
            MediaStore.MediaColumns.DATE_TAKEN,
            MediaStore.MediaColumns.MIME_TYPE,
            MediaStore.MediaColumns.TITLE,
            MediaStore.MediaColumns.DISPLAY_NAME,
            MediaStore.MediaColumns.SIZE,
            MediaStore.MediaColumns.DATA,
        };

        // A null bucket array means no filter. An empty array returns an empty list without
        // querying. One bucket uses equality, and n buckets get one placeholder each, so three
        // give "bucket_id IN (?,?,?)". The IDs themselves go in as selection arguments, not into
        // the SQL text.
        String selection = null;
        if (buckets != null) {

            int numBuckets = buckets.length;
            if (numBuckets == 1) {
                selection = "bucket_id=?";
            } else if (numBuckets <= 0) {
                return new ArrayList<>();
            } else {
                selection = "bucket_id IN (?";

                for (int i = 1; i < buckets.length; i++) {
                    selection += ",?";
                }

                selection += ")";
            }
        }


        Cursor cursor = context.getContentResolver().query(mediaUri, projection, selection, buckets, null);

        ArrayList<LocalFileInfo> result = new ArrayList<>();

        // An empty result skips the column lookups and returns an empty list.
        if (cursor.moveToFirst()) {

            int bucketColumn = cursor.getColumnIndex(MediaStore.MediaColumns.BUCKET_DISPLAY_NAME);
            // The Images.Media constants name the same columns as MediaColumns, so these lookups
            // also work when mediaUri is the video collection.
            int idColumn = cursor.getColumnIndex(MediaStore.Images.Media._ID);
            int fileNameColumn = cursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME);
            int mimeTypeColumn = cursor.getColumnIndex(MediaStore.Images.Media.MIME_TYPE);
            int dataColumn = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
            int sizeColumn = cursor.getColumnIndex(MediaStore.Images.Media.SIZE);

            do {
                // Get the field values
                String bucketName = cursor.getString(bucketColumn);
                long id = cursor.getLong(idColumn);
                String fileName = cursor.getString(fileNameColumn);
                String mimeType = cursor.getString(mimeTypeColumn);
                String filePath = cursor.getString(dataColumn);
                long sizeInBytes = cursor.getLong(sizeColumn);

                // Uploads use this content URI. The DATA path becomes the file's ID instead.
                Uri contentUri = ContentUris.withAppendedId(mediaUri, id);

                LocalFileInfo fileInfo = new LocalFileInfo();
                fileInfo.setAlbum(bucketName);
                fileInfo.setId(filePath);
                fileInfo.setUri(contentUri);
                fileInfo.setMimeType(mimeType);
                fileInfo.setName(fileName);
                fileInfo.setSize(sizeInBytes);

                result.add(fileInfo);

            } while (cursor.moveToNext());
        }

        cursor.close();

        return result;
    }

    /**
     * Adds bucket ID to name pairs into the caller's map and keeps the first name seen for each
     * ID. Each media row yields one pair, so the key check also collapses the many rows that share
     * a bucket.
     */
    public void getBuckets(Uri mediaUri, HashMap<String, String> buckets) {

        String selection = null;
        String[] selectionArgs = null;

        if (AndroidFileRepository.supportsPublicDownloads()){

            // Make sure to exclude downloads from our app
            selectionArgs = new String[] {
                    context.getApplicationContext().getPackageName()
            };
            // Rows owned by this app are excluded. Rows with no owner are kept by the explicit IS
            // NULL test, since a != comparison against NULL matches nothing in SQL.
            selection = "owner_package_name !=? OR owner_package_name IS NULL";
        }

        String[] projection = {
            MediaStore.MediaColumns.BUCKET_ID,
            MediaStore.MediaColumns.BUCKET_DISPLAY_NAME,
        };

        Cursor cursor = context.getContentResolver().query(mediaUri, projection, selection, selectionArgs, null);

        if (cursor.moveToFirst()) {

            int idColumn = cursor.getColumnIndex(MediaStore.MediaColumns.BUCKET_ID);
            int nameColumn = cursor.getColumnIndex(MediaStore.MediaColumns.BUCKET_DISPLAY_NAME);

            do {

                String id = cursor.getString(idColumn);
                String name = cursor.getString(nameColumn);

                if (!buckets.containsKey(id)){
                    buckets.put(id, name);
                }

            } while (cursor.moveToNext());
        }

        cursor.close();
    }

    public ArrayList<LocalFileInfo> getLocalPhotos() {

        return getLocalMedia(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null);
    }

    public ArrayList<LocalFileInfo> getLocalPhotos(String[] buckets) {

        return getLocalMedia(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, buckets);
    }

    public ArrayList<LocalFileInfo> getLocalVideos() {

        return getLocalMedia(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null);
    }

    public ArrayList<LocalFileInfo> getLocalVideos(String[] buckets) {

        return getLocalMedia(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, buckets);
    }

    @JavascriptInterface
    public String getMediaBuckets() {
        HashMap<String, String> mediaBuckets = new HashMap<>();
        // Images are scanned first, so when a bucket ID occurs in both collections, the image name
        // wins.
        getBuckets(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, mediaBuckets);
        getBuckets(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, mediaBuckets);

        ArrayList<NameIdPair> results = new ArrayList<>();

        // HashMap iteration order is unspecified, so the JSON array has no fixed order.
        for (Map.Entry<String, String> bucket : mediaBuckets.entrySet()) {
            NameIdPair pair = new NameIdPair();
            pair.setId(bucket.getKey());
            pair.setName(bucket.getValue());
            results.add(pair);
        }

        return json.SerializeToString(results);
    }
}
