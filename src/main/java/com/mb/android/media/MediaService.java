/*
 * Runs the media browser service that owns the single MediaSessionCompat, hands the browse tree
 * and voice search results to connecting clients, and passes every playback command to one
 * PlaybackManager. onCreate builds the MediaSource, BrowseTree, QueueManager, playback and
 * PlaybackManager, then creates the session and wires the session callback to the PlaybackManager.
 * Commands come in as ACTION_CMD start intents with a CMD_NAME extra, as media button intents, or
 * as session transport controls. PlaybackManager reports back through the PlaybackServiceCallback
 * methods, which update the session and the notification and start or stop the service. onDestroy
 * unregisters both receivers, stops playback, removes the notification and releases the session.
 */
package com.mb.android.media;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.Surface;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.media.MediaBrowserServiceCompat;
import androidx.media.session.MediaButtonReceiver;
import androidx.mediarouter.media.MediaRouter;

import com.google.android.gms.common.GoogleApiAvailability;
import com.mb.android.MainActivity;
import com.mb.android.MainApp;
import com.mb.android.apiinteraction.ApiClient;
import com.mb.android.apiinteraction.Response;
import com.mb.android.apiinteraction.android.ConnectionManager;
import com.mb.android.apiinteraction.android.GsonJsonSerializer;
import com.mb.android.logging.AppLogger;
import com.mb.android.model.dto.BaseItemDto;
import com.mb.android.model.logging.ILogger;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * This class provides a MediaBrowser through a service. It exposes the media library to a browsing
 * client, through the onGetRoot and onLoadChildren methods. It also creates a MediaSession and
 * exposes it through its MediaSession.Token, which allows the client to create a MediaController
 * that connects to and send control commands to the MediaSession remotely.
 */
public class MediaService extends MediaBrowserServiceCompat implements PlaybackManager.PlaybackServiceCallback {

    /**
     * Values of the CMD_NAME extra that onStartCommand matches when the intent action is
     * ACTION_CMD; a few other command names are matched there as string literals.
     */
    public static final String CMD_PAUSE = "CMD_PAUSE";
    /**
     * Intent action that sends a start intent into the command dispatch in onStartCommand; an
     * intent with any other action goes to MediaButtonReceiver instead.
     */
    public static final String ACTION_CMD = "com.example.android.uamp.ACTION_CMD";
    public static final String SET_VIDEO_ENABLED = "SET_VIDEO_ENABLED";
    public static final String SET_PLAYBACK = "SET_PLAYBACK";
    public static final String ATTACH_SURFACE = "ATTACH_SURFACE";
    public static final String DETACH_SURFACE = "DETACH_SURFACE";
    public static final String HANDLE_CONFIGURATION_CHANGED = "HANDLE_CONFIGURATION_CHANGED";
    public static final String HANDLE_APP_PAUSE = "HANDLE_APP_PAUSE";
    public static final String HANDLE_DISPLAY_MODE_CHANGED = "HANDLE_DISPLAY_MODE_CHANGED";
    public static final String HANDLE_SURFACE_CHANGED = "HANDLE_SURFACE_CHANGED";
    public static final String ACTION_REPORT = "com.example.android.uamp.ACTION_REPORT";
    public static final String ACTION_REPORT_REMOTE_PLAYBACK_STOPPED = "com.example.android.uamp.ACTION_REPORT_REMOTE_PLAYBACK_STOPPED";
    public static final String CMD_STOP_CASTING = "CMD_STOP_CASTING";
    /**
     * Extra key holding the command string that onStartCommand reads from every start intent.
     */
    public static final String CMD_NAME = "CMD_NAME";
    /**
     * Action of the local broadcasts sent by messenger.sendMessage, with the text under the
     * "message" extra.
     */
    public static final String ACTION_SEND_MESSAGE = "com.mb.android.ACTION_SEND_MESSAGE";


    /**
     * Action of the local broadcasts sent by messenger.sendCommand, with the text under the
     * "command" extra.
     */
    public static final String ACTION_SEND_COMMAND = "com.mb.android.ACTION_SEND_COMMAND";

    public static final String ACTION_START_PLAYBACK = "com.mb.android.ACTION_START_PLAYBACK";
    public static final String EXTRA_PLAYER_ID = "com.mb.android.EXTRA_PLAYER_ID";
    private static final int STOP_DELAY = 30000;

