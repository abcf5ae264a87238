/*
 * Page client for the app's web view. It leaves resource loading and load errors to WebView and
 * hands SSL errors to the main activity for a decision. Navigations that reach the request-based
 * override go to the activity's launchIntent instead of loading in this view. SSL decisions come
 * back later through SslResponse, which turns the Boolean answer into proceed or cancel on the
 * handler.
 */
package com.mb.android.webviews;

import android.annotation.TargetApi;
import android.net.http.SslError;
import android.os.Build;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.mb.android.MainActivity;
import com.mb.android.apiinteraction.Response;
import com.mb.android.model.logging.ILogger;

public class MySystemWebViewClient extends WebViewClient {

    private static final String LOG_TAG = "SystemWebChromeClient";
    private MainActivity mainActivity;
    private ILogger logger;

    public MySystemWebViewClient(ILogger logger, MainActivity activity) {
        this.logger = logger;
        mainActivity = activity;
    }

    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        // Returning null lets WebView load every resource itself.
        return null;
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
    }

    @Override
    @TargetApi(Build.VERSION_CODES.FROYO)
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        // The handler is wrapped so the activity can answer later; the load continues or stops
        // only when proceed or cancel is called.
        mainActivity.handleSslError(error, new SslResponse(handler));
    }

    public class SslResponse extends Response<Boolean> {
        private final SslErrorHandler handler;

        public SslResponse(SslErrorHandler handler) {
            this.handler = handler;
        }

        @Override
        public void onError(Exception exception) {
            // A failure while deciding cancels the connection, the same outcome as a refusal.
            handler.cancel();
        }

        @Override
        public void onResponse(Boolean result) {
            if (result) {
                handler.proceed();
            } else {
                handler.cancel();
            }
        }
    }
    
    
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        boolean redir = false;
        // isRedirect exists only from API 24, so older devices log false.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            redir = request.isRedirect();
        }
        logger.Info("MySystemWebViewClient.shouldOverrideUrlLoading %s %s %s", request.getUrl(), request.isForMainFrame(), redir);
        mainActivity.launchIntent(request.getUrl(), null);
        // Returning true keeps WebView from loading this URL itself; the activity decides what
        // opens it.
        return true;
    }
}
