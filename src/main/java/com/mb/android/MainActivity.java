/*
 * Hosts the web client and joins it to native services. onCreate builds a root layout with a
 * hidden video frame, creates the NativeWebView and registers the bridge objects the page calls by
 * name. It then listens for local broadcasts, connects a MediaBrowserCompat to MediaService and
 * schedules background work before loading the start page. Native code reaches the page by running
 * JavaScript or dispatching document CustomEvents; the page reaches native code through the
 * JavaScript interfaces, this activity among them as AndroidRemotePlayer. Playback state goes to
 * MediaService as command intents, and lifecycle calls are forwarded to the web view, the Cast
 * helper and the VideoManager when one exists.
 */
package com.mb.android;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.view.Gravity;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.ExistingWorkPolicy;

import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.mb.android.apiinteraction.Response;
import com.mb.android.apiinteraction.android.GsonJsonSerializer;
import com.mb.android.chromecast.Chromecast;
import com.mb.android.download.exo.ExoDownloadManager;
import com.mb.android.logging.AppLogger;
import com.mb.android.media.MediaPlayerBridge;
import com.mb.android.media.MediaService;
import com.mb.android.media.VideoManager;
import com.mb.android.media.mpv.LocalPlaybackMpv;
import com.mb.android.model.dto.MediaSourceInfo;
import com.mb.android.model.logging.ILogger;
import com.mb.android.networking.CertificateManager;
import com.mb.android.sync.AndroidSync;
import com.mb.android.sync.AppSettings;
import com.mb.android.sync.CameraRoll;
import com.mb.android.sync.data.AndroidFileRepository;
import com.mb.android.sync.data.AndroidLocalDatabaseBridge;
import com.mb.android.webviews.NativeWebView;

import org.json.JSONObject;

import java.security.cert.X509Certificate;

/**
 * Hosts the web client in a WebView and hands it the native bridges. Native code reaches the
 * page through local broadcasts (JavaScript to run, remote-control commands, video surfaces).
 */
public class MainActivity extends AppCompatActivity {

    public static final String START_URL = "file:///android_asset/index.html";
    public static final String ACTION_APP_READY = "com.mb.android.ACTION_APP_READY";
    public static final String ACTION_APP_RESUME = "com.mb.android.ACTION_APP_RESUME";

    private ILogger logger;
    private NativeWebView webView;
    private FrameLayout videoFrame;
    private VideoManager videoManager;
    private Chromecast chromecast;
    private MediaBrowserCompat mediaBrowser;
    /**
     * Starts true, and only setPlayback changes it; getIsPlaybackLocal reports it to native
     * callers.
     */
    private boolean isPlaybackLocal = true;
    /**
     * The last non-null remote player id given to setPlayback, reused when the page switches to
     * remote without naming a player.
     */
    private String remotePlayerId;
    /**
     * False until the first onResume, so ACTION_APP_RESUME goes out only on later resumes and not
     * right after onCreate.
     */
    private boolean resumed;