    /**
     * Media id of the root returned to allowed callers; MEDIA_ID_EMPTY_ROOT is returned to callers
     * the PackageValidator rejects, and onLoadChildren answers it with an empty list.
     */
    public static final String MEDIA_ID_ROOT = "__ROOT__";
    public static final String MEDIA_ID_EMPTY_ROOT = "__EMPTY_ROOT__";
    public static final String MEDIA_ID_MUSIC = "__MUSIC__";
    public static final String MEDIA_ID_FOLDERS = "__FOLDERS__";
    public static final String MEDIA_ID_PLAYLIST = "__PLAYLIST__";


    // Extra on MediaSession that contains the Cast device name currently connected to
    public static final String EXTRA_CONNECTED_CAST = "com.example.android.uamp.CAST_NAME";

    /**
     * Same value as the PlaybackStateCompat action flag, published on this class.
     */
    public static final long ACTION_SET_PLAYBACK_SPEED = PlaybackStateCompat.ACTION_SET_PLAYBACK_SPEED;

    /**
     * Shared by the browse tree, the PlaybackManager and onSearch, so browsing, playback and
     * search read the same library source.
     */
    private MediaSource mediaSource;
    private BrowseTree browseTree;

    private ConnectionManager connectionManager;


    /**
     * Receives almost every command: session callbacks, start-intent commands, stop requests and
     * car-mode changes. It is built in onCreate before the session exists.
     */
    private PlaybackManager mPlaybackManager;


    /**
     * Created in onCreate, made active on playback start, made inactive on playback stop, and
     * released in onDestroy.
     */
    private MediaSessionCompat mSession;

    /**
     * Shows the playback notification; it is started from onNotificationRequired or by the
     * "startForeground" extra, and stopped in onDestroy.
     */
    private MediaNotificationManager mMediaNotificationManager;

    /**
     * Holds the slot reservation and theme flags that onCreate sets on the session extras.
     */
    private Bundle mSessionExtras;

    /**
     * Given to the playback and the PlaybackManager so they can reach the UI. Each call sends a
     * LocalBroadcastManager broadcast, so only receivers registered in this process through
     * LocalBroadcastManager get it.
     */
    private final UIMessenger messenger = new UIMessenger() {
        @Override
        public void sendCommand(String command) {
            Intent intent = new Intent(ACTION_SEND_COMMAND);
            intent.putExtra("command", command);
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
        }

        @Override
        public void sendMessage(String message) {
            Intent intent = new Intent(ACTION_SEND_MESSAGE);
            intent.putExtra("message", message);
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
        }
    };
    private MediaRouter mMediaRouter;
    private BroadcastReceiver mMediaNotificationReceiver;
    private BroadcastReceiver mCarConnectionReceiver;

    /**
     * Set from the car UI mode in onCreate and onPlaybackStart, and from the car connection
     * broadcast.
     */
    private boolean mIsConnectedToCar;
    private ILogger logger;
    private PackageValidator mPackageValidator;

    /**
     * Catches and logs any exception from the PlaybackManager, so a failing pause never escapes
     * onStartCommand.
     */
    private void handlePauseRequest() {
        try {
            mPlaybackManager.handlePauseRequest();
        } catch (Exception ex) {
            logger.ErrorException("Error in playbackManager.handlePauseRequest", ex);
        }
    }

    /**
     * Called with destroy=true from the stop broadcast and with destroy=false from onDestroy. The
     * PlaybackManager always receives true as its second argument. Exceptions are logged, not
     * rethrown.
     */
    private void handleStopRequest(boolean destroy) {
        logger.Info("MediaService.handleStopRequest");
        try {
            mPlaybackManager.handleStopRequest(destroy, true);
        } catch (Exception ex) {
            logger.ErrorException("Error in playbackManager.handleStopRequest", ex);
        }

    }

