/*
 * Adapts the app's logger to the logger interface of the in-app purchase library. Debug, error and
 * warning calls are forwarded to the matching methods, and the TAG argument is dropped.
 */
package com.mb.android.iap;

import tv.emby.iap.ILogger;

public class IapLogger implements ILogger {

    private com.mb.android.model.logging.ILogger logger;

    public IapLogger(com.mb.android.model.logging.ILogger logger){
        this.logger = logger;
    }

    @Override
    public void d(String TAG, String message, Object... args) {
        logger.Debug(message, args);
    }

    @Override
    public void e(String TAG, String message, Object... args) {
        logger.Error(message, args);
    }

    @Override
    public void w(String TAG, String message, Object... args) {
        logger.Warn(message, args);
    }
}
