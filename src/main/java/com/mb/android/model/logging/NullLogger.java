/*
 * Implements every ILogger method with an empty body, so it can be passed wherever a logger is
 * required when no output is wanted. Messages and arguments are never formatted or read.
 */
package com.mb.android.model.logging;

/**
 * A logger that drops every message.
 */
public class NullLogger implements ILogger {

    @Override
    public void Debug(String message, Object... params) {
    }

    @Override
    public void Info(String message, Object... params) {
    }

    @Override
    public void Warn(String message, Object... params) {
    }

    @Override
    public void Error(String message, Object... params) {
    }

    /**
     * Exceptions passed in are ignored as well: never printed or rethrown.
     */
    @Override
    public void ErrorException(String message, Throwable exception, Object... params) {
    }

    @Override
    public void Fatal(String message, Object... params) {
    }

    @Override
    public void FatalException(String message, Exception exception, Object... params) {
    }
}
