/*
 * Holds the path, uuid and name of one external storage root for the WebView page. Only getName
 * and getUuid carry @JavascriptInterface, so script can read those two while getPath stays
 * reachable from Java only.
 */
package com.mb.android.sync.data;

import android.webkit.JavascriptInterface;

import java.io.File;

public class ExternalStorageInfo {

    private final String path;
    private final String uuid;
    private final String name;

    public ExternalStorageInfo(File root, String uuid, String name) {
        this(root.getAbsolutePath(), uuid, name);
    }

    public ExternalStorageInfo(String root, String uuid, String name) {
        this.path = root;

        this.uuid = uuid;
        this.name = name;
    }

    @JavascriptInterface
    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    @JavascriptInterface
    public String getUuid() {
        return uuid;
    }
}
