/*
 * Writes log messages to standard output, formatting them with String.format when arguments are
 * given. The exception variants append the exception's message and its stack frames, one per line.
 * Every severity prints the same way, with no level marker.
 */
package com.mb.android.logging;

import com.mb.android.model.logging.ILogger;

import java.util.IllegalFormatException;

public class ConsoleLogger implements ILogger{

    /**
     * A bad pattern, such as "%d" with a string argument, is caught and the raw template is
     * returned, so formatting never throws. With no parameters the message is used as-is, even if
     * it contains "%".
     */
    private String FormatMessage(String message, Object... params){
        try {
            if (params != null && params.length > 0){
                message = String.format(message, params);
            }
        }catch (IllegalFormatException e){
            // ignore and return the un-formated message
        }
        return message;
    }

    private String getLineSeparator(){
        return System.lineSeparator();
    }

    /**
     * Given "Load failed %s" with "x" and an exception whose message is "timeout", this prints
     * "Load failed x", then "timeout" on the next line, then one line per stack frame.
     */
    private void LogException(String error, Exception exception, Object... params){

        error = FormatMessage(error, params);
        String exceptionMessage = exception.getMessage();
        if (exceptionMessage != null) error = error + getLineSeparator() + exceptionMessage;

        for (StackTraceElement st : exception.getStackTrace()) error = error + getLineSeparator() + st.toString();

        System.out.println(error);
    }

    @Override
    public void Debug(String message, Object... params) {
        System.out.println(FormatMessage(message, params));
    }

    @Override
    public void Error(String message, Object... params) {
        System.out.println(FormatMessage(message, params));
    }

    @Override
    public final void ErrorException(String message, Throwable exception, Object... params) {

        message = FormatMessage(message, params);
        String exceptionMessage = exception.getMessage();
        if (exceptionMessage != null) message = message + getLineSeparator() + exceptionMessage;

        for (StackTraceElement st : exception.getStackTrace()) message = message + getLineSeparator() + st.toString();

        System.out.println(message);
    }

    /**
     * Chosen over the Throwable overload when the argument is statically an Exception; output is
     * identical.
     */
    public void ErrorException(String error, Exception ex, Object... params) {
        LogException(error, ex, params);
    }

    @Override
    public void Fatal(String message, Object... params) {
        System.out.println(FormatMessage(message, params));
    }

    @Override
    public void FatalException(String error, Exception ex, Object... params) {
        LogException(error, ex, params);
    }

    @Override
    public void Info(String message, Object... params) {
        message = FormatMessage(message, params);
        System.out.println(message);
    }

    @Override
    public void Warn(String message, Object... params) {
        System.out.println(FormatMessage(message, params));
    }
}