    /**
     * Sends each local broadcast action either to the page or to the video frame. View changes go
     * through onUiThread, which runs them at once when the caller is already on the main thread.
     */
    private final BroadcastReceiver pageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (MediaService.ACTION_SEND_MESSAGE.equals(action)) {
                // The message extra is JavaScript and is run in the page unchanged.
                RespondToWebView(intent.getStringExtra("message"));
            } else if (MediaService.ACTION_SEND_COMMAND.equals(action)) {
                sendCommand(intent.getStringExtra("command"));
            } else if ("FcmData".equals(action)) {
                // The msg extra becomes the event detail without quoting, so it must already be a
                // JavaScript value such as a JSON object.
                sendPageEvent("fcmdata", intent.getStringExtra("msg"));
            } else if ("beforePlayVideo".equals(action)) {
                onUiThread(() -> showVideo(intent.getExtras()));
            } else if ("videoDestroy".equals(action)) {
                onUiThread(() -> hideVideo());
            } else if ("verifyCurrentCertificate".equals(action)) {
                trustPageCertificate();
            }
        }
    };

    private final MediaBrowserCompat.ConnectionCallback browserConnection = new MediaBrowserCompat.ConnectionCallback() {
        @Override
        public void onConnected() {
            // The session token exists only after the connection completes, so the controller is
            // built here. Registering it with the activity routes its media and volume keys to the
            // service's session.
            MediaControllerCompat controller = new MediaControllerCompat(MainActivity.this, mediaBrowser.getSessionToken());
            MediaControllerCompat.setMediaController(MainActivity.this, controller);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        logger = AppLogger.getLogger(this);

        ConstraintLayout root = new ConstraintLayout(this);
        videoFrame = new FrameLayout(this);
        // Starts GONE; showVideo makes it visible and hideVideo hides it again.
        videoFrame.setVisibility(View.GONE);
        root.addView(videoFrame, new ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(root);

        webView = new NativeWebView(this, logger, this, root);
        // Interfaces added with addJavascriptInterface take effect on the next page load, so they
        // are added before loadUrl below.
        addJavascriptInterfaces();

        IntentFilter filter = new IntentFilter();
        filter.addAction(MediaService.ACTION_SEND_MESSAGE);
        filter.addAction(MediaService.ACTION_SEND_COMMAND);
        filter.addAction("FcmData");
        filter.addAction("beforePlayVideo");
        filter.addAction("videoDestroy");
        filter.addAction("verifyCurrentCertificate");
        // Registered before the page loads, so broadcasts sent in answer to the page's first calls
        // reach this receiver.
        LocalBroadcastManager.getInstance(this).registerReceiver(pageReceiver, filter);

        mediaBrowser = new MediaBrowserCompat(this, new ComponentName(this, MediaService.class), browserConnection, null);
        // connect is asynchronous; browserConnection.onConnected installs the controller later.
        mediaBrowser.connect();

        scheduleBackgroundWork();

        webView.loadUrl(START_URL);
        // created=true lets a push message carried by the launching intent reach the page.
        handleIntent(getIntent(), true);
        // Sent last, once the receiver is registered and the page load has begun.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(ACTION_APP_READY));
    }

    private void addJavascriptInterfaces() {
        GsonJsonSerializer jsonSerializer = new GsonJsonSerializer();
        webView.addJavascriptInterface(new AndroidAppHost(this, logger), "AndroidAppHost");
        webView.addJavascriptInterface(new ShortcutHelper(this, jsonSerializer), "ShortcutHelper");
        webView.addJavascriptInterface(((MainApp) getApplication()).getConnectionManager().getCredentialManager(), "AndroidCredentialManager");
        webView.addJavascriptInterface(new MediaPlayerBridge(logger, this), "MediaPlayerBridge");
        webView.addJavascriptInterface(new AndroidSync(logger, this), "AndroidSync");
        webView.addJavascriptInterface(new CameraRoll(this), "CameraRoll");
        webView.addJavascriptInterface(new AndroidLocalDatabaseBridge(this, logger, jsonSerializer, webView), "AndroidLocalDatabaseBridge");
        webView.addJavascriptInterface(new AndroidFileRepository(this, logger), "AndroidFileRepository");
        webView.addJavascriptInterface(new AppSettings(this), "AppSettings");
        // Kept in a field because onResume and onDestroy forward lifecycle calls to it.
        chromecast = new Chromecast(this, webView, logger);
        webView.addJavascriptInterface(chromecast, "AndroidChromecast");
        webView.addJavascriptInterface(new ExoDownloadManager(this, logger), "ExoDownloadManager");
        // The activity itself is exposed, but the page can call only its @JavascriptInterface
        // methods: setPlayback, reportRemotePlayback and reportRemotePlaybackStopped.
        webView.addJavascriptInterface(this, "AndroidRemotePlayer");
    }

    /**
     * Sync and camera upload run every 15 minutes while sync is active, and camera upload also
     * when the device's photos or videos change.
     */
    private void scheduleBackgroundWork() {
        AppJobScheduler.createOrUpdatePeriodicWork(this, AppSyncWorker.class, AppSyncWorker.TAG, false);
        AppJobScheduler.createOrUpdatePeriodicWork(this, CameraUploadWorker.class, CameraUploadWorker.TAG, true);
        // Content-URI triggers need API 24 (N). They are scheduled only when at least one camera
        // upload server is set, and KEEP leaves a trigger that is already scheduled as it is.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && new AppSettings(this).getCameraUploadServers().length > 0) {
            AppJobScheduler.scheduleContentUriTriggerWork(this, CameraUploadWorker.class, CameraUploadWorker.TAG, true, ExistingWorkPolicy.KEEP);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this intent instead of the one that
        // launched the activity.
        setIntent(intent);
        handleIntent(intent, false);
    }

    /**
     * A push message that starts the activity reaches the page here; while the activity lives,
     * the push service's broadcast brings it instead.
     */
    private void handleIntent(Intent intent, boolean created) {
        if (intent == null) {
            return;
        }
        if ("ACTION_APPSHORTCUT".equals(intent.getAction())) {
            // The shortcut id is quoted into a JavaScript string literal; for example, id abc
            // gives the detail "abc".
            sendPageEvent("appshortcut", JSONObject.quote(intent.getStringExtra("shortcutid")));
        } else if (created && "FcmData".equals(intent.getAction())) {
            sendPageEvent("fcmdata", intent.getStringExtra("msg"));
        }
    }

    /**
     * Dispatches a document CustomEvent whose detail is the given JavaScript value.
     */
    private void sendPageEvent(String name, String detailJs) {
        // The name is quoted and the detail is inserted raw. Example: name command with detail
        // {command:"play"} produces document.dispatchEvent(new
        // CustomEvent("command",{detail:{command:"play"}}));
        webView.sendJavaScript("document.dispatchEvent(new CustomEvent(" + JSONObject.quote(name) + ",{detail:" + detailJs + "}));");
    }

    @Override
    protected void onResume() {
        super.onResume();
        webView.onResume();
        if (chromecast != null) {
            chromecast.onResume();
        }
        if (videoManager != null) {
            videoManager.onAppResume();
            LocalPlaybackMpv.attachSurface(videoManager, logger);
        }
        if (resumed) {
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(ACTION_APP_RESUME));
        }
        resumed = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (videoManager != null) {
            // The background-video setting is stored as a string, and parseBoolean treats anything
            // other than "true" (in any case), null included, as false.
            videoManager.onAppPause(Boolean.parseBoolean(new AppSettings(this).getBackgroundVideoEnabled()));
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (videoManager != null) {
            videoManager.onConfigurationChanged(newConfig);
        }
    }

    @Override
    protected void onDestroy() {
        // Unregistered first, so no broadcast can reach the views torn down below.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(pageReceiver);
        mediaBrowser.disconnect();
        if (videoManager != null) {
            videoManager.release();
        }
        chromecast.onDestroy();
        // The web view is destroyed only after chromecast, which was given it, has been shut down.
        webView.destroy();
        super.onDestroy();
    }

    private void onUiThread(Runnable action) {
        // On the main thread the action runs inline, so the caller sees its effect at once; from
        // any other thread it is posted.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            action.run();
        } else {
            runOnUiThread(action);
        }
    }

    /**
     * Starts MediaService; where the system refuses a background start, it starts in the
     * foreground and shows its notification.
     */
    public void tryStartService(Intent intent) {
        try {
            // startService throws IllegalStateException when the system refuses a background
            // start. The same intent is then reused with the startForeground extra added.
            startService(intent);
        } catch (IllegalStateException ex) {
            intent.putExtra("startForeground", true);
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * synchronized, so two threads calling at the same moment still create only one VideoManager.
     */
    public synchronized void ensureVideoManager() {
        if (videoManager == null) {
            videoManager = new VideoManager(this, logger);
        }
    }

    /**
     * Null until ensureVideoManager runs, which showVideo does.
     */
    public VideoManager getVideoManager() {
        return videoManager;
    }

    public boolean getIsPlaybackLocal() {
        return isPlaybackLocal;
    }

    /**
     * Every MediaService request from this class is built here: ACTION_CMD with the command name
     * as an extra, to which each caller adds its own extras.
     */
    private Intent serviceCommand(String command) {
        return new Intent(this, MediaService.class)
                .setAction(MediaService.ACTION_CMD)
                .putExtra(MediaService.CMD_NAME, command);
    }

    /**
     * Tells MediaService whether the local player or a remote one (playerId) plays; the page
     * calls it when it switches players, "chromecast" being its Cast player. Without a playerId,
     * the remote player the page last named plays again.
     */
    @JavascriptInterface
    public void setPlayback(boolean isLocal, String playerId) {
        isPlaybackLocal = isLocal;
        if (!isLocal) {
            // Example: setPlayback(false, "chromecast") stores chromecast, and a later
            // setPlayback(false, null) sends chromecast again. Local playback leaves
            // remotePlayerId as it is and sends the given playerId unchanged.
            remotePlayerId = playerId != null ? playerId : remotePlayerId;
            playerId = remotePlayerId;
        }
        tryStartService(serviceCommand(MediaService.SET_PLAYBACK)
                .putExtra("isLocalPlayer", isLocal)
                .putExtra("playerId", playerId));
    }

    /**
     * What the page's remote player plays (position and duration in ms, volume 0-100), for the
     * media session: the lock screen and media keys then drive that player.
     */
    @JavascriptInterface
    public void reportRemotePlayback(String itemId, String artist, String album, String title, String imageUrl, boolean isPaused,
                                     boolean canSeek, int position, int duration, int volume) {
        // Each call starts the service with a full snapshot of the remote player's state; nothing
        // is kept here between calls.
        tryStartService(serviceCommand(MediaService.ACTION_REPORT)
                .putExtra("itemId", itemId)
                .putExtra("artist", artist)
                .putExtra("album", album)
                .putExtra("title", title)
                .putExtra("imageUrl", imageUrl)
                .putExtra("isPaused", isPaused)
                .putExtra("canSeek", canSeek)
                .putExtra("position", position)
                .putExtra("duration", duration)
                .putExtra("volume", volume));
    }

    @JavascriptInterface
    public void reportRemotePlaybackStopped() {
        tryStartService(serviceCommand(MediaService.ACTION_REPORT_REMOTE_PLAYBACK_STOPPED));
    }

    /**
     * Used by the receiver for ACTION_SEND_MESSAGE; the string is run as JavaScript with no
     * change.
     */
    public void RespondToWebView(String javascript) {
        webView.sendJavaScript(javascript);
    }

    /**
     * A remote-control or media key command for the page's input handling.
     */
    public void sendCommand(String command) {
        // Example: command next gives the event "command" with detail {command:"next"}. quote
        // escapes quotes and backslashes in the command, so the detail stays a valid literal.
        sendPageEvent("command", "{command:" + JSONObject.quote(command) + "}");
    }

    public void setFullscreen(final boolean fullscreen) {
        // Window flags and system UI visibility are changed on the UI thread, and callers may be
        // on other threads.
        onUiThread(() -> {
            View decorView = getWindow().getDecorView();
            if (fullscreen) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                // With IMMERSIVE_STICKY, a swipe shows the bars for a moment and they hide again
                // while fullscreen stays on.
                decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
            } else {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                // SYSTEM_UI_FLAG_VISIBLE is 0, so this clears all three flags set above.
                decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
            }
        });
    }

    /**
     * Opens a link outside the app.
     */
    public void launchIntent(Uri uri, String mimeType) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, mimeType);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            // When no app handles the uri and type, the failure is only logged and the caller gets
            // no signal.
            logger.ErrorException("No app can open %s", ex, uri);
        }
    }

    /**
     * A certificate the user accepted before passes; otherwise the user is asked, and an
     * accepted one is kept for the page, the player and the API client alike.
     */
    public void handleSslError(SslError error, final Response<Boolean> response) {
        // Reaching the X509 certificate through SslCertificate needs API 29 (Q). Below that, or
        // when the error carries no certificate, the connection is refused at once.
        final X509Certificate certificate = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && error.getCertificate() != null
                ? error.getCertificate().getX509Certificate() : null;
        if (certificate == null) {
            response.onResponse(false);
            return;
        }
        // Checks against the certificates stored earlier through CertificateManager.accept.
        if (CertificateManager.isAccepted(this, certificate)) {
            response.onResponse(true);
            return;
        }
        // Each way out of the dialog answers exactly once: Connect stores the certificate and
        // allows the connection, while Cancel and dismissing the dialog both refuse it.
        new AlertDialog.Builder(this)
                .setTitle("Untrusted certificate")
                .setMessage("The server " + Uri.parse(error.getUrl()).getHost() + " shows a certificate that is not trusted: "
                        + certificate.getSubjectX500Principal().getName() + ". Connect anyway?")
                .setPositiveButton("Connect", (dialog, which) -> {
                    CertificateManager.accept(this, certificate);
                    response.onResponse(true);
                })
                .setNegativeButton("Cancel", (dialog, which) -> response.onResponse(false))
                .setOnCancelListener(dialog -> response.onResponse(false))
                .show();
    }

    /**
     * Playback failed on TLS: the certificate the page is shown with is trusted for playback too.
     */
    private void trustPageCertificate() {
        SslCertificate certificate = webView.getCurrentCertificate();
        // Also needs API 29 for getX509Certificate; when the page has no certificate, nothing is
        // stored.
        if (certificate != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && certificate.getX509Certificate() != null) {
            CertificateManager.accept(this, certificate.getX509Certificate());
        }
    }

    private void showVideo(Bundle extras) {
        ensureVideoManager();
        // Without extras the media source is null, and an empty or missing mediaSource string also
        // gives null through DeserializeFromString.
        MediaSourceInfo mediaSource = extras == null ? null
                : new GsonJsonSerializer().DeserializeFromString(extras.getString("mediaSource"), MediaSourceInfo.class);
        // Clears the views from any earlier video, so the frame holds at most one
        // AspectRatioFrameLayout.
        videoFrame.removeAllViews();
        AspectRatioFrameLayout aspectRatioFrame = new AspectRatioFrameLayout(this);
        videoFrame.addView(aspectRatioFrame, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        videoFrame.setVisibility(View.VISIBLE);
        // A new SurfaceView is created for each video and handed to VideoManager with the
        // aspect-ratio frame and its container.
        videoManager.onBeforePlayVideo(new SurfaceView(this), aspectRatioFrame, videoFrame, mediaSource);
    }

    private void hideVideo() {
        // The manager may not exist if no video was ever shown; either way the frame is cleared
        // and hidden.
        if (videoManager != null) {
            videoManager.onVideoDestroy();
        }
        videoFrame.removeAllViews();
        videoFrame.setVisibility(View.GONE);
    }
}
