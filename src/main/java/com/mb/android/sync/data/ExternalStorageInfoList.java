/*
 * Overrides get and size only to mark them @JavascriptInterface, so page script can index through
 * the list of storage roots.
 */
package com.mb.android.sync.data;

import android.webkit.JavascriptInterface;

import java.util.ArrayList;

public class ExternalStorageInfoList extends ArrayList<ExternalStorageInfo> {

    @Override
    @JavascriptInterface
    public ExternalStorageInfo get(int i) {
        return super.get(i);
    }

    @Override
    @JavascriptInterface
    public int size() {
        return super.size();
    }
}
