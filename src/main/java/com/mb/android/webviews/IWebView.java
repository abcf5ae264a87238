/*
 * Contract for the app's web view engine: loading pages, back navigation, certificate and view
 * access, lifecycle calls, page events and key handling.
 */
package com.mb.android.webviews;

import android.net.http.SslCertificate;
import android.view.KeyEvent;
import android.view.View;

public interface IWebView extends ISendJavaScript {

    void sendJavascriptEvent(String name);

    /**
     * A null result means the engine made no decision, and the caller falls back to default key
     * dispatch; true or false is returned as the consumed result.
     */
    Boolean onDispatchKeyEvent(KeyEvent event);

    void addJavascriptInterface(Object object, String name);

    boolean canGoBack();

    void destroy();

    SslCertificate getCurrentCertificate();

    String getURL();

    View getView();

    boolean goBack();

    void loadUrl(String url);

    void onResume();
}
