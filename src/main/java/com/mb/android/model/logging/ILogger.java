package com.mb.android.model.logging;

/**
 * The app's logger. Messages are String.format patterns, formatted only when arguments are given.
 */
public interface ILogger {

    void Debug(String message, Object... params);

    void Info(String message, Object... params);

    void Warn(String message, Object... params);

    void Error(String message, Object... params);

    void ErrorException(String message, Throwable exception, Object... params);

    void Fatal(String message, Object... params);

    void FatalException(String message, Exception exception, Object... params);
}
