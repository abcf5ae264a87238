package com.mb.android;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The page's side of evaluateJavascript: every script native code runs in the page, in order.
 * Robolectric itself keeps only the last one.
 */
@Implements(WebView.class)
public class PageScripts extends ShadowWebView {

    static final List<String> scripts = new CopyOnWriteArrayList<>();

    @Override
    @Implementation
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        scripts.add(script);
        super.evaluateJavascript(script, callback);
    }
}
