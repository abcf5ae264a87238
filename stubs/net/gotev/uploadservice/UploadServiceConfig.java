/*
 * Stand-in for the upload service library (4.0 beta API), which no registry serves at that
 * version; this folder holds the parts the project calls. UploadServiceConfig: process-wide
 * settings the app sets in MainApp and AndroidUploadManager.
 */
package net.gotev.uploadservice;

import net.gotev.uploadservice.observer.task.UploadTaskObserver;
import net.gotev.uploadservice.okhttp.OkHttpStack;

import java.util.function.Function;

public final class UploadServiceConfig {

    private static String namespace;
    private static long uploadProgressNotificationIntervalMillis = 333;
    private static OkHttpStack httpStack;
    private static Function<UploadService, UploadTaskObserver> notificationHandlerFactory;

    private UploadServiceConfig() {
    }

    public static String getNamespace() {
        return namespace;
    }

    public static void setNamespace(String value) {
        namespace = value;
    }

    public static long getUploadProgressNotificationIntervalMillis() {
        return uploadProgressNotificationIntervalMillis;
    }

    public static void setUploadProgressNotificationIntervalMillis(long value) {
        uploadProgressNotificationIntervalMillis = value;
    }

    public static OkHttpStack getHttpStack() {
        return httpStack;
    }

    public static void setHttpStack(OkHttpStack value) {
        httpStack = value;
    }

    public static Function<UploadService, UploadTaskObserver> getNotificationHandlerFactory() {
        return notificationHandlerFactory;
    }

    /**
     * Makes the observer that each UploadService instance reports its uploads to.
     */
    public static void setNotificationHandlerFactory(Function<UploadService, UploadTaskObserver> value) {
        notificationHandlerFactory = value;
    }
}