    /**
     * Listens for the car media connection status broadcast and keeps mIsConnectedToCar and the
     * PlaybackManager's car flag in step with it.
     */
    private void registerCarConnectionReceiver() {
        logger.Info("MediaService.registerCarConnectionReceiver");
        IntentFilter filter = new IntentFilter("com.google.android.gms.car.media.STATUS");
        mCarConnectionReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String connectionEvent = intent.getStringExtra("media_connection_status");
                // Only the exact value "media_connected" counts as connected. A missing extra
                // gives null, and null or any other value sets the flag to false.
                mIsConnectedToCar = "media_connected".equals(connectionEvent);
                mPlaybackManager.setIsCarPlay(mIsConnectedToCar);
                logger.Info("Connection event to Android Auto: ", connectionEvent,
                        " isConnectedToCar=", mIsConnectedToCar);
            }
        };
        // Registered on the service context, so it stays active until
        // unregisterCarConnectionReceiver runs in onDestroy.
        registerReceiver(mCarConnectionReceiver, filter);
    }

    /**
     * A "com.emby.stop" broadcast stops playback with destroy=true, through the same path used for
     * other stop requests.
     */
    private void registerMediaNotificationReceiver() {
        logger.Info("MediaService.registerMediaNotificationReceiver");
        IntentFilter filter = new IntentFilter("com.emby.stop");
        mMediaNotificationReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                handleStopRequest(true);
            }
        };
        registerReceiver(mMediaNotificationReceiver, filter);
    }


    /**
     * Called only from onDestroy. unregisterReceiver throws IllegalArgumentException for a
     * receiver that is not registered, so it depends on the registration done in onCreate.
     */
    private void unregisterCarConnectionReceiver() {
        unregisterReceiver(mCarConnectionReceiver);
    }

    private void unregisterMediaNotificationReceiver() {
        unregisterReceiver(mMediaNotificationReceiver);
    }

    /**
     * Exceptions from the PlaybackManager are logged, so onCreate goes on to create the
     * notification manager and the receivers.
     */
    private void updatePlaybackState(int errorCode, String messageToSendToUi) {
        try {
            mPlaybackManager.updatePlaybackState(errorCode, messageToSendToUi);
        } catch (Exception ex) {
            logger.ErrorException("Error in playbackManager.updatePlaybackState", ex);
        }

    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Casts the application context to MainApp. Any other Application class would make this
        // throw ClassCastException and fail service creation.
        MainApp app = (MainApp) getApplication().getApplicationContext();

        connectionManager = app.getConnectionManager();

        logger = AppLogger.getLogger(getApplicationContext());

        logger.Info("MediaService.onCreate");

        // The order matters: BrowseTree takes the MediaSource built on this line, and both are
        // needed by the PlaybackManager and the search code below.
        mediaSource = new MediaSource(this, logger);
        browseTree = new BrowseTree(this, logger, mediaSource);
        mPackageValidator = new PackageValidator(this);

        // The listener reads mSession each time it is called, not when it is built. Because the
        // session is only assigned further down, the QueueManager must not report metadata or
        // queue changes before onCreate reaches the session setup.
        QueueManager queueManager = new QueueManager(new QueueManager.MetadataUpdateListener() {
            @Override
            public void onMetadataChanged(MediaMetadataCompat metadata) {
                try {
                    logger.Info("QueueManager.MetadataUpdateListener.onMetadataChanged");
                    mSession.setMetadata(metadata);
                } catch (Exception ex) {
                    logger.ErrorException("Error in MediaSession.setMetadata", ex);
                }
            }

            @Override
            public void onQueueUpdated(String title, List<MediaSessionCompat.QueueItem> newQueue) {
                logger.Info("QueueManager.MetadataUpdateListener.onQueueUpdated");
                mSession.setQueue(newQueue);
                // A null title leaves the session's previous queue title in place; only the queue
                // list is replaced.
                if (title != null) {
                    mSession.setQueueTitle(title);
                }
            }
        }, new GsonJsonSerializer(), logger);

        // Reads the car UI mode once here; its negation is passed as the last
        // ForwardingLocalPlayback argument, so it is fixed for that playback instance.
        mIsConnectedToCar = CarHelper.isCarUiMode(this);

        ForwardingLocalPlayback playback = new ForwardingLocalPlayback(getApplicationContext(), logger, messenger, !mIsConnectedToCar);

        // Passing this service as the PlaybackServiceCallback is what routes onPlaybackStart,
        // onPlaybackStop, onNotificationRequired and onPlaybackStateUpdated back here.
        mPlaybackManager = new PlaybackManager(this, getResources(), queueManager, mediaSource, playback, messenger, logger);

        // Start a new MediaSession
        logger.Info("MediaService starting a new MediaSession");
        mSession = new MediaSessionCompat(this, "MediaService");
        // In order for the Android Auto app to connect, setSessionToken() needs to be
        // called with a non-null parameter!!!
        setSessionToken(mSession.getSessionToken());
        // Session transport controls from notifications, media buttons and remote controllers all
        // go to the PlaybackManager's callback.
        mSession.setCallback(mPlaybackManager.getMediaSessionCallback());
        // These flags ask the session to receive media button events and transport controls.
        mSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS |
                MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
        mSession.setActive(true);

        Context context = getApplicationContext();
        // Tapping the session UI opens MainActivity. FLAG_UPDATE_CURRENT makes an existing
        // matching PendingIntent take the extras of this intent.
        Intent intent = new Intent(context, MainActivity.class);
        PendingIntent pi = PendingIntent.getActivity(context, 99 /*request code*/,
                intent, PendingIntent.FLAG_UPDATE_CURRENT);
        mSession.setSessionActivity(pi);

        // The bundle is filled by the helpers below and then set on the session, so a connected
        // controller can read the slot reservation and theme flags.
        mSessionExtras = new Bundle();

        logger.Info("MediaService setting up CarHelper and WearHelper");
        CarHelper.setSlotReservationFlags(mSessionExtras, true, true, true);
        WearHelper.setSlotReservationFlags(mSessionExtras, true, true);
        WearHelper.setUseBackgroundFromTheme(mSessionExtras, true);
        mSession.setExtras(mSessionExtras);

        // Passes the car mode read from the current UI mode to the PlaybackManager before the
        // first car connection broadcast arrives.
        mPlaybackManager.setIsCarPlay(CarHelper.isCarUiMode(this));

        logger.Info("MediaService calling updatePlaybackState");
        // Publishes a first playback state with an unknown-error code and no UI message, so the
        // session has a state before any playback starts.
        updatePlaybackState(PlaybackStateCompat.ERROR_CODE_UNKNOWN_ERROR, null);

        logger.Info("MediaService creating MediaNotificationManager");
        // A RemoteException here is rethrown as IllegalStateException, so service creation fails
        // instead of running without a notification manager.
        try {
            mMediaNotificationManager = new MediaNotificationManager(this, logger);
        } catch (RemoteException e) {
            throw new IllegalStateException("Could not create a MediaNotificationManager", e);
        }

        GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);


        logger.Info("MediaService getting MediaRouter");
        mMediaRouter = MediaRouter.getInstance(getApplicationContext());

        // The receivers are registered last, after the PlaybackManager they call into has been
        // built.
        registerCarConnectionReceiver();
        registerMediaNotificationReceiver();
    }

    /**
     * Callback method called from PlaybackManager whenever the music is stopped.
     */
    @Override
    public void onPlaybackStop() {
        logger.Info("MediaService.onPlaybackStop");
        // Clears the session's metadata and queue, then makes the session inactive.
        // stopForeground(true) removes the notification, and stopSelf ends the started state, so
        // the service can be destroyed once no client is bound.
        mSession.setMetadata(null);
        mSession.setQueue(null);
        mSession.setActive(false);
        stopForeground(true);
        stopSelf();
    }

    /**
     * Callback method called from PlaybackManager whenever the music starts playing.
     */
    @Override
    public void onPlaybackStart() {

        // Makes the session active again, since onPlaybackStop may have turned it off.
        mSession.setActive(true);

        mIsConnectedToCar = CarHelper.isCarUiMode(this);

        try {
            // Putting the service in the started state keeps it alive after browsing clients
            // unbind. Android can refuse background service starts with IllegalStateException;
            // that case is only logged.
            startService(new Intent(getApplicationContext(), MediaService.class));
        } catch (IllegalStateException ex) {
            logger.ErrorException("Error in onPlaybackStart", ex);
        }
    }

    @Override
    public void onNotificationRequired() {
        // Starts the notification with false; onStartCommand passes true when the intent carries
        // "startForeground".
        mMediaNotificationManager.startNotification(false);
    }

    @Override
    public void onPlaybackStateUpdated(PlaybackStateCompat newState) {
        try {
            // Pushes the PlaybackManager's new state to controllers; any exception from the
            // session is logged.
            mSession.setPlaybackState(newState);
        } catch (Exception ex) {
            logger.ErrorException("Error in mediaSession.setPlaybackState", ex);
        }
    }

    /**
     * Dispatches start intents. The first five command checks use case-sensitive equals, and every
     * later one uses equalsIgnoreCase. A null command fails all the equals checks and is stopped
     * by the explicit null branch, before command.equalsIgnoreCase could throw. An unknown command
     * falls through all branches and is ignored. Example: CMD_NAME "attach_surface" matches
     * ATTACH_SURFACE because of the case-insensitive check.
     */
    @Override
    public int onStartCommand(Intent startIntent, int flags, int startId) {

        // START_STICKY restarts can give a null intent, and then nothing is dispatched.
        if (startIntent != null) {
            String action = startIntent.getAction();
            String command = startIntent.getStringExtra(CMD_NAME);

            if (ACTION_CMD.equals(action)) {
                if (CMD_PAUSE.equals(command)) {
                    handlePauseRequest();
                } else if (CMD_STOP_CASTING.equals(command)) {
                    // Stop casting is not handled here
                } else if (SET_PLAYBACK.equals(command)) {
                    // The player is local when the extra is missing; the PlaybackManager receives
                    // the negation, so by default it gets false together with the player id and
                    // the session.
                    boolean isLocalPlayer = startIntent.getBooleanExtra("isLocalPlayer", true);
                    String playerId = startIntent.getStringExtra("playerId");
                    mPlaybackManager.setPlayback(!isLocalPlayer, playerId, mSession);
                } else if (ACTION_REPORT_REMOTE_PLAYBACK_STOPPED.equals(command)) {
                    mPlaybackManager.reportRemotePlaybackStopped();
                } else if (ACTION_REPORT.equals(command)) {
                    mPlaybackManager.reportRemotePlayback(startIntent);
                    // After the PlaybackManager records remote playback, onPlaybackStart
                    // reactivates the session and starts the service.
                    onPlaybackStart();
                } else if (SET_VIDEO_ENABLED.equalsIgnoreCase(command)) {

                    boolean mustHaveVideo = startIntent.getBooleanExtra("checkHasVideo", false);
                    // With "checkHasVideo" true and no "Video" media in the PlaybackManager, the
                    // enable or disable request is dropped; otherwise "enabled" is applied, and it
                    // defaults to true.
                    if (mustHaveVideo && !mPlaybackManager.hasMedia("Video")) {
                        // Do nothing
                    } else {
                        mPlaybackManager.setVideoOutputEnabled(startIntent.getBooleanExtra("enabled", true));
                    }
                } else if (command == null) {
                    // No command to dispatch
                } else if (command.equalsIgnoreCase(ATTACH_SURFACE)) {
                    // A missing "surface" extra gives null, which is passed on to attachSurface
                    // unchecked.
                    Surface surface = startIntent.getParcelableExtra("surface");
                    mPlaybackManager.attachSurface(surface);
                } else if (command.equalsIgnoreCase(HANDLE_CONFIGURATION_CHANGED)) {
                    mPlaybackManager.onConfigurationChanged();
                } else if (command.equalsIgnoreCase(DETACH_SURFACE)) {
                    mPlaybackManager.detachSurface();
                } else if (command.equalsIgnoreCase("destroyPlayer")) {
                    String playerId = startIntent.getStringExtra(EXTRA_PLAYER_ID);
                    mPlaybackManager.destroyPlayer(playerId);
                } else if (command.equalsIgnoreCase(HANDLE_APP_PAUSE)) {
                    boolean continuePlayback = startIntent.getBooleanExtra("continuePlayback", false);
                    mPlaybackManager.handleAppPause(continuePlayback);
                } else if (command.equalsIgnoreCase("playMedia")) {
                    // The whole extras bundle goes to the PlaybackManager, including CMD_NAME and
                    // any other keys on the intent.
                    mPlaybackManager.playFromExtrasBundle(startIntent.getExtras());
                } else if (command.equalsIgnoreCase("playAudioPlaylist")) {
                    String items = startIntent.getStringExtra("items");
                    int startIndex = startIntent.getIntExtra("startIndex", 0);
                    // Items arrive as one string with a start index that defaults to 0; the full
                    // extras go along as well.
                    mPlaybackManager.playMediaPlaylist(items, startIndex, startIntent.getExtras());
                } else if (command.equalsIgnoreCase("setVideoAspectRatio")) {
                    mPlaybackManager.setVideoAspectRatio(startIntent.getStringExtra("value"));
                } else if (command.equalsIgnoreCase("setAudioStreamIndex")) {
                    // A missing "index" extra gives -1, and both stream index setters receive that
                    // value unchanged.
                    mPlaybackManager.setAudioStreamIndex(startIntent.getIntExtra("index", -1));
                }
                else if (command.equalsIgnoreCase("setSubtitleStreamIndex")) {
                    mPlaybackManager.setSubtitleStreamIndex(startIntent.getIntExtra("index", -1));
                }
                else if (command.equalsIgnoreCase("com.emby.playpause")) {
                    mPlaybackManager.handlePlayPauseRequest();
                } else if (command.equalsIgnoreCase(HANDLE_SURFACE_CHANGED)) {
                    // Each of format, width and height defaults to -1 when its extra is missing.
                    mPlaybackManager.surfaceChanged(startIntent.getIntExtra("format", -1), startIntent.getIntExtra("width", -1), startIntent.getIntExtra("height", -1));
                } else if (command.equalsIgnoreCase(HANDLE_DISPLAY_MODE_CHANGED)) {
                    mPlaybackManager.displayModeChanged();
                }
                else if (command.equalsIgnoreCase("com.emby.next")) {
                    mPlaybackManager.skipToNext();
                }
                else if (command.equalsIgnoreCase("com.emby.prev")) {
                    mPlaybackManager.skipToPrevious();
                }
                else if (command.equalsIgnoreCase("playAtIndex")) {
                    // A missing index gives 0 here, so "playAtIndex" with no extra skips to the
                    // first item, while "removePlaylistItem" below gets -1.
                    mPlaybackManager.skipToIndex(startIntent.getIntExtra("index",0));
                }
                else if (command.equalsIgnoreCase("movePlaylistItem")) {
                    int oldIndex = startIntent.getIntExtra("oldIndex",0);
                    int newIndex = startIntent.getIntExtra("newIndex",0);
                    // Both indexes default to 0, so a move with no extras passes 0 and 0.
                    mPlaybackManager.movePlaylistItem(oldIndex, newIndex);
                }
                else if (command.equalsIgnoreCase("removePlaylistItem")) {
                    int index = startIntent.getIntExtra("index",-1);
                    mPlaybackManager.removePlaylistItem(index);
                }
                else if (command.equalsIgnoreCase("queueItems")) {
                    String items = startIntent.getStringExtra("items");
                    boolean queueNext = startIntent.getBooleanExtra("queueNext",false);
                    // queueNext defaults to false when the extra is missing.
                    mPlaybackManager.queueItems(items,queueNext);
                }else if (command.equalsIgnoreCase("setRepeatMode")) {
                    String mode = startIntent.getStringExtra("mode");
                    mPlaybackManager.setRepeatMode(mode);
                }else if (command.equalsIgnoreCase("setPlaybackRate")) {
                    // A missing rate extra gives 0, which is passed to the PlaybackManager as is.
                    float rate = startIntent.getFloatExtra("rate",0);
                    mPlaybackManager.setPlaybackRate(rate);
                }else if (command.equalsIgnoreCase("setSubtitleOffset")) {
                    long offset = startIntent.getLongExtra("offset",0);
                    // The offset defaults to 0, so setSubtitleOffset with no extra sets 0 and
                    // incrementSubtitleOffset adds 0.
                    mPlaybackManager.setSubtitleOffset(offset);
                }else if (command.equalsIgnoreCase("incrementSubtitleOffset")) {
                    long offset = startIntent.getLongExtra("offset",0);
                    mPlaybackManager.incrementSubtitleOffset(offset);
                }
                else if (command.equalsIgnoreCase("seekRelative")) {
                    long offset = startIntent.getLongExtra("offsetMs",0);
                    // The relative seek reads "offsetMs", not "offset" like the subtitle commands.
                    mPlaybackManager.seekRelative(offset);
                }

                // Checked after any ACTION_CMD intent, including ones with a null or unknown
                // command, so an intent can start the notification without running a command.
                if (startIntent.getBooleanExtra("startForeground", false)) {
                    mMediaNotificationManager.startNotification(true);
                }
            } else {
                // Try to handle the intent as a media button event wrapped by MediaButtonReceiver
                MediaButtonReceiver.handleIntent(mSession, startIntent);
            }
        }
        // START_STICKY asks the system to recreate the service after it is killed, which is why a
        // null start intent is handled above.
        return START_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Only calls super; removing the task has no extra effect here.
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {
        logger.Info("MediaService.onDestroy");

        // Receivers are unregistered first, so a stop broadcast or a car status change cannot
        // reach the PlaybackManager while it is being torn down.
        unregisterCarConnectionReceiver();
        unregisterMediaNotificationReceiver();

        // Each teardown step has its own try, so a failure in stopping playback or the
        // notification still lets the session be released.
        try {
            handleStopRequest(false);
        } catch (Exception ex) {
            logger.ErrorException("Error in handleStopRequest", ex);
        }

        try {
            mMediaNotificationManager.stopNotification();
        } catch (Exception ex) {
            logger.ErrorException("Error in stopNotification", ex);
        }

        try {
            mSession.release();
        } catch (Exception ex) {
            logger.ErrorException("Error releasing media session", ex);
        }

        // browseTree.release is not inside a try, so an exception here ends onDestroy before the
        // final log line.
        browseTree.release();

        logger.Info("MediaService.onDestroy complete");
    }

    @Override
    public BrowserRoot onGetRoot(@NonNull String clientPackageName, int clientUid,
                                 Bundle rootHints) {
        // Callers that the PackageValidator rejects get the empty root with no extras, so they
        // cannot browse anything.
        logger.Info("MediaService.onGetRoot");
        // To ensure you are not allowing any arbitrary app to browse your app's contents, you
        // need to check the origin:
        if (!mPackageValidator.isCallerAllowed(this, clientPackageName, clientUid)) {
            // If the request comes from an untrusted package, return an empty browser root.
            return new MediaBrowserServiceCompat.BrowserRoot(MEDIA_ID_EMPTY_ROOT, null);
        }

        // The return values of both package checks are not used.
        CarHelper.isValidCarPackage(clientPackageName);
        WearHelper.isValidWearCompanionPackage(clientPackageName);

        Bundle extras = new Bundle();

        // Root hints tell browsing clients that tabs, content styles and media search are
        // supported.
        extras.putBoolean(MediaSource.TABS_OPT_IN_HINT, true);
        extras.putBoolean(MediaSource.CONTENT_STYLE_SUPPORTED, true);
        extras.putBoolean(MediaSource.EXTRA_MEDIA_SEARCH_SUPPORTED, true);

        // Browsable items as grid, playable items as list
        extras.putInt(MediaSource.CONTENT_STYLE_BROWSABLE_HINT, MediaSource.CONTENT_STYLE_GRID_ITEM_HINT_VALUE);
        extras.putInt(MediaSource.CONTENT_STYLE_PLAYABLE_HINT, MediaSource.CONTENT_STYLE_LIST_ITEM_HINT_VALUE);

        return new BrowserRoot(MEDIA_ID_ROOT, extras);

    }

    @Override
    public void onLoadChildren(@NonNull final String parentMediaId,
                               @NonNull final Result<List<MediaBrowserCompat.MediaItem>> result) {

        logger.Info("MediaService.OnLoadChildren: parentMediaId=%s", parentMediaId);

        // The empty root given to rejected callers always answers with an empty list and never
        // reaches the BrowseTree.
        if (MEDIA_ID_EMPTY_ROOT.equals(parentMediaId)) {
            result.sendResult(new ArrayList<MediaBrowserCompat.MediaItem>());
            return;
        }

        // Results may arrive asynchronously; detach if they were not sent synchronously
        final AtomicBoolean resultsSent = new AtomicBoolean(false);

        // The flag is set before sendResult in both paths, so the check after getChildren can tell
        // whether the answer came synchronously.
        Response<List<MediaBrowserCompat.MediaItem>> response = new Response<List<MediaBrowserCompat.MediaItem>>() {
            @Override
            public void onResponse(List<MediaBrowserCompat.MediaItem> children) {
                resultsSent.set(true);
                result.sendResult(children);
            }

            @Override
            public void onError(Exception exception) {
                resultsSent.set(true);
                // Result.sendResult throws IllegalStateException if this result was already sent;
                // that throw is swallowed, so an error after a response does nothing more.
                try {
                    result.sendResult(new ArrayList<MediaBrowserCompat.MediaItem>());
                } catch (IllegalStateException ex) {

                }
            }
        };

        // getChildren may answer at once, inside this call, or later from another thread.
        browseTree.getChildren(parentMediaId, response);


        // MediaBrowserServiceCompat needs either sendResult or detach before onLoadChildren
        // returns; detach is called only when no answer has come yet, because detaching after
        // sendResult throws.
        if (!resultsSent.get()) {
            result.detach();
        }
    }

    @Override
    public void onSearch(@NonNull final String query, Bundle extras,
                         @NonNull final Result<List<MediaBrowserCompat.MediaItem>> result) {
        logger.Info("MediaService.onSearch: query='%s'", query);

        // An empty query returns the BrowseTree root items instead of running a search.
        if (query.isEmpty()) {
            result.sendResult(browseTree.getRoot());
            return;
        }

        String queryTitle = null;
        String queryArtist = null;
        String queryAlbum = null;
        String queryGenre = null;
        String queryPlaylist = null;

        // Reads the title, artist, album, genre and playlist keys of the standard voice search
        // extras; each stays null when the bundle or the key is missing.
        if (extras != null) {
            queryTitle = extras.getString("android.intent.extra.title");
            queryArtist = extras.getString("android.intent.extra.artist");
            queryAlbum = extras.getString("android.intent.extra.album");
            queryGenre = extras.getString("android.intent.extra.genre");
            queryPlaylist = extras.getString("android.intent.extra.playlist");
        }

        // Execute the search asynchronously; sendResult() is called once, from the
        // SearchResultCallback defined below.

        final ApiClient apiClient = connectionManager.getLastUsedApiClient();

        // Same synchronous-or-later pattern as onLoadChildren: the flag decides whether detach is
        // needed after the search call returns.
        final AtomicBoolean resultsSent = new AtomicBoolean(false);

        mediaSource.getAllSearchResults(apiClient, query, queryTitle, queryArtist, queryAlbum, queryGenre, queryPlaylist, new MediaSource.SearchResultCallback() {
            @Override
            public void onAllUpdated(List<BaseItemDto> songsResult, List<BaseItemDto> artistResult, List<BaseItemDto> albumResult, List<BaseItemDto> playlistResult) {
                List<MediaBrowserCompat.MediaItem> res = new ArrayList<>();

                // Converts each result list to metadata with the same ApiClient that ran the
                // search, so that client's server context is used.
                List<MediaMetadataCompat> playlistMetadata = MediaSource.convertToMetadataList(apiClient, playlistResult);
                List<MediaMetadataCompat> artistMetadata = MediaSource.convertToMetadataList(apiClient, artistResult);
                List<MediaMetadataCompat> albumMetadata = MediaSource.convertToMetadataList(apiClient, albumResult);
                List<MediaMetadataCompat> songMetadata = MediaSource.convertToMetadataList(apiClient, songsResult);

                // Results are grouped in a fixed order of playlists, artists, albums, then songs.
                // Each item gets a group title hint, so a client can show headers. The first three
                // groups are browsable and songs are playable. Example: one playlist and two songs
                // give three items, with the playlist first.
                for (MediaMetadataCompat track : playlistMetadata) {
                    Bundle extras = new Bundle();
                    extras.putString(MediaSource.EXTRA_CONTENT_STYLE_GROUP_TITLE_HINT, "Playlists");
                    MediaDescriptionCompat media = MediaSource.descriptionFromMetadata(track, extras);
                    res.add(new MediaBrowserCompat.MediaItem(media, MediaBrowserCompat.MediaItem.FLAG_BROWSABLE));
                }

                for (MediaMetadataCompat track : artistMetadata) {
                    Bundle extras = new Bundle();
                    extras.putString(MediaSource.EXTRA_CONTENT_STYLE_GROUP_TITLE_HINT, "Artists");
                    MediaDescriptionCompat media = MediaSource.descriptionFromMetadata(track, extras);
                    res.add(new MediaBrowserCompat.MediaItem(media, MediaBrowserCompat.MediaItem.FLAG_BROWSABLE));
                }

                for (MediaMetadataCompat track : albumMetadata) {
                    Bundle extras = new Bundle();
                    extras.putString(MediaSource.EXTRA_CONTENT_STYLE_GROUP_TITLE_HINT, "Albums");
                    MediaDescriptionCompat media = MediaSource.descriptionFromMetadata(track, extras);
                    res.add(new MediaBrowserCompat.MediaItem(media, MediaBrowserCompat.MediaItem.FLAG_BROWSABLE));
                }

                for (MediaMetadataCompat track : songMetadata) {
                    Bundle extras = new Bundle();
                    extras.putString(MediaSource.EXTRA_CONTENT_STYLE_GROUP_TITLE_HINT, "Songs");
                    MediaDescriptionCompat media = MediaSource.descriptionFromMetadata(track, extras);
                    res.add(new MediaBrowserCompat.MediaItem(media, MediaBrowserCompat.MediaItem.FLAG_PLAYABLE));
                }

                resultsSent.set(true);
                // When all four lists are empty, null is sent instead of an empty list.
                result.sendResult(res.isEmpty() ? null : res);
            }

            @Override
            public void onError(Exception exception) {
                resultsSent.set(true);
                // A failed search also sends null, the same answer as an empty search.
                result.sendResult(null);
            }
        });

        // Detaches only when the callback has not already sent the result during
        // getAllSearchResults.
        if (!resultsSent.get()) {
            result.detach();
        }
    }

    /**
     * Lets the playback code send command and message strings to the UI; the service's
     * implementation is the local broadcast messenger above.
     */
    public interface UIMessenger {
        void sendCommand(String command);

        void sendMessage(String message);
    }
}
