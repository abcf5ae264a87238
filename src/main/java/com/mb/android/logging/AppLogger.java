package com.mb.android.logging;

import android.content.Context;

import com.mb.android.model.logging.NullLogger;

public class AppLogger{

    /**
     * Shared by all callers. It is created once, on the first getLogger call, with whichever
     * context comes first.
     */
    public static com.mb.android.model.logging.ILogger Current;

    private static com.mb.android.model.logging.ILogger createLogger(Context appContext){
        // Since enableLogging returns false, this always yields a NullLogger.
        return enableLogging() ? new SimpleLogger(appContext) : new NullLogger();
    }

    public static com.mb.android.model.logging.ILogger getLogger(Context appContext){

        if (Current == null) {
            Current = createLogger(appContext);
        }
        return Current;
    }

    private static boolean enableLogging(){
        return false;
    }
}
