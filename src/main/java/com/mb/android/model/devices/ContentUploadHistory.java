package com.mb.android.model.devices;

import java.util.ArrayList;

/**
 * The files this device has already uploaded to the server.
 */
public class ContentUploadHistory {

    private ArrayList<LocalFileInfo> FilesUploaded = new ArrayList<>();

    public ArrayList<LocalFileInfo> getFilesUploaded() {
        return FilesUploaded;
    }
}
