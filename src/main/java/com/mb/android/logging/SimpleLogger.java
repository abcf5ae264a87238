/*
 * Appends log messages to a randomly named file, writing from a single background thread so
 * callers only enqueue text. Each public method formats its message, and logText puts the result
 * on the worker's queue. Exception variants add the class name and stack frames of the exception
 * and its direct cause; the error variant also adds the exception message. The worker takes
 * entries in order and appends each with a timestamp. The path is fixed at construction, so each
 * instance writes its own file.
 */
package com.mb.android.logging;

import android.content.Context;

import com.mb.android.model.logging.ILogger;
import com.mb.android.model.logging.LogSeverity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class SimpleLogger implements ILogger {

    private String logFilePath;
    private Context context;
    /**
     * One worker per logger: it is started in the constructor, and its loop has no exit.
     */
    Worker worker = new Worker();

    class Worker extends Thread {

        BlockingQueue<String> queue = new LinkedBlockingQueue<>();

        @Override
        public void run() {

            String text;

            while (true) {
                try {
                    // take blocks until a message arrives. An interrupt is printed and the loop
                    // keeps waiting, so interrupting does not end the thread.
                    text = queue.take();
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                    continue;
                }
                // Only this thread writes, so entries reach the file one at a time in enqueue
                // order without locking.
                logTextToFile(text);
            }
        }
    }

    public SimpleLogger(Context appContext) {
        this.context = appContext;
        // With an empty prefix, the file name is just the random UUID plus ".log".
        this.logFilePath = getLogFilePath(appContext, "");
        worker.start();
    }

    private static String getLogFilePath(Context context, String filePrefix) {

        String fileName = filePrefix + UUID.randomUUID().toString() + ".log";
        // Prefers a "logs" folder under the app's external files directory; mkdir's result is
        // ignored because an existing folder is fine. When getExternalFilesDir returns null, the
        // file goes in the app's private files directory instead.
        File externalRoot = context.getExternalFilesDir(null);
        if (externalRoot != null) {
            File dir = new File(externalRoot.getAbsolutePath(), "logs");
            dir.mkdir();
            return new File(dir, fileName).getPath();
        } else {
            return context.getFileStreamPath(fileName).getAbsolutePath();
        }
    }

    private void logException(String error, Exception exception, LogSeverity severity) {

        try {

            // Only one level of cause is included, and its trace follows "caused by" directly.
            error = error + "\r" + stackTraceToString(exception);

            if (exception.getCause() != null) {
                error = error + "caused by " + stackTraceToString(exception.getCause());
            }
        } catch (Exception ex) {
            Error("FileLogger", "failed to parse exception");
        }

        // If building the trace text fails, whatever text was built so far is still queued here.
        logText(error);
    }

    private void logException(String error, Throwable exception, LogSeverity severity) {

        try {

            String exMessage = exception.getMessage();
            // Unlike the Exception overload, this one adds the exception message, for example
            // "Load failed: timeout", before the trace.
            if (exMessage != null) error = error + ": " + exMessage;
            error = error + "\r" + stackTraceToString(exception);

            if (exception.getCause() != null) {
                error = error + "caused by " + stackTraceToString(exception.getCause());
            }
        } catch (Exception e) {
            Error("FileLogger", "failed to parse exception");
        }

        logText(error);
    }

    private void logText(final String message) {

        try {
            // The queue is unbounded, so put does not wait for space; any failure drops the
            // message.
            worker.queue.put(message);
        } catch (Exception e) {
            // failures to enqueue the message are ignored
        }
    }

    private void logTextInternal(String message) throws IOException {

        // A null message, such as one from Info(null), writes nothing.
        if (message == null) return;

        File logFile = new File(logFilePath);
        if (!logFile.exists()) logFile.createNewFile();

        // Each entry starts with Date.toString in local time and ends with "\n". Trace lines are
        // separated by "\r", so a whole exception stays on one "\n"-terminated entry.
        String logEntry = new Date().toString() + " " + message + "\n";
        byte[] buffer = logEntry.getBytes();

        // Opened in append mode and closed after each entry, so every message is on disk before
        // the next is taken.
        OutputStream os = new FileOutputStream(logFile, true);
        try {
            os.write(buffer);
        } finally {
            os.close();
        }
    }

    private void logTextToFile(String message) {
        // I/O errors are swallowed so the worker loop keeps running.
        try {
            logTextInternal(message);
        } catch (Exception e) {
            // failures to write the log file are ignored
        }
    }

    private String stackTraceToString(Throwable exception) {

        StackTraceElement[] trace = exception.getStackTrace();

        StringBuilder sb = new StringBuilder();
        // The class name comes first, then each frame, with every piece ending in "\r".
        sb.append(exception.getClass().getName()).append("\r");

        for (StackTraceElement st : trace) {
            sb.append(st.toString()).append("\r");
        }

        return sb.toString();
    }

    @Override
    public void Debug(String message, Object... params) {

        // With no params the message is queued unformatted, so a literal "%" is kept. With params,
        // a pattern error from String.format reaches the caller.
        String text = (params == null || params.length == 0) ? message : String.format(message, params);
        logText(text);
    }


    @Override
    public void Error(String message, Object... params) {

        String text = (params == null || params.length == 0) ? message : String.format(message, params);
        logText(text);
    }

    @Override
    public final void ErrorException(String error, Throwable exception, Object... params) {

        error = (params == null || params.length == 0) ? error : String.format(error, params);
        // The static type Throwable selects the overload that includes the exception message.
        logException(error, exception, LogSeverity.Error);
    }

    @Override
    public void Fatal(String message, Object... params) {

        String text = (params == null || params.length == 0) ? message : String.format(message, params);
        logText(text);
    }

    @Override
    public void FatalException(String error, Exception exception, Object... params) {

        error = (params == null || params.length == 0) ? error : String.format(error, params);
        // The argument is an Exception, so the more specific overload runs: it adds the class name
        // and frames but not the exception message.
        logException(error, exception, LogSeverity.Fatal);
    }

    @Override
    public void Info(String message, Object... params) {

        String text = (params == null || params.length == 0) ? message : String.format(message, params);
        logText(text);
    }

    @Override
    public void Warn(String message, Object... params) {

        String text = (params == null || params.length == 0) ? message : String.format(message, params);
        logText(text);
    }
}
