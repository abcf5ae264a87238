/*
 * Plays media for the Playback interface through the mpv native library, keeping a map from each
 * filename handed to mpv to its MediaMetadataCompat so that mpv playlist positions can be turned
 * back into metadata. Either play method first runs initMpv, which takes audio focus, registers
 * the noisy-audio receiver, starts mpv with the PlayerListener, applies options and subtitle
 * styles, and takes wifi and wake locks; files are then loaded or appended and playback is
 * unpaused. Control methods become mpv commands or property writes, and most of them return early
 * when MPVInstance.IsInitialized is false. PlayerListener receives mpv events, updates mLastState
 * and mPositionMs, and passes status, metadata and completion to the Callback.
 * configurePlayerState turns focus changes into pause, duck or resume, and destroyPlayer or stop
 * undo the setup.
 */
package com.mb.android.media.mpv;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.os.PowerManager;
import android.provider.DocumentsContract;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.mb.android.apiinteraction.android.GsonJsonSerializer;
import com.mb.android.media.MediaService;
import com.mb.android.media.PlayQueueState;
import com.mb.android.media.Playback;
import com.mb.android.media.VideoManager;
import com.mb.android.model.dlna.SubtitleDeliveryMethod;
import com.mb.android.model.dto.BaseItemDto;
import com.mb.android.model.dto.MediaSourceInfo;
import com.mb.android.model.entities.MediaStream;
import com.mb.android.model.entities.MediaStreamType;
import com.mb.android.model.extensions.StringHelper;
import com.mb.android.model.logging.ILogger;
import com.mb.android.model.media.SubtitleStyles;
import com.mb.android.model.media.SubtitleTextSize;
import com.mb.android.model.serialization.IJsonSerializer;
import com.mb.android.sync.AppSettings;

import is.xyz.mpv.MPVLib;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Shared state: mLastState and mPositionMs are written both by control methods and by
 * PlayerListener events, and mMediaMetadata links mpv filenames to metadata for every lookup.
 */
public final class LocalPlaybackMpv implements Playback {

