/*
 * Chrome client for the app's web view. It copies page console messages into the app logger and
 * ignores requests to show or hide a custom view. It answers page permission requests by origin
 * scheme, granting or denying all requested resources as a whole.
 */
package com.mb.android.webviews;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;

import com.mb.android.model.logging.ILogger;

import java.util.Arrays;

public class MySystemWebChromeClient extends WebChromeClient {

    private static final String LOG_TAG = "SystemWebChromeClient";
    private final Activity activity;
    private ILogger logger;

    public MySystemWebChromeClient(ILogger logger, Activity activity) {
        this.logger = logger;
        this.activity = activity;
    }

    @Override
    @TargetApi(Build.VERSION_CODES.FROYO)
    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        // Write the console message to the app log
        String message = consoleMessage.message();
        if(message != null) {
            logger.Info("%s: Line %s : %s", consoleMessage.sourceId() , consoleMessage.lineNumber(), message);
        }
        // The superclass result is returned, so default console handling still applies after the
        // log entry.
        return super.onConsoleMessage(consoleMessage);
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {

    }

    @Override
    public void onHideCustomView() {
    }

    // for Android 5.0+
    // Grants what the app's own page (a file URL) requests; other origins are denied
    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void onPermissionRequest(final PermissionRequest request) {
    	// The platform log gets the list of requested resources, apart from the app logger used
    	// for console output.
    	Log.d(LOG_TAG, "onPermissionRequest: " + Arrays.toString(request.getResources()));
        if ("file".equals(request.getOrigin().getScheme())) {
            // The full resource list is granted; there is no per-resource choice.
            request.grant(request.getResources());
        } else {
            request.deny();
        }
    }
}
