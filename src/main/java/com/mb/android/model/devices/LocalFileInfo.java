package com.mb.android.model.devices;

import android.net.Uri;

/**
 * A photo or video on the device, or one in the server's upload history.
 */
public class LocalFileInfo {

    private String Id;
    private String Name;
    private String Album;
    private String MimeType;
    private long Size;
    // The device's content uri; not part of the JSON.
    private transient Uri Uri;

    public String getId() {
        return Id;
    }

    public void setId(String id) {
        Id = id;
    }

    public String getName() {
        return Name;
    }

    public void setName(String name) {
        Name = name;
    }

    public void setAlbum(String album) {
        Album = album;
    }

    public String getMimeType() {
        return MimeType;
    }

    public void setMimeType(String mimeType) {
        MimeType = mimeType;
    }

    public long getSize() {
        return Size;
    }

    public void setSize(long size) {
        Size = size;
    }

    public Uri getUri() {
        return Uri;
    }

    public void setUri(Uri uri) {
        Uri = uri;
    }
}
