/*
 * Stand-in (upload service library, see UploadServiceConfig): the service that runs uploads. Each
 * upload sends the file's bytes to its URL with its headers through the OkHttp client from
 * UploadServiceConfig, and reports start, progress, success or error, then completion, to the
 * observer that UploadServiceConfig's factory makes for this service.
 */
package net.gotev.uploadservice;

import android.app.Service;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.OpenableColumns;

import net.gotev.uploadservice.data.UploadInfo;
import net.gotev.uploadservice.data.UploadNotificationConfig;
import net.gotev.uploadservice.network.ServerResponse;
import net.gotev.uploadservice.observer.task.UploadTaskObserver;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okio.BufferedSink;

/**
 * Runs each upload once on a shared cached thread pool, keeps running tasks in a static map keyed
 * by upload id so the static stop methods can reach them, and posts every report to the main
 * thread, where it is dropped while no observer is set.
 */
public class UploadService extends Service {

    public static final String EXTRA_ID = "uploadId";
    public static final String EXTRA_URL = "serverUrl";
    public static final String EXTRA_FILE = "file";
    public static final String EXTRA_HEADERS = "headers";
    public static final String EXTRA_CHANNEL = "notificationChannel";

    private static final Map<String, Task> tasks = new LinkedHashMap<>();
    private static final ExecutorService executor = Executors.newCachedThreadPool();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private UploadTaskObserver observer;

    public static synchronized List<String> getTaskList() {
        return new ArrayList<>(tasks.keySet());
    }

    public static synchronized void stopUpload(String uploadId) {
        Task task = tasks.get(uploadId);
        if (task != null) {
            task.cancel();
        }
    }

    public static synchronized void stopAllUploads() {
        for (Task task : tasks.values()) {
            task.cancel();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (observer == null && UploadServiceConfig.getNotificationHandlerFactory() != null) {
            observer = UploadServiceConfig.getNotificationHandlerFactory().apply(this);
        }
        if (intent != null && intent.getStringExtra(EXTRA_ID) != null) {
            Task task = new Task(intent);
            synchronized (UploadService.class) {
                tasks.put(task.id, task);
            }
            executor.execute(task);
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void report(Runnable event) {
        mainHandler.post(() -> {
            if (observer != null) {
                event.run();
            }
        });
    }

    private class Task implements Runnable {

        final String id;
        final String url;
        final String file;
        final String[] headers;
        final UploadNotificationConfig config;
        final int notificationId;
        final long startTime = System.currentTimeMillis();
        volatile boolean cancelled;
        volatile Call call;

        Task(Intent intent) {
            id = intent.getStringExtra(EXTRA_ID);
            url = intent.getStringExtra(EXTRA_URL);
            file = intent.getStringExtra(EXTRA_FILE);
            String[] given = intent.getStringArrayExtra(EXTRA_HEADERS);
            headers = given == null ? new String[0] : given;
            config = new UploadNotificationConfig(intent.getStringExtra(EXTRA_CHANNEL));
            notificationId = id.hashCode();
        }

        void cancel() {
            cancelled = true;
            Call current = call;
            if (current != null) {
                current.cancel();
            }
        }

        private InputStream open() throws IOException {
            Uri uri = Uri.parse(file);
            if ("content".equals(uri.getScheme()) || "file".equals(uri.getScheme())) {
                InputStream stream = getContentResolver().openInputStream(uri);
                if (stream == null) {
                    throw new IOException("Cannot open " + file);
                }
                return stream;
            }
            return new FileInputStream(new File(file));
        }

        /**
         * The size the media store gives for a content uri, the file's length for a path; -1
         * when unknown, and the body is then sent in chunks.
         */
        private long length() {
            Uri uri = Uri.parse(file);
            if ("content".equals(uri.getScheme())) {
                try (Cursor cursor = getContentResolver().query(uri, new String[]{OpenableColumns.SIZE}, null, null, null)) {
                    if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) {
                        return cursor.getLong(0);
                    }
                }
                return -1;
            }
            return new File("file".equals(uri.getScheme()) ? uri.getPath() : file).length();
        }

        private UploadInfo info(long uploaded, long total) {
            // The retry count is always 0 because this stub makes one attempt, while the library
            // retries failed uploads under its retry policy.
            return new UploadInfo(id, startTime, uploaded, total, 0);
        }

        @Override
        public void run() {
            long total = 0;
            long[] uploaded = {0};
            try {
                total = length();
                final long totalBytes = total;
                report(() -> observer.onStart(info(0, totalBytes), notificationId, config));

                String contentType = null;
                Request.Builder builder = new Request.Builder().url(url);
                for (int i = 0; i + 1 < headers.length; i += 2) {
                    if ("Content-Type".equalsIgnoreCase(headers[i])) {
                        contentType = headers[i + 1];
                    }
                    builder.header(headers[i], headers[i + 1]);
                }
                final MediaType mediaType = contentType == null ? null : MediaType.parse(contentType);
                RequestBody body = new RequestBody() {
                    @Override
                    public MediaType contentType() {
                        return mediaType;
                    }

                    @Override
                    public long contentLength() {
                        return totalBytes;
                    }

                    @Override
                    public void writeTo(BufferedSink sink) throws IOException {
                        long interval = UploadServiceConfig.getUploadProgressNotificationIntervalMillis();
                        long lastReport = 0;
                        try (InputStream stream = open()) {
                            byte[] buffer = new byte[8192];
                            int read;
                            while ((read = stream.read(buffer)) != -1) {
                                if (cancelled) {
                                    throw new IOException("Upload cancelled");
                                }
                                sink.write(buffer, 0, read);
                                uploaded[0] += read;
                                long now = System.currentTimeMillis();
                                if (now - lastReport >= interval || uploaded[0] == totalBytes) {
                                    lastReport = now;
                                    final UploadInfo progress = info(uploaded[0], totalBytes);
                                    report(() -> observer.onProgress(progress, notificationId, config));
                                }
                            }
                        }
                    }
                };

                OkHttpClient client = UploadServiceConfig.getHttpStack() != null ? UploadServiceConfig.getHttpStack().getClient() : new OkHttpClient();
                call = client.newCall(builder.post(body).build());
                if (cancelled) {
                    throw new IOException("Upload cancelled");
                }
                try (Response response = call.execute()) {
                    final ServerResponse serverResponse = new ServerResponse(response.code(), response.body() == null ? "" : response.body().string());
                    final UploadInfo done = info(uploaded[0], totalBytes);
                    if (response.isSuccessful()) {
                        report(() -> observer.onSuccess(done, notificationId, config, serverResponse));
                    } else {
                        report(() -> observer.onError(done, notificationId, config, new IOException("Upload failed with HTTP " + response.code())));
                    }
                }
            } catch (Exception e) {
                final UploadInfo failed = info(uploaded[0], total);
                report(() -> observer.onError(failed, notificationId, config, e));
            } finally {
                final UploadInfo last = info(uploaded[0], total);
                report(() -> observer.onCompleted(last, notificationId, config));
                boolean empty;
                synchronized (UploadService.class) {
                    tasks.remove(id);
                    empty = tasks.isEmpty();
                }
                if (empty) {
                    // Stops as soon as no task is left, unlike the library's service, which first
                    // waits out an idle timeout.
                    mainHandler.post(UploadService.this::stopSelf);
                }
            }
        }
    }
}