    /**
     * The three focus levels held in mCurrentAudioFocusState are only ever compared for equality,
     * so their numeric order has no meaning.
     */
    private static final int AUDIO_FOCUSED = 2;
    private static final int AUDIO_NO_FOCUS_CAN_DUCK = 1;
    private static final int AUDIO_NO_FOCUS_NO_DUCK = 0;
    // The volume we set the media player to when we lose audio focus, but are
    // allowed to reduce
    // the volume instead of stopping playback.
    public final static int VOLUME_DUCK = 35;
    // The volume we set the media player when we have audio focus.
    public static final int VOLUME_NORMAL = 100;
    /**
     * May be null; each PlayerListener callback checks it before calling.
     */
    private Callback mCallback;
    /**
     * Set only in onPlaylistPosUpdate when a callback exists, and passed to onCompletion when
     * playback ends or mpv shuts down.
     */
    private MediaMetadataCompat mCurrentItem;
    // Current audio focus state
    private int mCurrentAudioFocusState = AUDIO_NO_FOCUS_NO_DUCK;
    private final AudioManager mAudioManager;
    private final Context mContext;
    // Indicates whether we should start playing immediately after we gain
    // focus.
    private boolean mPlayOnFocusGain;
    /**
     * Starts at 0, which is PlaybackStateCompat.STATE_NONE. nextTrack, prevTrack and skipToIndex
     * write a skipping state here so that onStopped can tell a track change from a real stop.
     */
    private int mLastState;
    // Metadata keyed by the resolved media uri
    private final ConcurrentMap<String, MediaMetadataCompat> mMediaMetadata;
    /**
     * Created on first use and kept for later plays; acquired in initMpv and released in
     * destroyPlayer.
     */
    private WifiManager.WifiLock mNetworkLock;
    /**
     * Same life cycle as mNetworkLock: created once, acquired on each init, released on teardown.
     */
    private PowerManager.WakeLock mWakeLock;
    private IJsonSerializer jsonSerializer = new GsonJsonSerializer();
    /**
     * Created in the constructor and passed to MPVInstance.init and destroy, and to MPVLib
     * add/removeObserver around queue building.
     */
    private PlayerListener mListener;
    /**
     * Read from the "isTranscoding" extra; when true, the initial audio selection is skipped and
     * embedded subtitles are selected by position instead of by server index.
     */
    private boolean mIsTranscodedVideo;
    /**
     * -2 is the default when the extra is missing; setInitialVideoState applies this value only
     * when it is 0 or more.
     */
    private int mInitialAudioStreamIndex;
    /**
     * -2 when missing means leave subtitles alone; -1 is passed on, and setSubtitleStreamIndex
     * turns it into "sid=no".
     */
    private int mInitialSubtitleStreamIndex;
    /**
     * Makes register and unregister idempotent, so the receiver is never added twice and never
     * unregistered when it is not registered.
     */
    private boolean mAudioNoisyReceiverRegistered;
    private final IntentFilter mAudioNoisyIntentFilter =
            new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
    /**
     * When audio is about to become noisy and isPlaying is true, asks MediaService to pause
     * through a command intent instead of pausing mpv directly.
     */
    private final BroadcastReceiver mAudioNoisyReceiver =
            new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    if (action != null && AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(action)) {
                        // isPlaying is also true while mPlayOnFocusGain is pending, so a noisy
                        // event right after play still triggers a pause.
                        if (isPlaying()) {
                            Intent i = new Intent(context, MediaService.class);
                            i.setAction("com.example.android.uamp.ACTION_CMD");
                            i.putExtra("CMD_NAME", "CMD_PAUSE");
                            // startService can throw IllegalStateException when the app may not
                            // start services from the background; it is logged and the pause
                            // request is dropped.
                            try {
                                mContext.startService(i);
                            } catch (IllegalStateException e) {
                                logger.ErrorException("Error in mAudioNoisyReceiver", e);
                            }
                        }
                    }
                }
            };
    private ILogger logger;
    /**
     * Must be set before PlayerListener is built, because the listener's constructor reads this
     * field from the outer instance.
     */
    private MediaService.UIMessenger messenger;
    /**
     * Set by initMpv from the "mediaSource" extra; the audio and subtitle index methods return
     * early while it is null.
     */
    private MediaSourceInfo currentMediaSource;
    private BaseItemDto currentLibraryItem;
    /**
     * Records the new focus level and then always runs configurePlayerState, so each focus change
     * leads to a pause, a duck or a volume restore.
     */
    private final AudioManager.OnAudioFocusChangeListener mOnAudioFocusChangeListener =
            new AudioManager.OnAudioFocusChangeListener() {
                @Override
                public void onAudioFocusChange(int focusChange) {
                    switch (focusChange) {
                        // Regaining focus resumes playback in configurePlayerState only when
                        // mPlayOnFocusGain was set earlier.
                        case AudioManager.AUDIOFOCUS_GAIN:
                            mCurrentAudioFocusState = AUDIO_FOCUSED;
                            break;
                        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                            // Audio focus was lost, but it's possible to duck (i.e.: play quietly)
                            mCurrentAudioFocusState = AUDIO_NO_FOCUS_CAN_DUCK;
                            break;
                        // Only a transient loss records whether mpv was playing, so that the
                        // matching gain can resume it.
                        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                            // Lost audio focus, but will gain it back (shortly), so note whether
                            // playback should resume
                            mCurrentAudioFocusState = AUDIO_NO_FOCUS_NO_DUCK;
                            mPlayOnFocusGain = MPVInstance.hasMedia()
                                    && getState() == PlaybackStateCompat.STATE_PLAYING;
                            break;
                        // A permanent loss pauses but leaves mPlayOnFocusGain as it is.
                        case AudioManager.AUDIOFOCUS_LOSS:
                            mCurrentAudioFocusState = AUDIO_NO_FOCUS_NO_DUCK;
                            break;
                    }
                    // Update the player state based on the change
                    configurePlayerState();
                }
            };

    /**
     * Keeps only the application context, so receiver registration and system services do not hold
     * on to the caller. reportEvents is handed to the listener.
     */
    public LocalPlaybackMpv(Context context, ILogger logger, MediaService.UIMessenger messenger, boolean reportEvents) {
        this.messenger = messenger;
        // Only the application context is kept and given to the listener, so no shorter-lived
        // context is held.
        Context applicationContext = context.getApplicationContext();
        this.logger = logger;
        mListener = new PlayerListener(logger, applicationContext, reportEvents);
        this.mContext = applicationContext;
        this.mMediaMetadata = new ConcurrentHashMap<>();
        // Used for requestAudioFocus and abandonAudioFocus with mOnAudioFocusChangeListener.
        this.mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * Static variant for callers without an instance: it attaches only when mpv is running and the
     * manager supplies a surface, and unlike the instance method it does not re-enable video
     * output.
     */
    public static void attachSurface(VideoManager videoManager, ILogger logger) {
        if (MPVInstance.IsInitialized) {
            Surface surface = videoManager == null ? null : videoManager.getSurfaceToAttach();
            if (surface != null) {
                logger.Info("Calling MPVLib.attachSurface");
                MPVLib.attachSurface(surface);
            }
        }
    }

    /**
     * Maps the focus state onto mpv. With no focus it pauses. Otherwise it registers the noisy
     * receiver, sets the volume to 35 when ducking or 100 when focused, and unpauses if a resume
     * is pending. It is called at the end of both play methods, so a refused focus request pauses
     * playback that was just unpaused.
     */
    private void configurePlayerState() {
        if (mCurrentAudioFocusState == AUDIO_NO_FOCUS_NO_DUCK) {
            if (MPVInstance.IsInitialized)
                MPVLib.setPropertyBoolean("pause", true);
        } else {
            registerAudioNoisyReceiver();

            if (mCurrentAudioFocusState == AUDIO_NO_FOCUS_CAN_DUCK) {
                // We're permitted to play, but only if we 'duck', ie: play softly
                MPVLib.setPropertyInt("volume", VOLUME_DUCK);
            } else {
                MPVLib.setPropertyInt("volume", VOLUME_NORMAL);
            }

            // If we were playing when we lost focus, we need to resume playing.
            if (mPlayOnFocusGain) {
                if (MPVInstance.IsInitialized)
                    MPVLib.setPropertyBoolean("pause", false);
                mPlayOnFocusGain = false;
            }
        }
    }

    /**
     * Teardown order: the resume flag is cleared so no focus callback can unpause, focus and the
     * receiver are released in separate try blocks so one failure does not stop the rest, then the
     * video destroy broadcast detaches the surface before mpv is destroyed, and the locks are
     * released last.
     */
    private void destroyPlayer(boolean videoEnabled) {
        mPlayOnFocusGain = false;
        try {
            giveUpAudioFocus();
        } catch (Exception ex) {
            logger.ErrorException("Error giving up audio focus", ex);
        }
        try {
            unregisterAudioNoisyReceiver();
        } catch (Exception ex) {
            logger.ErrorException("Error in unregisterAudioNoisyReceiver", ex);
        }

        if (videoEnabled)
            sendVideoDestroyBroadcast();

        logger.Info("destroying MPV");
        try {
            // Uses the same monitor as the synchronized play methods, so destruction cannot
            // interleave with a play call on this instance.
            synchronized (this) {
                if (MPVInstance.IsInitialized) {
                    MPVInstance.destroy(mListener);
                    // onShutdown reports completion to the callback with the last known position
                    // and whatever getPlaylist returns at this point.
                    mListener.onShutdown();
                }
            }
        } catch (Exception ex) {
            logger.ErrorException("Error quitting MPV", ex);
        }
        releaseNetworkLock();
        releaseWakeLock();
    }

    /**
     * Turns a subtitle choice into an mpv "sid" value. Without transcoding, it counts the embedded
     * (non-external) subtitle streams that come before the match; for example, embedded subtitles
     * at server indices 2 and 4 with an external one at 3 make index 4 position 1. With
     * transcoding, the argument is taken directly as the position. That position then selects from
     * mpv's own subtitle tracks, in track-list order.
     */
    private void enableEmbeddedSubtitleTrack(MediaSourceInfo mediaSource, int absoluteNewStreamIndex, boolean isTranscoding) {
        int internalTrackIndex;

        MediaStream selectedSubtitle = null;
        if (!isTranscoding) {
            int i = 0;
            for (MediaStream stream : mediaSource.getMediaStreams()) {
                if (stream.getType() == MediaStreamType.Subtitle && !stream.getIsExternal()) {
                    if (absoluteNewStreamIndex == stream.getIndex()) {
                        selectedSubtitle = stream;
                        break;
                    }
                    // If no stream matches, i ends as the total number of embedded subtitle
                    // streams.
                    i++;
                }
            }
            internalTrackIndex = i;
        } else {
            internalTrackIndex = absoluteNewStreamIndex;
        }

        logger.Info("enableEmbeddedSubtitleTrack. newIndex: %s, vlc track number: %s", absoluteNewStreamIndex, internalTrackIndex);

        // mpv describes each track as track-list/N/type and track-list/N/id; only entries whose
        // type is "sub" are collected, in order.
        int trackCount = MPVLib.getPropertyInt("track-list/count");
        List<Integer> trackIds = new ArrayList<>();
        for (int i = 0; i < trackCount; i++) {
            String type = MPVLib.getPropertyString(String.format("track-list/%s/type", i));
            if (type != null) {
                logger.Info("Found track with type %s", type);
                if (type.equalsIgnoreCase("sub")) {
                    Integer trackId = MPVLib.getPropertyInt(String.format("track-list/%s/id", i));
                    if (trackId != null) {
                        trackIds.add(trackId);
                    }
                }
            }
        }
        // Position 1 needs at least two sub tracks; with fewer, nothing is changed and the current
        // subtitle stays selected.
        if (trackIds.size() <= internalTrackIndex) {
            logger.Error("Cannot set subtitle stream index because the track doesn't exist in the track list");
            return;
        }
        // The list position becomes mpv's track id; for example, sub tracks with ids 3 and 4 map
        // position 1 to id 4.
        int id = trackIds.get(internalTrackIndex);
        logger.Info("Setting property sid to %s", id);

        MPVLib.setPropertyInt("sid", id);

        // selectedSubtitle is only found on the non-transcoding path, so the teletext page is set
        // only there.
        if (selectedSubtitle != null && "dvb_teletext".equalsIgnoreCase(selectedSubtitle.getCodec())) {
            setDvbTeletextPage(selectedSubtitle);
        }
    }

    /**
     * Returns null when mpv has no filename at that position or no metadata is stored for it.
     * Metadata is stored under the filename given to mpv, so it is looked up unresolved.
     */
    private MediaMetadataCompat getCurrentItem(int playerIndex) {
        // mpv keeps the exact string passed to loadFile or appendFile as the filename, which is
        // the same key that was used in mMediaMetadata.put.
        String uri = MPVLib.getPropertyString(String.format("playlist/%d/filename", playerIndex));

        if (uri != null) {
            return mMediaMetadata.get(uri);
        }
        return null;
    }

    // Gets the metadata for the specified sourceResourceUri, the filename given to mpv.
    private MediaMetadataCompat getMetadataForSource(String sourceResourceUri) {
        // The null check is needed because ConcurrentHashMap.get throws NullPointerException for a
        // null key.
        if (sourceResourceUri == null) {
            return null;
        } else {
            return mMediaMetadata.get(sourceResourceUri);
        }
    }

    /**
     * The state is reset to no-focus only when the system confirms the abandon; otherwise it keeps
     * its last value.
     */
    private void giveUpAudioFocus() {
        logger.Info("LocalPlaybackMpv.giveUpAudioFocus");
        if (mAudioManager.abandonAudioFocus(mOnAudioFocusChangeListener) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            mCurrentAudioFocusState = AUDIO_NO_FOCUS_NO_DUCK;
        }
    }

    /**
     * Called before any file is loaded. The options and subtitle styles set here must be in place
     * before play calls loadFile, and the stream-index fields must be set before the first
     * onPlaying event calls setInitialVideoState.
     */
    private void initMpv(boolean videoEnabled, Bundle extras) {
        // Makes the first configurePlayerState after loading unpause playback, and makes isPlaying
        // true until then.
        mPlayOnFocusGain = true;

        tryToGetAudioFocus();
        registerAudioNoisyReceiver();

        logger.Info("Initializing MPV");
        mListener.setIsVideoPlayback(videoEnabled);
        // The listener is told whether this is video before mpv starts, so it knows the playback
        // kind from the first event.
        MPVInstance.init(mContext, mListener, videoEnabled);

        // Both "mediaSource" and "item" extras hold JSON, turned back into DTOs with Gson.
        String mediaSourcesJson = extras.getString("mediaSource");
        MediaSourceInfo mediaSource = jsonSerializer.DeserializeFromString(mediaSourcesJson, MediaSourceInfo.class);

        String itemJson = extras.getString("item");
        currentLibraryItem = jsonSerializer.DeserializeFromString(itemJson, BaseItemDto.class);
        currentMediaSource = mediaSource;

        mIsTranscodedVideo = extras.getBoolean("isTranscoding");
        // getInt with -2 as default, so a missing extra is distinct from -1, which means subtitles
        // off.
        mInitialAudioStreamIndex = extras.getInt("audioStreamIndex", -2);
        mInitialSubtitleStreamIndex = extras.getInt("subtitleStreamIndex", -2);

        setMpvOptions(mediaSource, videoEnabled);
        setSubtitleStyles(videoEnabled);

        // For video, output is turned off and the UI is told to prepare; attachSurface later sets
        // "vid" back to 1. Audio-only playback drops the video track outright.
        if (videoEnabled) {
            sendVideoOnBroadcast(extras);
        } else {
            MPVLib.setPropertyString("vid", "no");
        }

        // Both locks are acquired again on each init; because they are not reference counted, one
        // release in destroyPlayer frees them.
        acquireNetworkLock();
        acquireWakeLock();
    }

    /**
     * The noisy receiver is registered only while playing, so unplugging headphones during a pause
     * triggers nothing.
     */
    private void onPlaybackPaused() {
        unregisterAudioNoisyReceiver();
    }

    private void onPlaybackUnpaused() {
        registerAudioNoisyReceiver();
    }

    private String openContentFd(Uri uri) {
        ContentResolver resolver = mContext.getContentResolver();
        String formattedUri = "";
        try {
            ParcelFileDescriptor fd = resolver.openFileDescriptor(uri, "r");
            formattedUri = String.format("fdclose://%d", fd.detachFd());
        } catch (Exception e) {
            logger.ErrorException("Error Opening File Descriptor", e);
        }
        return formattedUri;
    }

    /**
     * Registers the receiver at most once until unregisterAudioNoisyReceiver clears the flag.
     */
    private void registerAudioNoisyReceiver() {
        logger.Info("registerAudioNoisyReceiver");
        if (!mAudioNoisyReceiverRegistered) {
            mContext.registerReceiver(mAudioNoisyReceiver, mAudioNoisyIntentFilter);
            mAudioNoisyReceiverRegistered = true;
        }
    }

    private String resolveUri(Uri uri) {
        String path;
        if (uri.getScheme() == null) {
            path = String.format("file://%s", uri.toString());
        } else if (uri.getScheme().equalsIgnoreCase("file")) {
            path = uri.getPath();
        } else if (uri.getScheme().equalsIgnoreCase("content")) {
            path = openContentFd(uri);
        } else {
            path = uri.toString();
        }

        // getPath can return null for a file uri with no path; the null is logged and returned as
        // is.
        if (path == null) {
            logger.Error("Error Getting File Path");
        }

        return path;
    }

    /**
     * Null-safe overload: a null string gives null without parsing.
     */
    private String resolveUri(String uri) {
        String result = null;
        if (uri != null) {
            Uri parsedUri = Uri.parse(uri);
            result = resolveUri(parsedUri);
        }

        return result;
    }

    /**
     * sendBroadcastSync runs every "videoDestroy" receiver before it returns, so the UI has
     * dropped the video view before the surface is detached and mpv is destroyed.
     */
    private void sendVideoDestroyBroadcast() {
        logger.Info("LocalPlaybackMpv.sendVideoDestroyBroadcast");
        Intent intent = new Intent("videoDestroy");
        LocalBroadcastManager.getInstance(mContext.getApplicationContext()).sendBroadcastSync(intent);

        detachSurface();
    }

    /**
     * Video output is turned off before "beforePlayVideo" so mpv does not render while no surface
     * is attached; the extras are forwarded so receivers can read the same play parameters.
     */
    private void sendVideoOnBroadcast(Bundle extras) {
        logger.Info("LocalPlaybackMpv.sendVideoOnBroadcast");

        // Disable video output before announcing the upcoming video playback
        setVideoOutputEnabled(false);

        Intent intent = new Intent("beforePlayVideo");
        intent.putExtras(extras);
        LocalBroadcastManager.getInstance(mContext.getApplicationContext()).sendBroadcastSync(intent);
    }

    /**
     * Reads the three characters at offsets 11 to 13 of the stream's extradata as a number, so the
     * string must be at least 14 characters long. Values below 100 get 800 added (50 becomes 850),
     * while 150 stays 150.
     */
    private void setDvbTeletextPage(MediaStream stream) {
        String extradata = stream == null ? null : stream.getExtradata();
        if (extradata != null && extradata.length() > 13) {
            int number = Integer.parseInt(extradata.substring(11, 14));
            if (number < 100) {
                number += 800;
            }

            MPVLib.setPropertyInt("teletext-page", number);
        }
    }

    /**
     * Runs on every onPlaying event. The audio track is chosen only for direct (non-transcoded)
     * playback with an index of 0 or more, and the subtitle choice runs for -1 and above; the -2
     * default skips both.
     */
    private void setInitialVideoState() {
        logger.Info("VideoManager.setInitialState");

        if (mInitialAudioStreamIndex >= 0 && !mIsTranscodedVideo) {
            setAudioStreamIndex(mInitialAudioStreamIndex);
        }
        if (mInitialSubtitleStreamIndex >= -1) {
            setSubtitleStreamIndex(mInitialSubtitleStreamIndex);
        }
    }

    /**
     * Must run before files are loaded, because these are mpv options. Sources with no known
     * runtime, or infinite streams, get a long readahead and cache with forced seeking. The cache
     * size is 2097152 and the back buffer is round(2097152 * 0.8) = 1677722.
     */
    private void setMpvOptions(MediaSourceInfo mediaSource, boolean videoEnabled) {
        if (videoEnabled) {
            MPVLib.setOptionString("video-sync", "audio");
        }

        if (mediaSource.getRunTimeTicks() == null || mediaSource.getIsInfiniteStream()) {
            MPVLib.setOptionString("demuxer-readahead-secs", "1800");
            MPVLib.setOptionString("cache-secs", "1800");
            long cache = 2097152;
            long cacheBackbuffer = Math.round(cache * 0.8);
            MPVLib.setOptionString("cache", String.valueOf(cache));
            MPVLib.setOptionString("cache-backbuffer", String.valueOf(cacheBackbuffer));
            MPVLib.setOptionString("force-seekable", "yes");
            MPVLib.setOptionString("hr-seek", "yes");
            MPVLib.setOptionString("demuxer-lavf-analyzeduration", "3");
        }

        // Audio-only playback stops here; the decoder and refresh-rate options concern video only.
        if (!videoEnabled) {
            return;
        }

        // Defaults matter only when there is no video stream; with one, all three flags are
        // recomputed from its codec.
        boolean enableHardwareHevc = false;
        boolean checkMpeg4CodecTag = false;
        boolean enableHardwareH264 = true;

        MediaStream videoStream = mediaSource.getVideoStream();
        if (videoStream != null) {
            // mpeg4 is decoded in hardware only when its codec tag is neither xvid nor dx50.
            checkMpeg4CodecTag = StringHelper.EqualsIgnoreCase(videoStream.getCodec(), "mpeg4") && !StringHelper.EqualsIgnoreCase(videoStream.getCodecTag(), "xvid") && !StringHelper.EqualsIgnoreCase(videoStream.getCodecTag(), "dx50");
            enableHardwareHevc = StringHelper.EqualsIgnoreCase(videoStream.getCodec(), "hevc");
            // h264 uses hardware unless its profile is "high 10"; a missing profile counts as
            // allowed.
            enableHardwareH264 = StringHelper.EqualsIgnoreCase(videoStream.getCodec(), "h264") && (videoStream.getProfile() == null || !videoStream.getProfile().equalsIgnoreCase("high 10"));
        }

        if (enableHardwareH264) {
            // No hardware h264 decoding on Huawei devices
            if (Build.MANUFACTURER != null && Build.MANUFACTURER.equalsIgnoreCase("Huawei")) {
                enableHardwareH264 = false;
            }
        }

        // The base list is always sent; for example, an h264 stream on an allowed device gives
        // "mpeg2video,vp8,vp9,h264".
        String hwCodecs = "mpeg2video,vp8,vp9";

        if (enableHardwareH264) {
            hwCodecs += ",h264";
        }

        if (checkMpeg4CodecTag) {
            hwCodecs += ",mpeg4";
        }

        if (enableHardwareHevc) {
            hwCodecs += ",hevc";
        }

        MPVLib.setOptionString("hwdec-codecs", hwCodecs);

        // Display.getMode needs API 23; on older versions mpv's display-fps option is not set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            WindowManager windowManager = (WindowManager) mContext.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
            Display display = windowManager.getDefaultDisplay();
            Display.Mode defaultMode = display.getMode();
            MPVLib.setOptionString("display-fps", String.valueOf(defaultMode.getRefreshRate()));
        }
    }

    /**
     * Applies the user's subtitle style from AppSettings, for video only. Each size step maps to
     * an mpv sub-font-size from 35 to 85 in steps of 10; a size with no case leaves mpv's default.
     */
    private void setSubtitleStyles(boolean videoEnabled) {

        if (!videoEnabled) {
            return;
        }

        AppSettings settings = new AppSettings(mContext);
        SubtitleStyles styles = settings.getSubtitleStyles();

        SubtitleTextSize size = styles.getTextSize();
        logger.Info("Subtitle font size %s", size);
        switch (size) {
            case Smaller:
                MPVLib.setOptionString("sub-font-size", "35");
                break;
            case Small:
                MPVLib.setOptionString("sub-font-size", "45");
                break;
            case Normal:
                MPVLib.setOptionString("sub-font-size", "55");
                break;
            case Large:
                MPVLib.setOptionString("sub-font-size", "65");
                break;
            case Larger:
                MPVLib.setOptionString("sub-font-size", "75");
                break;
            case ExtraLarge:
                MPVLib.setOptionString("sub-font-size", "85");
                break;
        }

        String color = styles.getTextColor();
        logger.Info("Subtitle color %s", color);
        // The color is passed on only if it starts with "#" and has 7 or 9 characters in total;
        // the characters after "#" are not checked.
        if (!"".equals(color) && (color.startsWith("#") && (color.length() == 7 || color.length() == 9))) {
            MPVLib.setOptionString("sub-color", color);
        }
    }

    // Try to get the system audio focus.
    private void tryToGetAudioFocus() {
        logger.Info("LocalPlaybackMpv.tryToGetAudioFocus");
        // Requests permanent focus for the music stream. A refusal sets the no-focus state, which
        // the next configurePlayerState turns into a pause.
        int result = mAudioManager.requestAudioFocus(mOnAudioFocusChangeListener,
                AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            mCurrentAudioFocusState = AUDIO_FOCUSED;
        } else {
            mCurrentAudioFocusState = AUDIO_NO_FOCUS_NO_DUCK;
        }
    }

    /**
     * The flag is cleared even if unregisterReceiver throws, so a later register call is not
     * blocked.
     */
    private void unregisterAudioNoisyReceiver() {
        logger.Info("unregisterAudioNoisyReceiver");
        if (mAudioNoisyReceiverRegistered) {
            try {
                mContext.unregisterReceiver(mAudioNoisyReceiver);
            } catch (Exception ex) {
                logger.ErrorException("Error in mContext.unregisterReceiver", ex);
            }
            mAudioNoisyReceiverRegistered = false;
        }
    }

    /**
     * Creates a high-performance wifi lock on first use, then acquires it. Any exception,
     * including a missing WifiManager, is dropped without logging.
     */
    public void acquireNetworkLock() {
        try {
            logger.Info("Acquiring network lock");
            if (mNetworkLock == null) {
                WifiManager wm = (WifiManager) mContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                mNetworkLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "emby:MediaService");
                // Each play acquires it again; one release frees it.
                mNetworkLock.setReferenceCounted(false);
            }
            mNetworkLock.acquire();
        } catch (Exception e) {

        }
    }

    /**
     * Creates a partial wake lock on first use, keeping the CPU running with the screen off. On
     * API 23 and later, one manufacturer gets the tag "AudioMix" instead. Failures are logged, and
     * playback goes on without the lock.
     */
    public void acquireWakeLock() {
        try {
            logger.Info("Acquiring partial wake lock");
            if (mWakeLock == null) {
                PowerManager pm = (PowerManager) mContext.getApplicationContext().getSystemService(Context.POWER_SERVICE);
                String wakeLockTag = "emby:MediaService";

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.MANUFACTURER.equals("Huawei")) {
                    wakeLockTag = "AudioMix";
                }
                mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                        wakeLockTag);
                // Each play acquires it again; one release frees it.
                mWakeLock.setReferenceCounted(false);
            }
            mWakeLock.acquire();

        } catch (Exception ex) {
            logger.ErrorException("Error acquiring wake lock", ex);
        }
    }

    /**
     * Attaches the surface and selects video track 1, undoing the "vid=no" set in
     * sendVideoOnBroadcast. Does nothing while mpv is not running.
     */
    @Override
    public void attachSurface(Surface surface) {
        if (MPVInstance.IsInitialized) {
            MPVLib.attachSurface(surface);
            setVideoOutputEnabled(true);
        }
    }

    /**
     * Decides whether to send the video destroy broadcast by asking mpv whether Video media is
     * loaded right now.
     */
    @Override
    public void destroyPlayer() {
        boolean videoEnabled = hasMedia("Video");
        destroyPlayer(videoEnabled);
    }

    /**
     * Teardown runs synchronously, so onComplete runs on the calling thread after everything is
     * released.
     */
    @Override
    public void destroyPlayer(Runnable onComplete) {
        destroyPlayer();
        onComplete.run();
    }

    @Override
    public void detachSurface() {
        if (MPVInstance.IsInitialized) {
            MPVLib.detachSurface();
        }
    }

    /**
     * Reads the skip length from settings on each call; seekRelative then drops the fraction of a
     * second, so 30000 ms seeks 30 s and 1500 ms seeks 1 s.
     */
    @Override
    public void fastForward() {

        AppSettings appSettings = new AppSettings(mContext);
        seekRelative(appSettings.getSkipForwardLength());
    }

    @Override
    public MediaMetadataCompat getCurrentItem() {
        // mpv's playlist-pos gives the current entry, and its filename is then looked up in
        // mMediaMetadata.
        Integer playerIndex = MPVLib.getPropertyInt("playlist-pos");
        return playerIndex == null ? null : getCurrentItem(playerIndex);
    }

    /**
     * Returns the cached value from the last onTimeUpdate, or play's start position, instead of
     * asking mpv.
     */
    @Override
    public long getCurrentStreamPosition() {
        return mPositionMs;
    }

    /**
     * Set to the start position in play(item) and updated by onTimeUpdate; the queue play method
     * does not reset it.
     */
    private long mPositionMs = 0;

    /**
     * Walks mpv's playlist in order and maps each filename to its metadata, skipping entries with
     * no mapping. A split "a|b" item appears once per part, with the same metadata each time.
     */
    @Override
    public List<MediaMetadataCompat> getPlaylist() {
        ArrayList<MediaMetadataCompat> result = new ArrayList<>();

        if (!MPVInstance.IsInitialized) {
            return result;
        }
        Integer playlistCount = MPVLib.getPropertyInt("playlist-count");
        if (playlistCount == null || playlistCount < 1) {
            return result;
        }

        for (int i = 0; i < playlistCount; i++) {
            String uri = MPVLib.getPropertyString(String.format("playlist/%d/filename", i));

            MediaMetadataCompat metadata = getMetadataForSource(uri);

            if (metadata != null) {
                result.add(metadata);
            }
        }

        return result;
    }

    @Override
    public int getState() {
        return mLastState;
    }

    @Override
    public boolean hasMedia(String mediaType) {
        // An empty or null type asks whether mpv has any media; otherwise it asks about that type.
        if (TextUtils.isEmpty(mediaType)) {
            return MPVInstance.hasMedia();
        }

        return MPVInstance.hasMedia(mediaType);
    }

    /**
     * No-op: subtitle offsets are not supported by this player.
     */
    @Override
    public void incrementSubtitleOffset(long offsetMs) {

    }

    @Override
    public boolean isPlaying() {
        // True from initMpv until the first configurePlayerState, and during a transient focus
        // loss that interrupted playback, even if mpv is paused.
        return mPlayOnFocusGain || (MPVInstance.IsInitialized && mLastState == PlaybackStateCompat.STATE_PLAYING);
    }

    @Override
    public void movePlaylistItem(int currentIndex, int newIndex) {
        if (!MPVInstance.IsInitialized) {
            return;
        }
        // mpv's playlist-move puts the entry before the target index, so a forward move adds one:
        // moving 1 to 3 sends "playlist-move 1 4", and the entry ends at position 3 once it is
        // taken out of slot 1.
        if (newIndex > currentIndex) {
            newIndex++;
        }
        MPVLib.command(new String[]{"playlist-move", Integer.toString(currentIndex), Integer.toString(newIndex)});
    }

    @Override
    public void nextTrack() {
        if (!MPVInstance.IsInitialized) {
            return;
        }
        // The skipping state is set before the command, so the stop event for the old file does
        // not report STOPPED.
        mLastState = PlaybackStateCompat.STATE_SKIPPING_TO_NEXT;
        MPVLib.command(new String[]{"playlist-next"});
    }

    /**
     * No-op: configuration changes need no work here.
     */
    @Override
    public void onConfigurationChanged() {

    }

    @Override
    public void pause() {
        if (!MPVInstance.IsInitialized) {
            return;
        }

        // mpv's pause event then reaches onPaused, which updates mLastState and the callback.
        MPVLib.setPropertyBoolean("pause", true);
    }

    /**
     * A resolved URL has spaces encoded as %20 (a plain file path keeps them), then is split on
     * "|". Every part is loaded and mapped to the same metadata, so "http://a b|c" loads
     * "http://a%20b" and "c". "start" takes whole seconds: 90500 ms becomes "90". The final
     * configurePlayerState pauses again if focus was not granted.
     */
    @Override
    public synchronized void play(MediaMetadataCompat item, long startPositionMs, Bundle extras) {

        // Unlike queueItems, this path encodes spaces and splits on "|", so the filenames stored
        // here may differ from a plain resolveUri result.
        String uri = resolveUri(item.getDescription().getMediaUri());
        if (uri != null && uri.contains("://")) {
            uri = uri.replaceAll(" ", "%20");
        }

        String[] segments = uri.split("\\|");

        String mediaType = extras.getString("mediaType");

        boolean videoEnabled = StringHelper.EqualsIgnoreCase(mediaType, "Video");

        // Called on every single-item play, even if mpv is already running, unlike the queue
        // variant.
        initMpv(videoEnabled, extras);

        logger.Info("Playing %s mediaType %s", uri, mediaType);

        // Old mappings are dropped before loading, so getPlaylist and getCurrentItem only see this
        // item's parts.
        mMediaMetadata.clear();

        boolean audioOnly = !videoEnabled;
        // mpv's "start" option applies to files loaded after it is set, which is why it is set
        // before the loop.
        MPVLib.setOptionString("start", String.valueOf(startPositionMs / 1000));
        for (String segment : segments) {
            MPVInstance.loadFile(segment, mediaType, audioOnly);
            mMediaMetadata.put(segment, item);
        }
        // Unpaused here, then configurePlayerState pauses again if focus was refused.
        MPVLib.setPropertyBoolean("pause", false);
        mPositionMs = startPositionMs;

        configurePlayerState();
    }

    /**
     * Replaces the whole playlist: it stops a running mpv or starts one, loads every queue item,
     * then jumps to the start index. Any position comes from the "startPositionMs" extra, which
     * defaults to 0.
     */
    @Override
    public synchronized void play(List<MediaMetadataCompat> queue, int startPlayingFromIndex, Bundle extras) {

        String mediaType = extras.getString("mediaType");

        boolean videoEnabled = StringHelper.EqualsIgnoreCase(mediaType, "Video");

        long startPositionMs = extras.getLong("startPositionMs");

        // A running instance is reused: "stop" clears playback and the playlist, and initMpv is
        // not called again, so the options and stream indices from the earlier init stay in force.
        if (MPVInstance.IsInitialized) {
            MPVLib.command(new String[]{"stop"});
        } else {
            initMpv(videoEnabled, extras);
        }

        // For a start index above 0, it spins until mpv reports idle-active, so the stop has taken
        // effect before the new playlist is built.
        if (startPlayingFromIndex > 0) {
            while (!MPVLib.getPropertyBoolean("idle-active")) ;
        }

        mMediaMetadata.clear();
        MPVLib.setOptionString("start", String.valueOf(startPositionMs / 1000));
        // An index past the end falls back to 0; for example, index 5 in a 5-item queue starts at
        // item 0. A negative index is not changed.
        if (startPlayingFromIndex >= queue.size()) {
            // If we are instructed to start playing at an index outside the queue
            // We set the playIndex to the first element in the queue.
            startPlayingFromIndex = 0;
        }

        // The observer is detached while entries are appended, so mListener gets no mpv property
        // events until the playlist is complete.
        MPVLib.removeObserver(mListener);
        queueItems(queue);

        Integer playlistCount = MPVLib.getPropertyInt("playlist/count");
        logger.Info("Starting playlist: playlist-count: %d startIndex: %d", playlistCount, startPlayingFromIndex);
        MPVLib.addObserver(mListener);

        // skipToIndex sets the skipping state first, so the stop of an earlier entry is not
        // reported as STOPPED.
        skipToIndex(startPlayingFromIndex);
        MPVLib.setPropertyBoolean("pause", false);
        configurePlayerState();
    }

    @Override
    public void playPause() {
        if (!MPVInstance.IsInitialized) {
            return;
        }
        // mpv's "cycle pause" toggles the pause property; the listener's paused or unpaused event
        // then updates the state.
        MPVLib.command(new String[]{"cycle", "pause"});
    }

    @Override
    public void prevTrack() {
        if (!MPVInstance.IsInitialized) {
            return;
        }
        mLastState = PlaybackStateCompat.STATE_SKIPPING_TO_PREVIOUS;
        MPVLib.command(new String[]{"playlist-prev"});
    }

    /**
     * Appends each item under its resolved uri. Unlike play(item), there is no space encoding and
     * no "|" splitting, so each item becomes exactly one mpv entry whose filename matches its map
     * key.
     */
    @Override
    public void queueItems(List<MediaMetadataCompat> queue) {
        if (!MPVInstance.IsInitialized) {
            return;
        }
        for (MediaMetadataCompat item : queue) {
            String mediaId = item.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI);
            String uri = resolveUri(Uri.parse(mediaId));

            mMediaMetadata.put(uri, item);

            MPVInstance.appendFile(uri);
        }
    }

    /**
     * Puts new items directly after the current entry. Each item is appended at the end, then
     * moved. For example, with count 5 and playlist-pos-1 equal to 2 (0-based entry 1), the first
     * item lands at 5 and moves to 2; the counters then become 6 and 3, so the next item moves to
     * 3 and order is kept.
     */
    @Override
    public void queueItemsNext(List<MediaMetadataCompat> queue) {
        if (!MPVInstance.IsInitialized) {
            return;
        }
        Integer count = MPVLib.getPropertyInt("playlist-count");
        Integer index = MPVLib.getPropertyInt("playlist-pos-1");

        // Treat a missing count as an empty playlist
        if (count == null) {
            count = 0;
        }
        // Without a current position, a non-empty playlist counts as position 1; an empty one
        // gives 0, which equals count, so the items are just appended.
        if (index == null) {
            index = count != 0 ? 1 : 0;
        }

        // When the current entry is last, its 1-based position equals the count, so appending
        // already puts the items right after it.
        if (index.equals(count)) {
            queueItems(queue);
        } else {
            for (MediaMetadataCompat item : queue) {
                String mediaId = item.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI);
                String uri = resolveUri(Uri.parse(mediaId));

                mMediaMetadata.put(uri, item);

                MPVInstance.appendFile(uri);

                movePlaylistItem(count++, index++);
            }
        }
    }

    /**
     * One release frees the lock because it is not reference counted; exceptions are dropped.
     */
    public void releaseNetworkLock() {
        try {
            if (mNetworkLock != null) {
                logger.Info("Releasing network lock");
                mNetworkLock.release();
            }
        } catch (Exception e) {

        }
    }

    /**
     * Same as releaseNetworkLock, for the wake lock.
     */
    public void releaseWakeLock() {
        try {
            if (mWakeLock != null) {
                logger.Info("Releasing wake lock");
                mWakeLock.release();
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void removePlaylistItem(int index) {
        if (!MPVInstance.IsInitialized) {
            return;
        }

        // The filename is read before removal, because the index would point to a different entry
        // afterwards.
        String uri = MPVLib.getPropertyString(String.format("playlist/%d/filename", index));

        mMediaMetadata.remove(uri);

        MPVLib.command(new String[]{"playlist-remove", Integer.toString(index)});
    }

    @Override
    public void rewind() {
        AppSettings appSettings = new AppSettings(mContext);
        // The settings value is negated, so seekRelative moves backwards; for example, 10000
        // becomes -10 seconds.
        seekRelative(-appSettings.getSkipBackLength());
    }

    @Override
    public void seekRelative(long offsetMs) {
        if (!MPVInstance.IsInitialized) {
            return;
        }

        // Integer division drops the fraction toward zero, so -10500 ms becomes -10 s;
        // "relative+keyframes" makes mpv land on a keyframe.
        MPVLib.command(new String[]{"seek", Long.toString(offsetMs / 1000), "relative+keyframes"});
    }

    @Override
    public void seekTo(long pos) {
        if (!MPVInstance.IsInitialized) {
            return;
        }

        // Seeking registers the noisy receiver in case playback resumes.
        registerAudioNoisyReceiver();

        // The cast applies to pos before the division, so pos is narrowed to int first; 125400 ms
        // becomes 125 s.
        MPVLib.setPropertyInt("time-pos", (int) pos / 1000);
    }

    /**
     * Turns a server audio stream index into an mpv "aid". It counts the audio streams that come
     * before the match in currentMediaSource; for example, audio at indices 1, 2 and 5 makes index
     * 5 position 2, which is then the third mpv track of type "audio". If nothing matches, the
     * position equals the total number of audio streams.
     */
    @Override
    public void setAudioStreamIndex(int newIndex) {
        if (currentMediaSource == null) {
            return;
        }

        logger.Info("setAudioStreamIndex %s", newIndex);

        if (newIndex < 0) {
            return;
        }

        int internalTrackIndex = 0;
        for (MediaStream stream : currentMediaSource.getMediaStreams()) {
            if (stream.getType() == MediaStreamType.Audio) {
                if (newIndex == stream.getIndex()) {
                    break;
                }
                internalTrackIndex++;
            }
        }

        int trackCount = MPVLib.getPropertyInt("track-list/count");
        List<Integer> trackIds = new ArrayList<>();
        for (int i = 0; i < trackCount; i++) {
            String type = MPVLib.getPropertyString(String.format("track-list/%s/type", i));
            if (type != null) {
                if (type.equalsIgnoreCase("audio")) {
                    Integer trackId = MPVLib.getPropertyInt(String.format("track-list/%s/id", i));
                    if (trackId != null) {
                        trackIds.add(trackId);
                    }
                }
            }
        }
        // When mpv lists fewer audio tracks than the computed position, nothing changes.
        if (trackIds.size() <= internalTrackIndex) {
            logger.Error("Cannot set audio stream index because the track doesn't exist in the track list");
            return;
        }
        int id = trackIds.get(internalTrackIndex);
        logger.Info("Setting property aid to %s", id);
        MPVLib.setPropertyInt("aid", id);
    }

    @Override
    public void setCallback(Callback callback) {
        this.mCallback = callback;
    }

    /**
     * No-op: the playback rate cannot be changed here.
     */
    @Override
    public void setPlaybackRate(float rate) {

    }

    /**
     * Each repeat mode sets only its own mpv loop property to "inf"; any other string sets both
     * loop-file and loop-playlist to "no".
     */
    @Override
    public void setRepeatMode(String mode) {
        if (!MPVInstance.IsInitialized) {
            return;
        }

        if (mode.equalsIgnoreCase("RepeatOne")) {
            MPVLib.setPropertyString("loop-file", "inf");
        } else if (mode.equalsIgnoreCase("RepeatAll")) {
            MPVLib.setPropertyString("loop-playlist", "inf");
        } else {
            MPVLib.setPropertyString("loop-file", "no");
            MPVLib.setPropertyString("loop-playlist", "no");
        }
    }

    @Override
    public void setShouldReportEvents(boolean shouldReportEvents) {
        // Forwarded to the listener, which decides whether playback events are reported through
        // the messenger.
        mListener.setShouldReportEvents(shouldReportEvents);
    }

    @Override
    public void setShuffleOn(boolean enable) {
        if (!MPVInstance.IsInitialized) {
            return;
        }
        if (enable) {
            // mpv shuffles or restores the playlist order in place; the metadata map is keyed by
            // filename, so lookups still work after reordering.
            MPVLib.command(new String[]{"playlist-shuffle"});
        } else {
            MPVLib.command(new String[]{"playlist-unshuffle"});
        }
    }

    /**
     * No-op: subtitle offsets are not supported by this player.
     */
    @Override
    public void setSubtitleOffset(long offsetMs) {

    }

    /**
     * -1 always turns subtitles off. Otherwise it finds the subtitle stream with that server index
     * and handles it by delivery method: embedded tracks are chosen by position, Hls tracks by
     * their position among text subtitles that support external streams, and external files are
     * added with sub-add. An unknown index is only logged.
     */
    @Override
    public void setSubtitleStreamIndex(int newIndex) {
        if (currentMediaSource == null) {
            return;
        }
        logger.Info("setSubtitleStreamIndex %s", newIndex);

        MediaStream newStream = null;

        for (MediaStream stream : currentMediaSource.getMediaStreams()) {
            if (stream.getType() == MediaStreamType.Subtitle) {
                if (stream.getIndex() == newIndex) {
                    newStream = stream;
                    break;
                }
            }
        }

        if (newIndex == -1) {
            logger.Info("Disabling subtitles");
            MPVLib.setPropertyString("sid", "no");
        } else if (newStream == null) {
            logger.Info("New subtitle stream is null. Unable to proceed.");
        } else if (newStream.getDeliveryMethod() == SubtitleDeliveryMethod.Embed) {
            logger.Info("New subtitle stream is embedded.");
            // While transcoding, the first subtitle track mpv lists (position 0) is chosen,
            // whatever the server index.
            if (mIsTranscodedVideo) {
                enableEmbeddedSubtitleTrack(currentMediaSource, 0, true);
            } else {
                enableEmbeddedSubtitleTrack(currentMediaSource, newStream.getIndex(), false);
            }
        } else if (newStream.getDeliveryMethod() == SubtitleDeliveryMethod.Hls) {
            logger.Info("New subtitle stream is embedded.");

            // Counts text subtitles that support external streams and come before the chosen one;
            // for example, such streams at 3 and 6 with another at 4 make index 6 position 1.
            int i = 0;
            for (MediaStream stream : currentMediaSource.getMediaStreams()) {
                if (stream.getType() == MediaStreamType.Subtitle) {
                    if (stream.getSupportsExternalStream()) {
                        if (stream.getIsTextSubtitleStream()) {
                            if (stream.getIndex() == newStream.getIndex()) {
                                break;
                            }
                            i++;
                        }
                    }
                }
            }

            enableEmbeddedSubtitleTrack(currentMediaSource, i, true);
        } else if (newStream.getDeliveryMethod() == SubtitleDeliveryMethod.External) {
            logger.Info("New subtitle stream is external.");
            String url = newStream.getDeliveryUrl();
            logger.Info("Activating subtitles from %s", url);
            Uri uri = Uri.parse(url);
            // Document uris are turned into an fd url through resolveUri; other urls, such as
            // http, go to mpv unchanged.
            url = DocumentsContract.isDocumentUri(mContext, uri) ? resolveUri(uri) : url;

            // The "cached" flag makes mpv select a track already added from the same url instead
            // of adding it again; the display title becomes the track name.
            MPVLib.command(new String[]{"sub-add", url, "cached", newStream.getDisplayTitle()});
        }
    }

    /**
     * Unknown strings do nothing. "auto" keeps the source aspect with no crop, "cover" crops
     * through panscan 1, and "fill" stretches the video to the surface's width divided by its
     * height.
     */
    @Override
    public void setVideoAspectRatio(String aspectRatio) {
        logger.Info("setVideoAspectRatio %s", aspectRatio);
        switch (aspectRatio) {
            case "auto":
                MPVLib.setOptionString("panscan", "0");
                MPVLib.setOptionString("video-unscaled", "no");
                MPVLib.setOptionString("video-aspect", "-1");
                break;
            case "cover":
                MPVLib.setOptionString("video-unscaled", "no");
                MPVLib.setOptionString("video-aspect", "-1");
                MPVLib.setOptionString("panscan", "1");
                break;
            case "fill":
                MPVLib.setOptionString("panscan", "0");

                // Read in the "WxH" form written by surfaceChanged; for example, "1920x1080" gives
                // about 1.7777778.
                String deviceSize = MPVLib.getPropertyString("android-surface-size");
                try {
                    String parseWidthString = deviceSize.split("x")[0];
                    String parseHeightString = deviceSize.split("x")[1];
                    float deviceWidth = Float.parseFloat(parseWidthString);
                    float deviceHeight = Float.parseFloat(parseHeightString);
                    float ratio = deviceWidth / deviceHeight;
                    MPVLib.setOptionString("video-unscaled", "no");
                    MPVLib.setOptionString("video-aspect", String.valueOf(ratio));
                } catch (NumberFormatException e) {
                    logger.ErrorException("Error parsing size: %s", e, deviceSize);
                }
                break;
        }
    }

    @Override
    public void setVideoOutputEnabled(boolean enabled) {
        if (enabled) {
            // "1" selects the first video track; "no" keeps the file open with no video output.
            MPVLib.setPropertyString("vid", "1");
        } else {
            MPVLib.setPropertyString("vid", "no");
        }
    }

    @Override
    public void skipToIndex(int index) {
        if (!MPVInstance.IsInitialized) {
            return;
        }

        // Marks a skip so the stop of the current entry is not reported, then moves mpv's
        // playlist-pos to the target entry.
        mLastState = PlaybackStateCompat.STATE_SKIPPING_TO_QUEUE_ITEM;
        MPVLib.setPropertyInt("playlist-pos", index);
    }

    /**
     * The resume flag is cleared first, so a late focus gain cannot restart playback. hadVideo is
     * read before the stop, which unloads the media. With notifyListeners, video is turned off and
     * the player is destroyed; without it, mpv keeps running. The metadata map is cleared in both
     * cases.
     */
    @Override
    public void stop(boolean notifyListeners) {
        mPlayOnFocusGain = false;
        boolean hadVideo = hasMedia("Video");

        if (MPVInstance.IsInitialized) {
            if (notifyListeners) {
                try {
                    MPVLib.setPropertyString("vid", "no");
                } catch (Exception ex) {
                    logger.ErrorException("Error disabling video", ex);
                }
            }
            MPVLib.command(new String[]{"stop"});
        }

        if (notifyListeners) {
            destroyPlayer(hadVideo);
        }
        mMediaMetadata.clear();
    }

    @Override
    public void surfaceChanged(int format, int width, int height) {
        // Stored as "WxH" in android-surface-size, which the "fill" aspect mode reads back.
        if (MPVInstance.IsInitialized) {
            logger.Info("Setting android-surface-size to %dx%d", width, height);
            MPVLib.setPropertyString("android-surface-size", String.format("%dx%d", width, height));
        }
    }

    @Override
    public void unPause() {
        if (!MPVInstance.IsInitialized) {
            return;
        }
        // mpv's unpause event then reaches onUnpaused, which registers the noisy receiver and
        // reports PLAYING.
        MPVLib.setPropertyBoolean("pause", false);
    }

    /**
     * Receives mpv events and turns them into outer-instance state and Callback calls; it reads
     * and writes the outer fields directly.
     */
    private class PlayerListener extends MpvEventObserver {

        private long mediaDurationMs;

        /**
         * The three states written by nextTrack, prevTrack and skipToIndex.
         */
        private boolean isStateSkipping(int state) {
            return state == PlaybackStateCompat.STATE_SKIPPING_TO_QUEUE_ITEM
                    || state == PlaybackStateCompat.STATE_SKIPPING_TO_PREVIOUS
                    || state == PlaybackStateCompat.STATE_SKIPPING_TO_NEXT;
        }

        public PlayerListener(ILogger logger, Context context, boolean reportEvents) {
            // Reads the outer messenger field, so the constructor assigns it before building this
            // listener.
            super(logger, context, LocalPlaybackMpv.this.messenger, reportEvents);
        }

        @Override
        protected void onCacheUpdate(double cacheTime, double cacheDuration) {

        }

        @Override
        protected void onDurationChange(long ms) {
            // The base class is called first; the current state is then sent again so the callback
            // can read the new duration.
            super.onDurationChange(ms);

            mediaDurationMs = ms;

            if (mCallback != null) {
                mCallback.onPlaybackStatusChanged(mLastState);
            }
        }

        @Override
        protected void onError() {

        }

        @Override
        protected void onEndReached(boolean mediaEnded) {
            // Every end sets STOPPED, but completion is reported only when the media really ended,
            // with the last cached position, the mapped playlist and queue index 0.
            mLastState = PlaybackStateCompat.STATE_STOPPED;
            if (mediaEnded && mCallback != null) {
                PlayQueueState state = new PlayQueueState();
                state.playbackPosition = getCurrentStreamPosition();
                state.setPlayQueue(getPlaylist());
                state.playQueueIndex = 0;
                mCallback.onCompletion(mCurrentItem, state);
            }
        }

        @Override
        protected void onPaused() {
            // The receiver is dropped before the state changes, so a noisy event cannot trigger a
            // pause while already paused.
            onPlaybackPaused();
            mLastState = PlaybackStateCompat.STATE_PAUSED;
            if (mCallback != null) {
                mCallback.onPlaybackStatusChanged(PlaybackStateCompat.STATE_PAUSED);
            }
        }

        @Override
        protected void onPlaying() {
            super.onPlaying();
            mLastState = PlaybackStateCompat.STATE_PLAYING;
            if (mCallback != null) {
                mCallback.onPlaybackStatusChanged(PlaybackStateCompat.STATE_PLAYING);
            }

            // Track choices from the play extras are applied again on every PLAYING event,
            // including after each skip.
            setInitialVideoState();
        }

        @Override
        protected void onPlaylistPosUpdate(long position) {
            // mCurrentItem is refreshed only when a callback is set; the position index is
            // narrowed to int for the filename lookup.
            if (mCallback != null) {
                mCurrentItem = getCurrentItem((int) position);
                mCallback.onMetadataChanged(mCurrentItem);
            }
        }

        @Override
        protected void onShutdown() {
            // Reached from destroyPlayer; reports completion the same way as onEndReached, whether
            // or not the media finished.
            super.onShutdown();
            if (mCallback != null) {
                PlayQueueState state = new PlayQueueState();
                state.playbackPosition = getCurrentStreamPosition();
                state.setPlayQueue(getPlaylist());
                state.playQueueIndex = 0;
                mCallback.onCompletion(mCurrentItem, state);
            }
        }

        @Override
        protected void onStopped() {

            // While skipping, STOPPED is not reported, because the next entry is about to start;
            // mLastState still becomes STOPPED until onPlaying replaces it.
            if (mCallback != null && !isStateSkipping(mLastState)) {
                mCallback.onPlaybackStatusChanged(PlaybackStateCompat.STATE_STOPPED);
            }

            mLastState = PlaybackStateCompat.STATE_STOPPED;
        }

        @Override
        protected void onTimeUpdate(long ms) {
            // The position is stored before the callback runs, so getCurrentStreamPosition already
            // returns the new value inside it.
            mPositionMs = ms;

            if (mCallback != null) {
                mCallback.onPlaybackStatusChanged(mLastState);
            }

            super.onTimeUpdate(ms);
        }

        @Override
        protected void onUnpaused() {
            // Registers the noisy receiver again, since playback is audible once more.
            onPlaybackUnpaused();
            mLastState = PlaybackStateCompat.STATE_PLAYING;
            if (mCallback != null) {
                mCallback.onPlaybackStatusChanged(PlaybackStateCompat.STATE_PLAYING);
            }

        }
    }

}
