/*
 * Implements the engine contract on a MySystemWebView. The constructor creates the view, adds it
 * full-size to the given parent and applies settings; the other methods then pass navigation,
 * certificate, lifecycle and script calls to that view. Key events come back from the view into
 * onDispatchKeyEvent, which hands them to a WebViewKeyDispatcher. Scripts are posted to the view
 * and evaluated on its thread. Named page events are sent only after loadUrl has been called once,
 * which the loaded flag records.
 */
package com.mb.android.webviews;

import android.content.Context;
import android.graphics.Color;
import android.net.http.SslCertificate;
import android.os.Build;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.mb.android.EmptyStringCallback;
import com.mb.android.MainActivity;
import com.mb.android.model.logging.ILogger;

public class NativeWebView implements IWebView {

    private WebViewKeyDispatcher keyDispatcher;
    private WebView webView;
    /**
     * Set by loadUrl and never reset; it gates sendJavascriptEvent.
     */
    private boolean loaded;

    public NativeWebView(Context context, ILogger logger, MainActivity activity, ViewGroup parentView) {
        // Created before the view, which calls back into onDispatchKeyEvent and so into this
        // dispatcher.
        keyDispatcher = new WebViewKeyDispatcher(activity, this);

        webView = new MySystemWebView(context, logger, activity, this);
        webView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The params passed to addView are the ones the view keeps, replacing those set on the
        // line above.
        parentView.addView(webView, new ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        init();
    }

    private void initWebViewSettings() {

        // A scale of zero leaves the initial zoom to WebView's default.
        webView.setInitialScale(0);
        webView.setVerticalScrollBarEnabled(false);

        webView.setScrollbarFadingEnabled(true);

        WebSettings webSettings = webView.getSettings();

        setCommonSettings(webView.getContext(), webView, webSettings);

        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);

        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        webSettings.setSupportZoom(true);
        webSettings.setUseWideViewPort(true);

        webSettings.setMediaPlaybackRequiresUserGesture(false);

        webSettings.setAllowFileAccess(true);
    }

    /**
     * Static and public, with the view and settings as arguments, so it needs no NativeWebView
     * instance; here it runs before the zoom and file-access settings.
     */
    public static void setCommonSettings(Context context, WebView webview, WebSettings webSettings) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Any exception from turning off content debugging is swallowed, so the remaining
            // settings are still applied.
            try {
                WebView.setWebContentsDebuggingEnabled(false);
            }
            catch (Exception ex) {

            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            webSettings.setSafeBrowsingEnabled(false);
        }

        webSettings.setJavaScriptEnabled(true);
        // This setter exists only from API 16; older devices keep the platform default.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            webSettings.setAllowUniversalAccessFromFileURLs(false);
        }
        webSettings.setDatabaseEnabled(false);
        webSettings.setDomStorageEnabled(true);
        webSettings.setGeolocationEnabled(false);
        webSettings.setAppCacheEnabled(false);
        webSettings.setSaveFormData(false);
        webSettings.setSavePassword(false);
    }

    @Override
    public void addJavascriptInterface(Object object, String name) {
        webView.addJavascriptInterface(object, name);
    }

    @Override
    public boolean canGoBack() {
        return webView.canGoBack();
    }

    @Override
    public void destroy() {
        webView.destroy();
    }

    @Override
    public SslCertificate getCurrentCertificate() {
        return webView.getCertificate();
    }

    @Override
    public String getURL() {
        return webView.getUrl();
    }

    @Override
    public View getView() {
        return webView;
    }

    @Override
    public boolean goBack() {
        // Returns whether a step back was taken, unlike WebView.goBack, which returns nothing.
        if(webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return false;
    }

    public void init() {
        initWebViewSettings();
        // Asks for focus so key events are delivered to this view.
        webView.requestFocusFromTouch();
        // A transparent background lets the parent show through wherever the page paints nothing.
        webView.setBackgroundColor(Color.TRANSPARENT);
    }

    @Override
    public void loadUrl(String url) {
        webView.loadUrl(url);
        // Marked as soon as the load is requested, not when the page finishes.
        loaded = true;
    }

    @Override
    public Boolean onDispatchKeyEvent(KeyEvent event) {
        return keyDispatcher.onDispatchKeyEvent(event);
    }

    @Override
    public void onResume() {
        webView.onResume();
    }

    @Override
    public void sendJavaScript(final String javascript) {
        if (javascript == null) {
            throw new IllegalArgumentException("url");
        }

        // View.post runs the evaluation on the view's UI thread, so this method can be called from
        // any thread.
        webView.post(new Runnable() {
            @Override
            public void run() {
                webView.evaluateJavascript(javascript, new EmptyStringCallback());
            }
        });  
    }


    @Override
    public void sendJavascriptEvent(String eventName) {

        // Events raised before the first loadUrl are dropped, not queued.
        if(!loaded) {
            return;
        }

        // To raise the event, the client must
        // create, initialize, and dispatch an event object.
        String javascript = "document.dispatchEvent(new CustomEvent(\"" + eventName + "\",{}));";
        sendJavaScript(javascript);
    }
}
