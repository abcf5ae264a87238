/*
 * Provides one process-wide logger, created lazily on the first getLogger call. Because
 * enableLogging returns false, that logger is a NullLogger and the context goes unused.
 */
package com.mb.android.logging;

import android.content.Context;

import com.mb.android.model.logging.ILogger;
import com.mb.android.model.logging.NullLogger;

public class AppLogger{

    public static ILogger Current;

    private static ILogger createLogger(Context appContext){
        return enableLogging() ? new SimpleLogger(appContext) : new NullLogger();
    }

    public static ILogger getLogger(Context appContext){

        // Later calls return the cached instance whatever context they pass.
        if (Current == null) {
            Current = createLogger(appContext);
        }
        return Current;
    }

    private static boolean enableLogging(){
        return false;
    }
}
