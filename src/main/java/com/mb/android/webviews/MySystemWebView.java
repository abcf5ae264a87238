/*
 * WebView subclass that attaches the app's page client and chrome client when it is built. It
 * routes each key event to the owning engine first and falls back to WebView's own handling when
 * the engine returns null.
 */
package com.mb.android.webviews;

import android.content.Context;
import android.view.KeyEvent;
import android.webkit.WebView;

import com.mb.android.MainActivity;
import com.mb.android.model.logging.ILogger;

public class MySystemWebView extends WebView {
    private Context mContext;
    private IWebView engine;

    public MySystemWebView(Context context, ILogger logger, MainActivity activity, IWebView webViewEngine) {
        super(context);

        mContext = context;
        this.logger = logger;
        this.activity = activity;
        engine = webViewEngine;

        // The logger and activity fields must be assigned above before this point, since both
        // factory methods pass them to the new clients.
        this.setWebViewClient(CreateSystemWebViewClient());
        this.setWebChromeClient(CreateChromeClient());
    }

    public MySystemWebChromeClient CreateChromeClient() {
        return new MySystemWebChromeClient(logger, activity);
    }

    public MySystemWebViewClient CreateSystemWebViewClient() {
        return new MySystemWebViewClient(logger, activity);
    }


    // Let the engine handle the key first; fall back to the default handling
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {

        Boolean value = engine.onDispatchKeyEvent(event);
        // For example, true means the engine consumed the key, false means it declined, and null
        // lets WebView handle it.
        if (value != null) {
            return value;
        }

        return super.dispatchKeyEvent(event);
    }

    private ILogger logger;
    private final MainActivity activity;
}
