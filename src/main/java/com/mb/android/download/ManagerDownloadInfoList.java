/*
 * Re-declares get, isEmpty and size with @JavascriptInterface, delegating to ArrayList, so WebView
 * JavaScript can read the list.
 */
package com.mb.android.download;

import android.webkit.JavascriptInterface;

import java.util.ArrayList;

public class ManagerDownloadInfoList extends ArrayList<ManagerDownloadInfo> {

    @JavascriptInterface
    public ManagerDownloadInfo get(int i) {
        return super.get(i);
    }

    @JavascriptInterface
    public boolean isEmpty() {
        return super.isEmpty();
    }

    @JavascriptInterface
    public int size() {
        return super.size();
    }
}
