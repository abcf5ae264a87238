/*
 * Plays audio and video through one ExoPlayer instance and implements the Playback interface for a
 * media service. Each play call reads the server's media source and item from a Bundle and builds
 * the player on first use. It then fills a ConcatenatingMediaSource queue with progressive or HLS
 * sources, merging in external subtitle sources, and prepares and starts the player. Most player
 * calls go through runOrPost onto the player's looper, and work sent before that looper's handler
 * exists is dropped. PlayerListener turns player events into the state kept in mLastState,
 * callback calls, server reports and script messages for a web view. A MediaSourceEventListener
 * watches loads to track subtitle offsets and to hand fully cached audio streams to StreamRecord.
 */
package com.mb.android.media;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.audiofx.AudioEffect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Surface;

import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.PlayerMessage;
import com.google.android.exoplayer2.RenderersFactory;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.audio.AudioAttributes;
import com.google.android.exoplayer2.audio.AudioCapabilities;
import com.google.android.exoplayer2.audio.AudioListener;
import com.google.android.exoplayer2.ext.okhttp.OkHttpDataSourceFactory;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.extractor.ExtractorsFactory;
import com.google.android.exoplayer2.source.BaseMediaSource;
import com.google.android.exoplayer2.source.ConcatenatingMediaSource;
import com.google.android.exoplayer2.source.LoadEventInfo;
import com.google.android.exoplayer2.source.MediaLoadData;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.MediaSourceEventListener;
import com.google.android.exoplayer2.source.MergingMediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.SingleSampleMediaSource;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.UnrecognizedInputFormatException;
import com.google.android.exoplayer2.source.hls.DefaultHlsExtractorFactory;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.ui.CaptionStyleCompat;
import com.google.android.exoplayer2.text.TextOutput;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.ui.SubtitleView;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.FileDataSource;
import com.google.android.exoplayer2.upstream.cache.Cache;
import com.google.android.exoplayer2.upstream.cache.CacheDataSinkFactory;
import com.google.android.exoplayer2.upstream.cache.CacheDataSource;
import com.google.android.exoplayer2.upstream.cache.CacheKeyFactory;
import com.google.android.exoplayer2.upstream.cache.CacheSpan;
import com.google.android.exoplayer2.util.Log;
import com.google.android.exoplayer2.util.MimeTypes;
import com.google.android.exoplayer2.util.Util;
import com.google.android.exoplayer2.video.VideoListener;
import com.mb.android.AndroidAppHost;
import com.mb.android.MainApp;
import com.mb.android.apiinteraction.android.GsonJsonSerializer;
import com.mb.android.media.exoplayer.ExoEventLogger;
import com.mb.android.media.exoplayer.ExtendedRenderersFactory;
import com.mb.android.model.dlna.SubtitleDeliveryMethod;
import com.mb.android.model.dto.BaseItemDto;
import com.mb.android.model.dto.MediaSourceInfo;
import com.mb.android.model.entities.MediaStream;
import com.mb.android.model.entities.MediaStreamType;
import com.mb.android.model.extensions.StringHelper;
import com.mb.android.model.logging.ILogger;
import com.mb.android.model.media.SubtitleStyles;
import com.mb.android.model.serialization.IJsonSerializer;
import com.mb.android.model.session.ProgressEvent;
import com.mb.android.sync.AppSettings;

import java.io.File;
import java.io.IOException;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NavigableSet;

import javax.net.ssl.SSLException;

import okhttp3.OkHttpClient;

import org.jetbrains.annotations.NotNull;
import org.json.JSONArray;

public class LocalPlaybackExoPlayer implements Playback {

    /**
     * Last step of the MIME lookup in getExternalSubtitleMediaSources, used when neither the codec
     * name nor the URL gives a type, so every external subtitle source still gets a MIME type.
     */
    private static final String MIME_TYPE_FALLBACK = MimeTypes.APPLICATION_SUBRIP;
    /**
     * Server codec names mapped to subtitle MIME types; consulted only after
     * MimeTypes.getMediaMimeType returns null for a stream's codec.
     */
    private static final Map<String, String> Codec_Map = new HashMap<>();

    static {
        // Runs once when the class loads, before any player exists, so ExoPlayer's MimeTypes
        // already treats these types as text tracks when formats are mapped.
        MimeTypes.registerCustomMimeType(MimeTypes.APPLICATION_SUBRIP, "srt", C.TRACK_TYPE_TEXT);
        MimeTypes.registerCustomMimeType(MimeTypes.TEXT_SSA, "ass", C.TRACK_TYPE_TEXT);
        MimeTypes.registerCustomMimeType("application/smil", "smi", C.TRACK_TYPE_TEXT);

        Codec_Map.put("subrip", "application/x-subrip");
        Codec_Map.put("ssa", "text/x-ssa");
    }

    /**
     * Turns the JSON strings carried in the play Bundle into MediaSourceInfo and BaseItemDto in
     * initPlayer.
     */
    private final IJsonSerializer jsonSerializer;
    /**
     * Network factory for HLS sources, external subtitles, the HLS retry and queue items when
     * saving is off; it is also the upstream of cacheSourceFactory.
     */
    private final DataSource.Factory upstreamFactory;
    /**
     * Used only for progressive queue items added by queueItems while stream saving is enabled; it
     * writes what it downloads into cache under keys from audioCacheKeyFactory.
     */
    private final CacheDataSource.Factory cacheSourceFactory;
    /**
     * Decides per server whether streams may be saved, and stores a completed cached audio file.
     */
    private final StreamRecord streamRecord;
    /**
     * Shared by the cache data source and by onLoadCompleted, so both compute the same key for a
     * stream and the written spans can be found again.
     */
    private final AudioCacheKeyFactory audioCacheKeyFactory;
    /**
     * Sends start, progress and stop reports built from the current item, queue size, index and
     * position.
     */
    private final PlaybackProgressReportManager reportManager;
    private final Context context;
    /**
     * The one playlist the player is prepared with; position i here is player window i, and each
     * source's tag is the item's MediaMetadataCompat, which getItem, getPlaylist and the listeners
     * read back.
     */
    private final ConcatenatingMediaSource mediaQueue;
    /**
     * Wake and network locks are taken when a player is built and released in destroyPlayer.
     */
    private final WakeWifiLockManager wakeWifiLockManager;
    /**
     * The application's download cache, shared with the cache data source and read span by span in
     * onLoadCompleted.
     */
    private final Cache cache;
    private final ILogger logger;
    /**
     * Replaced by an empty list on every initPlayer; onPlayerError appends the sample MIME type of
     * a MediaCodec renderer that failed.
     */
    @Nullable
    private ArrayList<String> preferredSoftwareRendererTypes;
    /**
     * Set by onPlaybackStart and cleared by onShutdown; pause, playPause and unPause do nothing
     * while it is false.
     */
    private boolean playbackStarted;
    private PlayerListener mListener;
    @Nullable
    private MediaMetadataCompat mCurrentItem;
    /**
     * Window index of the item last reported as started. onPlaylistPosChanged compares it with the
     * player's window to detect a change, and onTimeUpdate drops positions from any other window.
     */
    private int currentIndex;
    @Nullable
    private BaseItemDto currentLibraryItem;
    @Nullable
    private MediaSourceInfo currentMediaSource;
    /**
     * Last position in milliseconds accepted by onTimeUpdate for currentIndex;
     * getCurrentStreamPosition and all reports use it.
     */
    private long currentPosMs;
    /**
     * -2 means the Bundle gave no index; setInitialVideoState applies a non-negative value once
     * when video starts and then sets it to -1.
     */
    private int initialAudioStreamIndex;
    /**
     * -2 means none given and -1 asks setInitialVideoState to turn subtitles off; other values
     * select that server stream, and the field returns to -2 after use.
     */
    private int initialSubtitleStreamIndex;
    /**
     * True while a recovery from onPlayerError re-prepares the player, so the resulting idle state
     * does not report a stop; any state other than buffering clears it.
     */
    private boolean isRetryingOnError;
    /**
     * From the Bundle's isTranscoding flag; it skips the initial audio choice and changes how
     * embedded subtitle indices map to tracks.
     */
    private boolean isTranscodedVideo;
    @Nullable
    private SimpleExoPlayer player;
    @Nullable
    private Playback.Callback mCallback;
    /**
     * PlaybackStateCompat state derived by PlayerListener from player events; returned by getState
     * and sent to the callback.
     */
    private int mLastState = PlaybackStateCompat.STATE_NONE;
    /**
     * Gates every message to the web view; when false, a failure after a retry destroys the player
     * and shutdown resets the state to STATE_NONE.
     */
    private boolean shouldReportEventsToUI = true;
    private ExtractorsFactory extractorsFactory;
    private MediaService.UIMessenger messenger;
    /**
     * External subtitle sources of the current play call; isExternalFormat reads it to tell their
     * loads from embedded text.
     */
    @Nullable
    private ArrayList<SingleSampleMediaSource> externalSources;
    /**
     * Bound to the player's application looper and created with the player; until then runOrPost
     * drops all work.
     */
    @Nullable
    private Handler playerHandler;
    /**
     * Subtitle offset in microseconds, updated from the start times of external subtitle loads and
     * used as the base by incrementSubtitleOffset.
     */
    private long currentSubtitleOffsetUs;
    /**
     * Recovery attempts for the current item; onPlayerError retries only while it is 0, and
     * initPlayer and onPlaybackStart reset it.
     */
    private int retryCount;
    @Nullable
    private DefaultTrackSelector trackSelector;

    /**
     * Builds the data source chain and the PlayerListener, whose constructor registers for app
     * ready and resume broadcasts; no player exists until the first play call. The application
     * context must be a MainApp, or the casts throw ClassCastException.
     */
    public LocalPlaybackExoPlayer(
            Context context,
            ILogger logger,
            MediaService.UIMessenger messenger) {

        this.context = context;
        this.logger = logger;
        this.messenger = messenger;
        mListener = new PlayerListener();
        mediaQueue = new ConcatenatingMediaSource();
        externalSources = new ArrayList<>();
        wakeWifiLockManager = new WakeWifiLockManager(context, logger);
        audioCacheKeyFactory = new AudioCacheKeyFactory();
        streamRecord = new StreamRecord(context, logger);
        cache = ((MainApp) context.getApplicationContext()).getExoDownloadHelper().getDownloadCache();
        jsonSerializer = new GsonJsonSerializer();

        // Network requests use the application's shared OkHttpClient with a user agent built from
        // the context and "Emby".
        OkHttpClient client = ((MainApp) context.getApplicationContext()).getOkHttpClient();
        OkHttpDataSourceFactory okHttpDataSourceFactory = new OkHttpDataSourceFactory(
                client,
                Util.getUserAgent(context, "Emby"));

        // DefaultDataSourceFactory serves local schemes such as file, asset and content itself and
        // passes http and https to the OkHttp factory.
        upstreamFactory = new DefaultDataSourceFactory(context, okHttpDataSourceFactory);
        // Cached spans are read back through file sources and new data is written through the
        // sink; FLAG_IGNORE_CACHE_ON_ERROR makes reads go to the network after a cache read error.
        cacheSourceFactory = new CacheDataSource.Factory()
                .setCache(cache)
                .setUpstreamDataSourceFactory(upstreamFactory)
                .setCacheReadDataSourceFactory(new FileDataSource.Factory())
                .setCacheWriteDataSinkFactory(new CacheDataSinkFactory(cache, 35 * 1024 * 1024L))
                .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR)
                .setCacheKeyFactory(audioCacheKeyFactory);

        reportManager = new PlaybackProgressReportManager(context);
    }

    /**
     * Turns a server stream index into the ordinal of an embedded subtitle, picks the text group
     * at that ordinal among the player's current groups, and selects it on the text renderer that
     * holds it. Example: embedded subtitles with indices 3, 5 and 7 and newIndex 7 give position
     * 2, so the third text group is chosen.
     */
    private void enableEmbeddedSubtitleTrack(MediaSourceInfo mediaSource, int newIndex, boolean isTranscoding) {
        int position = 0;

        // For direct play the index is counted against the server's streams; only subtitles not
        // marked external are counted.
        if (!isTranscoding) {
            //Find the position of the subtitle it's index in the mediaStream
            for (MediaStream stream : mediaSource.getMediaStreams()) {
                // If no embedded subtitle has newIndex, position ends at their count, no group
                // matches, and the error branch logs.
                if (stream.getType() == MediaStreamType.Subtitle && !stream.getIsExternal()) {
                    if (newIndex == stream.getIndex()) {
                        break;
                    }
                    position++;
                }
            }
        } else {
            // While transcoding, the caller already passes the ordinal of the text group.
            position = newIndex;
        }

        logger.Info("enableEmbeddedSubtitleTrack. newIndex: %s, ExoPlayer track number: %s", newIndex, position);

        // Null until the track selector has mapped the tracks of a prepared source; nothing is
        // selected then.
        MappingTrackSelector.MappedTrackInfo mappedTrackInfo = trackSelector.getCurrentMappedTrackInfo();
        if (mappedTrackInfo == null) {
            return;
        }

        // Only the first format of each group is checked, and the ordinal relies on the player
        // listing text groups in the same order as the server lists embedded subtitles.
        TrackGroupArray groups = player.getCurrentTrackGroups();
        TrackGroup selectedGroup = null;
        int groupIndex = 0;

        for (int i = 0; i < groups.length; i++) {
            TrackGroup group = groups.get(i);
            if (isText(group.getFormat(0).sampleMimeType)) {
                if (groupIndex == position) {
                    selectedGroup = groups.get(i);
                    break;
                }
                groupIndex++;
            }
        }

        // selectedGroup is set only when groupIndex reached position, so the first test holds
        // whenever the second does.
        if (groupIndex >= position && selectedGroup != null) {
            // Tries text renderers in order; getRendererIndex skips renderers without mapped
            // groups, and the search resumes one past a renderer that did not hold the group.
            int rendererIndex = getRendererIndex(mappedTrackInfo, C.TRACK_TYPE_TEXT);
            int trackIndex = C.INDEX_UNSET;
            while (rendererIndex != C.INDEX_UNSET) {
                groups = mappedTrackInfo.getTrackGroups(rendererIndex);
                trackIndex = groups.indexOf(selectedGroup);
                if (trackIndex != C.INDEX_UNSET) {
                    break;
                }
                rendererIndex++;
                rendererIndex = getRendererIndex(mappedTrackInfo, C.TRACK_TYPE_TEXT, rendererIndex);
            }
            // trackIndex is the group's index within that renderer's own group array, which is the
            // array selectTrack keys the override with.
            if (trackIndex != C.INDEX_UNSET) {
                selectTrack(mappedTrackInfo, rendererIndex, trackIndex, groups, C.TRACK_TYPE_TEXT);
            } else {
                logger.Error("Couldn't find available track group in mapped track info array");
            }
        } else {
            logger.Error("Cannot set subtitle stream index because the track doesn't exist in the track list");
        }
    }

    /**
     * Builds one SingleSampleMediaSource per subtitle stream the server delivers externally, in
     * stream order, and an empty list for a null source. The format id is the delivery URL, which
     * setSubtitleStreamIndex later matches against track formats.
     */
    private ArrayList<SingleSampleMediaSource> getExternalSubtitleMediaSources(@Nullable MediaSourceInfo mediaSourceInfo) {
        ArrayList<SingleSampleMediaSource> externalSources = new ArrayList<>();
        if (mediaSourceInfo == null) {
            return externalSources;
        }

        logger.Info("Adding external subtitle streams");
        for (MediaStream stream : mediaSourceInfo.getMediaStreams()) {
            if (stream.getType() == MediaStreamType.Subtitle && stream.getDeliveryMethod() == SubtitleDeliveryMethod.External) {

                String externalSubtitleUrl = stream.getDeliveryUrl();
                Uri subtitleUri = Uri.parse(externalSubtitleUrl);
                logger.Info("Adding subtitles from %s", externalSubtitleUrl);

                // The MIME type comes from four steps in order: ExoPlayer's codec table,
                // Codec_Map, a guess from the URL's file name, then the SubRip fallback. Example:
                // if the first step returns null for codec "ssa", Codec_Map gives "text/x-ssa".
                String mime = MimeTypes.getMediaMimeType(stream.getCodec());
                if (mime == null)
                    mime = Codec_Map.get(stream.getCodec());
                if (mime == null)
                    mime = URLConnection.guessContentTypeFromName(externalSubtitleUrl);
                if (mime == null)
                    mime = MIME_TYPE_FALLBACK;

                // The format is flagged for autoselect and carries the stream's language.
                Format subtitleFormat = Format.createTextSampleFormat(
                        stream.getDeliveryUrl(),
                        mime,
                        C.SELECTION_FLAG_AUTOSELECT,
                        stream.getLanguage());

                // Subtitles are fetched through upstreamFactory, never through the cache, and
                // C.TIME_UNSET leaves their duration unknown.
                externalSources.add(new SingleSampleMediaSource.Factory(upstreamFactory)
                        .createMediaSource(subtitleUri, subtitleFormat, C.TIME_UNSET));

            }
        }
        return externalSources;
    }

    /**
     * Returns the metadata tag of queue entry windowIndex, or null when the index is at or past
     * the end of the queue or the tag is not MediaMetadataCompat.
     */
    @Nullable
    private MediaMetadataCompat getItem(int windowIndex) {
        if (mediaQueue.getSize() <= windowIndex) {
            return null;
        }
        Object tag = mediaQueue.getMediaSource(windowIndex).getTag();
        if (tag instanceof MediaMetadataCompat) {
            return (MediaMetadataCompat) tag;
        } else {
            return null;
        }
    }

    /**
     * Searches from renderer 0.
     */
    private int getRendererIndex(MappingTrackSelector.MappedTrackInfo mappedTrackInfo, int trackType) {
        return getRendererIndex(mappedTrackInfo, trackType, 0);
    }

    /**
     * Returns the first renderer at or after offset that has the given type and at least one
     * mapped group, or C.INDEX_UNSET. Example: text renderers 2 and 5, where 2 has no groups, give
     * 5.
     */
    private int getRendererIndex(MappingTrackSelector.MappedTrackInfo mappedTrackInfo, int trackType, int offset) {
        for (int i = offset; i < mappedTrackInfo.getRendererCount(); i++) {
            if (mappedTrackInfo.getTrackGroups(i).length != 0 && player.getRendererType(i) == trackType) {
                return i;
            }
        }

        return C.INDEX_UNSET;
    }

    /**
     * ExoPlayer's one and all keep their values. Anything else reports off.
     */
    private int getRepeatMode(int repeatMode) {
        switch (repeatMode) {
            case Player.REPEAT_MODE_ONE:
                return Player.REPEAT_MODE_ONE;
            case Player.REPEAT_MODE_ALL:
                return Player.REPEAT_MODE_ALL;
            default:
                return Player.REPEAT_MODE_OFF;
        }
    }

    /**
     * Variant that also checks free disk space; used for building the queue, for seeks and before
     * saving a completed load.
     */
    private boolean getSaveStreamEnabled(MediaMetadataCompat mediaMetadata) {
        return getSaveStreamEnabled(mediaMetadata, true);
    }

    /**
     * No cache when there is no metadata, no source, no runtime, an infinite stream or a local
     * item. Otherwise streamRecord decides, checking free disk space only when validateFreeDisk is
     * set.
     */
    private boolean getSaveStreamEnabled(MediaMetadataCompat mediaMetadata, boolean validateFreeDisk) {
        // Don't cache streams without a known runtime or infinite streams.
        if (mediaMetadata == null || currentMediaSource == null || currentMediaSource.getRunTimeTicks() == null || currentMediaSource.getIsInfiniteStream())
            return false;

        // Never cache local items.
        if (isLocalItem(mediaMetadata))
            return false;

        // Saving is decided per server, using the id stored in the metadata.
        String serverId = mediaMetadata.getString("serverId");
        return streamRecord.getStreamRecordEnabled(serverId, validateFreeDisk);

    }

    /**
     * Returns the first subtitle stream of the current media source whose server index matches, or
     * null when none matches or no source was loaded.
     */
    private MediaStream getSubtitleStream(int index) {
        if (currentMediaSource == null)
            return null;

        for (MediaStream s : currentMediaSource.getMediaStreams()) {
            if (s.getType() == MediaStreamType.Subtitle && s.getIndex() == index)
                return s;
        }
        return null;
    }

    /**
     * Builds the caption style from the saved subtitle settings, starting from the
     * CaptionStyleCompat defaults. A color Color.parseColor cannot read keeps its default; the
     * window color always stays default, the edge color is black, and the typeface is loaded from
     * the "subfont.ttf" asset on every call.
     */
    public static CaptionStyleCompat getUserCaptionStyle(Context context) {
        int foregroundColor = CaptionStyleCompat.DEFAULT.foregroundColor;
        int backgroundColor = CaptionStyleCompat.DEFAULT.backgroundColor;
        int windowColor = CaptionStyleCompat.DEFAULT.windowColor;
        int edgeType = CaptionStyleCompat.DEFAULT.edgeType;

        AppSettings appSettings = new AppSettings(context);
        SubtitleStyles subtitleStyle = appSettings.getSubtitleStyles();

        try {
            foregroundColor = Color.parseColor(subtitleStyle.getTextColor());
        } catch (IllegalArgumentException ex) {
            Log.d("LocalPlaybackExoPlayer", "Failed to parse subtitle styles", ex);
        }

        try {
            String bgColorString = subtitleStyle.getTextBackground();
            // Parse failures keep the defaults.
            backgroundColor =
                    bgColorString.equalsIgnoreCase("transparent") ? Color.TRANSPARENT : Color.parseColor(bgColorString);
        } catch (IllegalArgumentException ex) {
            Log.d("LocalPlaybackExoPlayer", "Failed to parse subtitle styles", ex);
        }


        // Drop shadow values not listed keep the default edge type.
        switch (subtitleStyle.getDropShadow()) {
            case None:
                edgeType = CaptionStyleCompat.EDGE_TYPE_NONE;
                break;
            case Uniform:
                edgeType = CaptionStyleCompat.EDGE_TYPE_OUTLINE;
                break;
            case DropShadow:
                edgeType = CaptionStyleCompat.EDGE_TYPE_DROP_SHADOW;
                break;
            case Raised:
                edgeType = CaptionStyleCompat.EDGE_TYPE_RAISED;
                break;
            case Depressed:
                edgeType = CaptionStyleCompat.EDGE_TYPE_DEPRESSED;
                break;
        }

        return new CaptionStyleCompat(
                foregroundColor,
                backgroundColor,
                windowColor,
                edgeType,
                Color.BLACK,
                Typeface.createFromAsset(context.getAssets(), "subfont.ttf"));
    }

    /**
     * Maps the saved text size to pixels in steps of 10 from 35 to 85; any value not listed gives
     * 55. The default label sitting among the cases does not change the result.
     */
    public static int getUserSubtitleTextSize(Context context) {
        int fontSize = 55;
        AppSettings appSettings = new AppSettings(context);
        SubtitleStyles subtitleStyle = appSettings.getSubtitleStyles();

        // Work on the default sizes
        switch (subtitleStyle.getTextSize()) {
            case Smaller:
                fontSize = 35;
                break;
            case Small:
                fontSize = 45;
                break;
            default:
                fontSize = 55;
                break;
            case Large:
                fontSize = 65;
                break;
            case Larger:
                fontSize = 75;
                break;
            case ExtraLarge:
                fontSize = 85;
                break;
        }

        return fontSize;
    }

    /**
     * Loads per-play state from the Bundle and builds the player on first use. Later calls reuse
     * the player and reset only retry state, external subtitles, speed, subtitle offset and
     * on-screen cues. It shares the object lock with destroyPlayer.
     */
    private synchronized void initPlayer(Bundle bundle, MediaMetadataCompat mediaMetadata) {
        // Set our audio player or our video listener
        String mediaType = bundle.getString("mediaType");
        // Only a mediaType of "Video", in any case, takes the video path; every other value,
        // including a missing one, is treated as audio.
        boolean isLocalPlayer = StringHelper.EqualsIgnoreCase(mediaType, "Video");

        if (isLocalPlayer) {
            // For a reused player, the destroy broadcast also clears its video surface before the
            // new video broadcast goes out.
            if (player != null) {
                // We are already playing video but switching streams
                sendVideoDestroyBroadcast();
            }
            // Sent synchronously with the whole Bundle, so receivers run before the player work
            // below; styles are then applied to whatever subtitle view exists.
            sendVideoOnBroadcast(bundle);
            setSubtitleStyles();
        }

        // Switches the script object name, so later web view messages go to the video or the audio
        // player object.
        mListener.setIsVideoPlayback(isLocalPlayer);
        resetPreferredExtensionRendererTypes();

        String jsonMediaSource = bundle.getString("mediaSource");
        String jsonItem = bundle.getString("item");

        // The Bundle's "mediaSource" and "item" JSON become the current source and item used for
        // track selection, saving and reports.
        currentMediaSource = jsonSerializer.DeserializeFromString(
                jsonMediaSource,
                MediaSourceInfo.class);

        currentLibraryItem = jsonSerializer.DeserializeFromString(
                jsonItem,
                BaseItemDto.class);

        isTranscodedVideo = bundle.getBoolean("isTranscoding", false);
        initialAudioStreamIndex = bundle.getInt("audioStreamIndex", -2);
        initialSubtitleStreamIndex = bundle.getInt("subtitleStreamIndex", -2);

        if (player == null) {
            // Buffers up to 1,200,000 ms (20 minutes) ahead, and the two zero values let playback
            // start and resume as soon as any data is buffered.
            DefaultLoadControl loadControl = new DefaultLoadControl.Builder()
                    .setBufferDurationsMs(
                            1200000,
                            1200000,
                            0,
                            0
                    ).build();

            // Kept in a field for play(), which builds progressive sources with it; queueItems
            // builds its progressive factory without it.
            DefaultExtractorsFactory extractorsFactory = new DefaultExtractorsFactory();

            // Applied only for non-video playback when saving is on, without the free disk check.
            if (!isLocalPlayer && getSaveStreamEnabled(mediaMetadata, false)) {
                // The saving check here skips the free disk test.
                logger.Info("Save Stream enabled.");
                extractorsFactory.setMp4ExtractorFlags(16);
            }

            this.extractorsFactory = extractorsFactory;
            trackSelector = new DefaultTrackSelector(context);

            RenderersFactory renderersFactory;

            // Always use stereo on ARC
            boolean forceStereo = AndroidAppHost.isArc();
            // Enable audio offload on atv devices
            boolean isAtvDevice = !forceStereo && AndroidAppHost.isTvDevice(context, logger);
            // Queried only for the log line below.
            AudioCapabilities audioCapabilities = AudioCapabilities.getCapabilities(context);

            logger.Info("AudioCapabilities: %s", audioCapabilities.toString());
            logger.Info("ExoPlayer forceStereo: %s, audioOffload: %s",
                    forceStereo ? "true" : "false",
                    isAtvDevice ? "true" : "false");

            String fontPath = new File(context.getFilesDir(), "subfont.ttf").getPath();

            // The extension renderer mode value is passed as is; decoder fallback, float output
            // and playback parameters are on for every device, audio offload only for TV devices
            // that are not ARC.
            renderersFactory = new ExtendedRenderersFactory(context)
                    .setExtensionRendererMode(9)
                    .setEnableDecoderFallback(true)
                    .setEnableAudioOffload(isAtvDevice)
                    .setEnableAudioFloatOutput(true)
                    .setEnableAudioTrackPlaybackParams(true);

            // setHandleAudioBecomingNoisy makes the player pause when audio output becomes noisy,
            // such as when headphones are unplugged.
            player = new SimpleExoPlayer.Builder(context, renderersFactory, extractorsFactory)
                    .setHandleAudioBecomingNoisy(true)
                    .setTrackSelector(trackSelector)
                    .setLoadControl(loadControl)
                    .build();

            // From here on runOrPost runs work on the player's looper; before this assignment it
            // dropped everything.
            playerHandler = new Handler(player.getApplicationLooper());

            // Posted work can run after destroyPlayer released the player, hence the null check.
            runOrPost(() -> {
                if (player == null)
                    return;

                player.addAnalyticsListener(new ExoEventLogger(trackSelector, logger));

                // The second argument lets the player manage audio focus; the music content type
                // is also what lets sendOpenAudioEffectControlBroadcast go ahead.
                player.setAudioAttributes(new AudioAttributes.Builder()
                        .setContentType(isLocalPlayer ? C.CONTENT_TYPE_MOVIE : C.CONTENT_TYPE_MUSIC)
                        .setUsage(C.USAGE_MEDIA)
                        .build(), true);

                player.addListener(mListener);
                player.addVideoListener(mListener);
                player.addAudioListener(audioListener);
                mListener.volumeObserver.start();

                // Load events of every queued source are delivered on playerHandler to
                // mediaSourceEventListener.
                mediaQueue.addEventListener(playerHandler, mediaSourceEventListener);

                // Try to inform audio equalizers of the playback audio session.
                if (!isLocalPlayer) {
                    // Only audio playback opens an equalizer session.
                    int audioSessionId = C.generateAudioSessionIdV21(context);
                    // AudioManager.ERROR means no session id could be generated, and then no
                    // equalizer broadcast is sent.
                    if (audioSessionId != AudioManager.ERROR)
                        audioListener.sendOpenAudioEffectControlBroadcast(audioSessionId);
                }
            });

            // Locks are taken only when a new player is built, matching the single release in
            // destroyPlayer.
            wakeWifiLockManager.acquireWakeLock();
            wakeWifiLockManager.acquireNetworkLock();
        }

        // play() refills the list; queueItems adds no subtitle sources, so it stays empty for
        // queued audio.
        externalSources.clear();

        // Each new play call gets one fresh recovery attempt.
        retryCount = 0;
        isRetryingOnError = false;

        // The speed reset is posted to the player thread, while the subtitle offset call runs on
        // this thread.
        setPlaybackRate(1.0f);
        setSubtitleOffset(0);

        // Clear any subtitles still on screen.
        runOrPost(() -> {
            if (VideoManager.mSubtitleView != null)
                VideoManager.mSubtitleView.onCues(Collections.emptyList());
        });
    }

    /**
     * True only for metadata whose itemId starts with "local:"; null metadata or a missing id
     * gives false.
     */
    private boolean isLocalItem(MediaMetadataCompat mediaMetadata) {
        String id = mediaMetadata != null ?
                mediaMetadata.getString("itemId") :
                null;
        return id != null && id.startsWith("local:");
    }

    /**
     * Treats ExoPlayer's text types, the listed bitmap and application subtitle types, and the
     * "application/smil" type registered above as subtitles, so enableEmbeddedSubtitleTrack counts
     * their groups.
     */
    private static boolean isText(String mimeType) {
        return MimeTypes.isText(mimeType)
                || MimeTypes.APPLICATION_VOBSUB.equals(mimeType)
                || MimeTypes.APPLICATION_SUBRIP.equals(mimeType)
                || MimeTypes.APPLICATION_DVBSUBS.equals(mimeType)
                || MimeTypes.APPLICATION_MP4VTT.equals(mimeType)
                || MimeTypes.APPLICATION_TTML.equals(mimeType)
                || MimeTypes.APPLICATION_PGS.equals(mimeType)
                || "application/smil".equals(mimeType);
    }

    /**
     * Appends progressive sources for the items on the player thread, or inserts them in order
     * after the current window when playNext is set. Example: current window 2 and items A and B
     * put A at 3 and B at 4. An empty list does nothing and sends no playlist update.
     */
    private void queueItems(List<MediaMetadataCompat> queue, boolean playNext) {
        if (queue.isEmpty()) {
            return;
        }

        runOrPost(() -> {
            // With no player left, the queue is emptied instead of filled.
            if (player == null) {
                mediaQueue.clear();
                return;
            }

            int currentWindowIndex = player.getCurrentWindowIndex();
            // Whether to cache is decided once from the first item and applies to the whole batch.
            boolean saveStreamEnabled = getSaveStreamEnabled(queue.get(0));

            for (MediaMetadataCompat mediaMetadata : queue) {

                Uri mediaUri = mediaMetadata.getDescription().getMediaUri();
                // A missing URI becomes Uri.EMPTY, so each item still gets a queue entry and
                // indices stay aligned with the list.
                if (mediaUri == null)
                    mediaUri = Uri.EMPTY;

                DataSource.Factory dataSourceFactory = saveStreamEnabled ? cacheSourceFactory : upstreamFactory;

                ProgressiveMediaSource mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory)
                        .setTag(mediaMetadata)
                        .createMediaSource(mediaUri);

                // The pre-increment places each inserted item one past the previous one.
                if (!playNext)
                    mediaQueue.addMediaSource(mediaSource);
                else
                    mediaQueue.addMediaSource(++currentWindowIndex, mediaSource);
            }
            // notify the listener that the playlist was updated.
            mListener.onPlaylistChanged();
        });
    }

    private void resetPreferredExtensionRendererTypes() {
        this.preferredSoftwareRendererTypes = new ArrayList<>();
    }

    /**
     * Runs r at once when already on the player's looper thread, keeping calls from that thread in
     * order, and posts it otherwise. With no handler yet, r is dropped silently, so posted work
     * must check that the player still exists when it runs.
     */
    private void runOrPost(Runnable r) {
        if (playerHandler == null)
            return;

        if (Thread.currentThread() == playerHandler.getLooper().getThread()) {
            r.run();
        } else {
            playerHandler.post(r);
        }
    }

    /**
     * Points one renderer of trackType at group trackIndex, track 0, disabling every other
     * renderer of that type and enabling the target. Example: text renderers 2 and 3 with target 3
     * disable 2 and enable 3. trackGroups must be the target renderer's mapped groups, because the
     * override is stored against them.
     */
    private void selectTrack(
            MappingTrackSelector.MappedTrackInfo mappedTrackInfo,
            int rendererIndex,
            int trackIndex,
            TrackGroupArray trackGroups,
            int trackType) {

        // Replace selection override with the new one
        DefaultTrackSelector.SelectionOverride selectionOverride = new DefaultTrackSelector.SelectionOverride(trackIndex, 0);
        DefaultTrackSelector.ParametersBuilder parameters = trackSelector.buildUponParameters();
        //disable default selection

        for (int i = 0; i < mappedTrackInfo.getRendererCount(); i++) {
            if (player.getRendererType(i) == trackType)
                parameters.setRendererDisabled(i, i != rendererIndex);
        }
        parameters.setSelectionOverride(rendererIndex, trackGroups, selectionOverride);
        trackSelector.setParameters(parameters);

    }

    /**
     * The ratio goes out in the "aspectRatio" extra; sendBroadcastSync runs the receivers before
     * returning.
     */
    private void sendVideoAspectChangedBroadcast(final float ratio) {
        logger.Info("LocalPlaybackExoPlayer.sendVideoAspectChangedBroadcast");

        final Bundle bundle = new Bundle();
        bundle.putFloat("aspectRatio", ratio);

        Intent intent = new Intent("videoAspectChanged");
        intent.putExtras(bundle);

        LocalBroadcastManager.getInstance(this.context.getApplicationContext()).sendBroadcastSync(intent);
    }

    /**
     * The surface is detached after the broadcast, and detachSurface itself posts to the player
     * thread.
     */
    private void sendVideoDestroyBroadcast() {
        logger.Info("LocalPlaybackExoPlayer.sendVideoDestroyBroadcast");
        Intent intent = new Intent("videoDestroy");
        LocalBroadcastManager.getInstance(this.context.getApplicationContext()).sendBroadcastSync(intent);
        detachSurface();
    }

    private void sendVideoOnBroadcast(final Bundle bundle) {
        logger.Info("LocalPlaybackExoPlayer.sendVideoOnBroadcast");
        final Intent intent = new Intent("beforePlayVideo");
        intent.putExtras(bundle);
        LocalBroadcastManager.getInstance(this.context.getApplicationContext()).sendBroadcastSync(intent);
    }

    /**
     * Applies the Bundle's stream choices once video has started. The audio index is applied only
     * for direct play and only when non-negative; a subtitle index of -1 turns subtitles off. Both
     * fields are then set to values this method skips, so the next start does not apply them
     * again.
     */
    private void setInitialVideoState() {
        logger.Info("LocalPlaybackExoPlayer.setInitialState");

        if (initialAudioStreamIndex >= 0 && !isTranscodedVideo) {
            setAudioStreamIndex(initialAudioStreamIndex);
        }

        if (initialSubtitleStreamIndex >= -1) {
            setSubtitleStreamIndex(initialSubtitleStreamIndex);
        }

        initialAudioStreamIndex = -1;
        initialSubtitleStreamIndex = -2;
    }

    private void setOpticalAudioDevice() {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            for (AudioDeviceInfo device : audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
                if (device.getType() == AudioDeviceInfo.TYPE_LINE_DIGITAL) {
                    // Stock ExoPlayer 2.14 can't route to a chosen output device.
                }
            }
        }
    }

    private void setSubtitleOffsetUs(long offsetUs) {
        DefaultTrackSelector.ParametersBuilder parametersBuilder = trackSelector.buildUponParameters();
        if (!externalSources.isEmpty()) {
            // Disable default track renderer so the external selection can be used.
            setSubtitleRendererEnabled(false);
        }

        // Stock ExoPlayer 2.14 can't shift an external subtitle source's sample time, so the
        // offset itself is not applied.

        if (!externalSources.isEmpty()) {
            // Reenable the default track renderer so the user can choose a different subtitle
            // stream later.
            trackSelector.setParameters(parametersBuilder);
        }
    }

    /**
     * Enables or disables every text renderer and clears its selection overrides; does nothing
     * without a player or mapped tracks.
     */
    private void setSubtitleRendererEnabled(boolean enabled) {
        if (player == null)
            return;

        MappingTrackSelector.MappedTrackInfo mappedTrackInfo = trackSelector.getCurrentMappedTrackInfo();
        if (mappedTrackInfo == null)
            return;

        DefaultTrackSelector.ParametersBuilder parametersBuilder = trackSelector.buildUponParameters();
        for (int i = 0; i < mappedTrackInfo.getRendererCount(); i++) {
            if (player.getRendererType(i) == C.TRACK_TYPE_TEXT) {
                parametersBuilder.setRendererDisabled(i, !enabled)
                        .clearSelectionOverrides(i);
            }
        }

        trackSelector.setParameters(parametersBuilder);
    }

    /**
     * Applies the user's caption style and a fixed pixel text size to the shared subtitle view;
     * does nothing when no view exists.
     */
    private void setSubtitleStyles() {
        SubtitleView subtitleView = VideoManager.mSubtitleView;

        if (subtitleView == null)
            return;

        CaptionStyleCompat style = getUserCaptionStyle(context);
        int fontSize = getUserSubtitleTextSize(context);
        subtitleView.setStyle(style);

        // getUserSubtitleTextSize returns at least 35, so this check passes for all its values.
        if (fontSize > 0)
            subtitleView.setFixedTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
    }

    /**
     * Ignores the surface argument and binds the holder from VideoManager instead, on the caller's
     * thread rather than through runOrPost. The text output added here is removed again in
     * detachSurface.
     */
    @Override
    public void attachSurface(Surface surface) {
        if (player != null) {
            player.clearVideoSurface();
            player.setVideoSurfaceHolder(VideoManager.mSurfaceHolder);
            player.addTextOutput(textOutputListener);
        }
    }

    @Override
    public synchronized void destroyPlayer() {
        destroyPlayer(() -> {
        });
    }

    /**
     * Posts the release to the player thread and, without waiting, clears the queue and external
     * subtitles, releases the locks and sends the destroy broadcast. completionAction runs after
     * the release, or at once when no handler exists, because runOrPost would then drop it.
     */
    @Override
    public synchronized void destroyPlayer(Runnable completionAction) {
        // If this is called before initPlayer is completed, make sure we still
        // run the completion action.
        if (playerHandler == null)
            completionAction.run();

        // mListener is removed before release, so it gets no events from the release; onShutdown
        // then sends the shutdown message and the final stop report.
        runOrPost(() -> {
            if (player != null) {
                player.stop();
                player.removeListener(mListener);
                mediaQueue.removeEventListener(mediaSourceEventListener);
                player.release();
                player = null;
                mListener.onShutdown();
            }
            completionAction.run();
        });

        // These run on the calling thread and may happen before the posted release.
        mediaQueue.clear();
        externalSources.clear();

        wakeWifiLockManager.releaseWakeLock();
        wakeWifiLockManager.releaseNetworkLock();

        sendVideoDestroyBroadcast();
    }

    @Override
    public void detachSurface() {
        runOrPost(() -> {
            if (player != null) {
                player.clearVideoSurface();
                player.removeTextOutput(textOutputListener);
            }
        });
    }

    /**
     * Resumes playback after a display mode change, without checking playbackStarted.
     */
    @Override
    public void displayModeChanged() {
        logger.Info("LocalPlaybackExoPlayer.displayModeChanged");

        runOrPost(() -> {
            if (player != null) {
                player.play();
            }
        });
    }

    /**
     * Moves ahead by the skip forward length from settings through seekRelative.
     */
    @Override
    public void fastForward() {
        AppSettings appSettings = new AppSettings(context);
        seekRelative(appSettings.getSkipForwardLength());
    }

    @Nullable
    @Override
    public MediaMetadataCompat getCurrentItem() {
        return mCurrentItem;
    }

    @Override
    public long getCurrentStreamPosition() {
        return currentPosMs;
    }

    /**
     * One entry per queue source in queue order; a source without a metadata tag yields an empty
     * metadata object, so positions match player windows.
     */
    @Override
    public List<MediaMetadataCompat> getPlaylist() {
        ArrayList<MediaMetadataCompat> returnArray = new ArrayList<>();
        for (int i = 0; i < mediaQueue.getSize(); i++) {
            Object tag = mediaQueue.getMediaSource(i).getTag();
            // Empty item, because we should never return null in a list.
            MediaMetadataCompat metadata = new MediaMetadataCompat.Builder().build();
            if (tag instanceof MediaMetadataCompat) {
                metadata = (MediaMetadataCompat) tag;
            }
            returnArray.add(metadata);
        }
        return returnArray;
    }

    @Override
    public int getState() {
        return mLastState;
    }

    /**
     * False with no player or when it is idle or ended; an empty or null type then returns true.
     * Otherwise true when any format's sample MIME type contains the given text, ignoring case.
     * Example: "video" matches "video/avc".
     */
    @Override
    public boolean hasMedia(String mimeType) {
        if (player == null ||
                player.getPlaybackState() == Player.STATE_IDLE ||
                player.getPlaybackState() == Player.STATE_ENDED)
            return false;

        if (TextUtils.isEmpty(mimeType))
            return true;

        TrackGroupArray trackGroups = player.getCurrentTrackGroups();
        for (int i = 0; i < trackGroups.length; i++) {
            TrackGroup trackGroup = trackGroups.get(i);
            for (int j = 0; j < trackGroup.length; j++) {
                Format format = trackGroup.getFormat(j);
                if (format.sampleMimeType != null && format.sampleMimeType.toLowerCase().contains(mimeType.toLowerCase()))
                    return true;
            }
        }
        return false;
    }

    /**
     * Adds to the stored offset. Example: 500 ms on a stored 1,000,000 µs asks for 1,500,000 µs.
     */
    @Override
    public void incrementSubtitleOffset(long offsetMs) {
        setSubtitleOffsetUs(C.msToUs(offsetMs) + currentSubtitleOffsetUs);
    }

    /**
     * Buffering counts as playing, so progress reports mark the item paused only in other states.
     */
    @Override
    public boolean isPlaying() {
        return player != null &&
                (mLastState == PlaybackStateCompat.STATE_BUFFERING
                        || mLastState == PlaybackStateCompat.STATE_PLAYING);
    }

    @Override
    public void movePlaylistItem(int from, int to) {
        // The callback runs on playerHandler after the move, and reads the item now at `to`. The
        // playing item may have moved, so its index is read again.
        mediaQueue.moveMediaSource(from, to, playerHandler, () ->
        {
            if (player != null)
                currentIndex = player.getCurrentWindowIndex();
            Object tag = mediaQueue.getMediaSource(to).getTag();
            if (tag instanceof MediaMetadataCompat) {
                String targetItemId = ((MediaMetadataCompat) tag).getString("playlistItemId");
                mListener.onPlaylistItemMoved(targetItemId, to);
            }
        });
    }

    @Override
    public void nextTrack() {
        runOrPost(() -> {
            if (player != null)
                player.next();
        });
    }

    @Override
    public void onConfigurationChanged() {

    }

    /**
     * Ignored until playback has started, so a pause sent before the first start has no effect.
     */
    @Override
    public void pause() {
        runOrPost(() -> {
            if (player != null && playbackStarted)
                player.setPlayWhenReady(false);
        });
    }

    /**
     * Plays one item and replaces the whole queue. The URI picks the source: HLS for URIs
     * ExoPlayer infers as HLS, progressive for other files; any other inferred type, such as DASH,
     * is logged and leaves the queue empty. External subtitles are merged with the main source so
     * they share one window.
     */
    @Override
    public void play(MediaMetadataCompat mediaMetadata, long positionMs, Bundle playbackMetadata) {
        // Read before initPlayer builds a player, so only a reused player gets its track selection
        // reset.
        boolean hadPlayer = player != null;
        initPlayer(playbackMetadata, mediaMetadata);

        mediaQueue.clear();


        Uri uri = mediaMetadata.getDescription().getMediaUri();
        String mediaType = playbackMetadata.getString("mediaType");

        logger.Info(
                "Playing %s mediaType %s",
                uri.toString(),
                mediaType);

        BaseMediaSource mediaSource;
        int type = Util.inferContentType(uri);
        switch (type) {
            case C.TYPE_HLS:
                // The HLS extractor factory gets payload reader flags 0 and false for exposing
                // CEA-608 captions that the playlist does not declare.
                mediaSource = new HlsMediaSource.Factory(upstreamFactory)
                        .setTag(mediaMetadata)
                        .setExtractorFactory(new DefaultHlsExtractorFactory(0, false))
                        .createMediaSource(uri);
                break;
            case C.TYPE_OTHER:
                // Progressive sources here use the extractors factory built in initPlayer.
                mediaSource = new ProgressiveMediaSource.Factory(upstreamFactory, extractorsFactory)
                        .setTag(mediaMetadata)
                        .createMediaSource(uri);
                break;
            default:
                logger.Error("Stream type not supported");
                return;
        }

        // Each external source reports its loads to mediaSourceEventListener, which tracks the
        // subtitle offset from them.
        externalSources = getExternalSubtitleMediaSources(currentMediaSource);
        if (externalSources.size() > 0) {
            for (MediaSource m : externalSources) {
                m.addEventListener(playerHandler, mediaSourceEventListener);
            }
            ArrayList<MediaSource> sources = new ArrayList<>();
            sources.add(mediaSource);
            sources.addAll(externalSources);
            // MergingMediaSource plays the main source and all subtitle sources together as one
            // window.
            mediaSource = new MergingMediaSource(sources.toArray(new MediaSource[0]));
        }

        mediaQueue.addMediaSource(mediaSource);

        // Runs after initPlayer's setup work on the player thread, so the player is already
        // configured.
        runOrPost(() -> {
            // A release posted before this one has already cleared the player.
            if (player == null) {
                return;
            }
            player.prepare(mediaQueue);
            // The position is within the first and only window.
            player.seekTo(positionMs);
            mCurrentItem = mediaMetadata;
            currentIndex = 0;

            if (hadPlayer) {
                // Reset the track selection when an existing player is reused.
                trackSelector.setParameters(DefaultTrackSelector.Parameters.getDefaults(context));
            }

            player.setPlayWhenReady(true);
        });
    }

    /**
     * Plays one page of a paged queue. Page 0 starts a new queue; a later page keeps the queue and
     * appends to it, but only while a player exists. startPositionMs applies to the item at
     * startIndex, and negative values in either field become 0.
     */
    @Override
    public void play(List<MediaMetadataCompat> queue, int startIndex, Bundle playbackMetadata) {
        long newPlaylistItemStartPositionMs = Math.max(playbackMetadata.getLong("startPositionMs", 0L), 0L);
        int newPlaylistItemPageIndex = Math.max(playbackMetadata.getInt("itemPageIndex", 0), 0);

        // reset the playlist if it's a new playlist.
        if (newPlaylistItemPageIndex == 0)
            mediaQueue.clear();
        else if (player == null) {
            // A later page arrived without a player, so drop the queue and stop here.
            mediaQueue.clear();
            return;
        }

        initPlayer(playbackMetadata, queue.get(0));

        // queueItems posts its work first, so on the player thread the items are queued before the
        // block below checks the size.
        queueItems(queue);

        runOrPost(() -> {

            if (player == null) {
                return;
            }
            // protect from playing something higher than our queue limit.
            if (mediaQueue.getSize() <= startIndex) {
                player.setPlayWhenReady(false);
                return;
            }

            player.prepare(mediaQueue);
            // Set before the seek, so its transition and time update count for the started item.
            mCurrentItem = getItem(startIndex);
            currentIndex = startIndex;
            player.seekTo(startIndex, newPlaylistItemStartPositionMs);

            if (mCurrentItem != null) {
                Uri uri = mCurrentItem.getDescription().getMediaUri();
                logger.Info(
                        "Playing audio %s",
                        uri.toString());
            }

            player.setPlayWhenReady(true);
        });
    }

    /**
     * Toggles playWhenReady; ignored until playback has started.
     */
    @Override
    public void playPause() {
        runOrPost(() -> {
            if (player != null && playbackStarted)
                player.setPlayWhenReady(!player.getPlayWhenReady());
        });
    }

    @Override
    public void prevTrack() {
        runOrPost(() -> {
            if (player != null)
                player.previous();
        });
    }

    @Override
    public void queueItems(List<MediaMetadataCompat> items) {
        queueItems(items, false);
    }

    @Override
    public void queueItemsNext(List<MediaMetadataCompat> items) {
        queueItems(items, true);
    }

    /**
     * The source is read before removal, so its tag can be reported once the queue change has been
     * applied on playerHandler.
     */
    @Override
    public void removePlaylistItem(int playlistIndex) {
        MediaSource targetSource = mediaQueue.getMediaSource(playlistIndex);
        mediaQueue.removeMediaSource(playlistIndex, playerHandler, () -> {
            if (player != null)
                currentIndex = player.getCurrentWindowIndex();
            // save away the tag from the removed media source, we want to report it to the service.
            Object obj = targetSource.getTag();
            if (obj instanceof MediaMetadataCompat) {
                mListener.onPlaylistItemRemoved((MediaMetadataCompat) obj);
            }
        });
    }

    /**
     * Moves back by the skip back length through seekRelative with a negative offset.
     */
    @Override
    public void rewind() {
        AppSettings appSettings = new AppSettings(context);
        seekRelative(-appSettings.getSkipBackLength());
    }

    /**
     * Seeks by an offset from the current position, clamped at 0, for seekable windows only. While
     * the stream is being saved, a target at or past the buffered position seeks to 100 ms before
     * it, and a target at or behind the current position causes no seek. Example: at 60,000 ms
     * with 90,000 ms buffered, +30,000 seeks to 89,900.
     */
    @Override
    public void seekRelative(long positionMs) {
        runOrPost(() -> {
            if (player == null)
                return;

            if (!player.isCurrentWindowSeekable())
                return;

            long currentPos = player.getCurrentPosition();
            long newPos = Math.max(0, positionMs + currentPos);

            if (getSaveStreamEnabled(mCurrentItem)) {
                long bufferedPosition = player.getBufferedPosition();
                if (newPos >= bufferedPosition) {
                    player.seekTo(bufferedPosition - 100);
                } else if (newPos > currentPos) {
                    player.seekTo(newPos);
                }
            } else {
                player.seekTo(newPos);
            }

            // Pushes the new position at once instead of waiting for the one-second timer.
            mListener.onTimeUpdate();

        });
    }

    /**
     * Absolute seek under the same rules as seekRelative: with saving on, targets at or past the
     * buffered position go to 100 ms before it, and targets at or behind the current position are
     * not applied. Example: at 10,000 ms with 50,000 buffered, seekTo(5,000) does nothing.
     */
    @Override
    public void seekTo(long positionMs) {
        runOrPost(() -> {
            if (player == null)
                return;

            if (!player.isCurrentWindowSeekable())
                return;

            if (getSaveStreamEnabled(mCurrentItem)) {
                long currentPos = player.getCurrentPosition();
                long bufferedPosition = player.getBufferedPosition();
                if (positionMs >= bufferedPosition) {
                    player.seekTo(bufferedPosition - 100);
                } else if (positionMs > currentPos) {
                    player.seekTo(positionMs);
                }
            } else {
                player.seekTo(positionMs);
            }
        });
    }

    /**
     * Turns a server audio index into its ordinal among all audio streams of the source, picks the
     * audio group at that ordinal among the player's groups, and overrides the audio renderer
     * holding it. Example: audio streams 1 and 2 with newIndex 2 give position 1, the second audio
     * group. Negative indices, or a missing source or mapping, do nothing.
     */
    @Override
    public void setAudioStreamIndex(int newIndex) {
        if (currentMediaSource == null)
            return;

        logger.Info("setAudioStreamIndex %s", newIndex);

        if (newIndex < 0)
            return;

        int position = 0;
        //Find the position of the audio track to be selected
        for (MediaStream stream : currentMediaSource.getMediaStreams()) {
            // If no audio stream has newIndex, position ends at the number of audio streams and
            // the error branch logs.
            if (stream.getType() != MediaStreamType.Audio)
                continue;

            if (newIndex == stream.getIndex()) {
                break;
            }
            position++;
        }

        MappingTrackSelector.MappedTrackInfo mappedTrackInfo = trackSelector.getCurrentMappedTrackInfo();
        if (mappedTrackInfo == null)
            return;

        TrackGroupArray groups = player.getCurrentTrackGroups();
        TrackGroup selectedGroup = null;
        int groupIndex = 0;

        for (int i = 0; i < groups.length; i++) {
            TrackGroup group = groups.get(i);
            if (MimeTypes.isAudio(group.getFormat(0).sampleMimeType)) {
                if (groupIndex == position) {
                    selectedGroup = groups.get(i);
                    break;
                }
                groupIndex++;
            }
        }

        // selectedGroup is set only when groupIndex equals position, so the group check decides
        // this test.
        if (groupIndex >= position && selectedGroup != null) {
            int rendererIndex = getRendererIndex(mappedTrackInfo, C.TRACK_TYPE_AUDIO);
            int trackIndex = C.INDEX_UNSET;
            // Same renderer search as enableEmbeddedSubtitleTrack, over audio renderers.
            while (rendererIndex != C.INDEX_UNSET) {
                groups = mappedTrackInfo.getTrackGroups(rendererIndex);
                trackIndex = groups.indexOf(selectedGroup);
                if (trackIndex != C.INDEX_UNSET) {
                    break;
                }
                rendererIndex++;
                rendererIndex = getRendererIndex(mappedTrackInfo, C.TRACK_TYPE_AUDIO, rendererIndex);
            }
            if (trackIndex == C.INDEX_UNSET) {
                logger.Error("Couldn't find available track group in mapped track info array");
                return;
            }

            // Replace selection override with the new one
            DefaultTrackSelector.SelectionOverride selectionOverride = new DefaultTrackSelector.SelectionOverride(trackIndex, 0);
            DefaultTrackSelector.ParametersBuilder parameters = trackSelector.buildUponParameters();
            //disable default selection

            for (int i = 0; i < mappedTrackInfo.getRendererCount(); i++) {
                // Every other audio renderer is disabled and the chosen one enabled, so one audio
                // renderer plays. Example: audio renderers 1 and 4 with the group on 4 disable 1.
                if (player.getRendererType(i) == C.TRACK_TYPE_AUDIO)
                    parameters.setRendererDisabled(i, i != rendererIndex);
            }
            parameters.setSelectionOverride(rendererIndex, groups, selectionOverride);

            trackSelector.setParameters(parameters);
        } else {
            logger.Error("Cannot set audio stream index because the track doesn't exist in the track list");
        }
    }

    @Override
    public void setCallback(Callback callback) {
        mCallback = callback;
    }

    /**
     * Changes speed only; this PlaybackParameters constructor keeps pitch at 1.
     */
    @Override
    public void setPlaybackRate(float rate) {
        runOrPost(() -> {
            if (player != null)
                player.setPlaybackParameters(new PlaybackParameters(rate));
        });
    }

    @Override
    public void setRepeatMode(String repeatMode) {
        runOrPost(() -> {
            if (player != null) {
                // "RepeatOne" and "RepeatAll" match in any case; any other string turns repeat
                // off.
                if (repeatMode.equalsIgnoreCase("RepeatOne"))
                    player.setRepeatMode(Player.REPEAT_MODE_ONE);
                else if (repeatMode.equalsIgnoreCase("RepeatAll"))
                    player.setRepeatMode(Player.REPEAT_MODE_ALL);
                else
                    player.setRepeatMode(Player.REPEAT_MODE_OFF);
            }
        });
    }

    @Override
    public void setShouldReportEvents(boolean shouldReportEvents) {
        shouldReportEventsToUI = shouldReportEvents;
    }

    @Override
    public void setShuffleOn(boolean shuffleOn) {
        runOrPost(() -> {
            if (player != null)
                player.setShuffleModeEnabled(shuffleOn);
        });
    }

    /**
     * Sets an absolute offset, unlike incrementSubtitleOffset.
     */
    @Override
    public void setSubtitleOffset(long offsetMs) {
        setSubtitleOffsetUs(C.msToUs(offsetMs));
    }

    /**
     * -1 disables all text renderers. Any other index re-enables them with overrides cleared, then
     * selects by the stream's delivery method; an unknown index or another delivery method leaves
     * just the renderers enabled. Embedded streams use the server index for direct play and the
     * first text group when transcoding.
     */
    @Override
    public void setSubtitleStreamIndex(int newIndex) {
        logger.Info("setSubtitleStreamIndex %s", newIndex);
        if (newIndex == -1) {
            logger.Info("Disabling subtitles");
            setSubtitleRendererEnabled(false);
            return;
        } else {
            setSubtitleRendererEnabled(true);
        }

        MediaStream newStream = getSubtitleStream(newIndex);
        if (newStream == null) {
            logger.Info("New subtitle stream is null. Unable to proceed.");
            return;
        }

        if (newStream.getDeliveryMethod() == SubtitleDeliveryMethod.Embed) {

            logger.Info("New subtitle stream is embedded.");

            if (isTranscodedVideo) {
                enableEmbeddedSubtitleTrack(currentMediaSource, 0, true);
            } else {
                enableEmbeddedSubtitleTrack(currentMediaSource, newStream.getIndex(), false);
            }

        } else if (newStream.getDeliveryMethod() == SubtitleDeliveryMethod.Hls) {

            logger.Info("New subtitle stream is embedded.");

            // HLS text subtitles are counted among HLS text subtitle streams only. Example: such
            // streams with indices 4 and 6 and a chosen index 6 give position 1, passed on as an
            // ordinal.
            int position = 0;
            for (MediaStream stream : currentMediaSource.getMediaStreams()) {
                if (stream.getType() == MediaStreamType.Subtitle && stream.getDeliveryMethod() == SubtitleDeliveryMethod.Hls && stream.getIsTextSubtitleStream()) {
                    if (stream.getIndex() == newStream.getIndex()) {
                        break;
                    }
                    position++;
                }
            }

            enableEmbeddedSubtitleTrack(currentMediaSource, position, true);

        } else if (newStream.getDeliveryMethod() == SubtitleDeliveryMethod.External) {

            logger.Info("New subtitle stream is external.");

            MappingTrackSelector.MappedTrackInfo mappedTrackInfo = trackSelector.getCurrentMappedTrackInfo();
            if (mappedTrackInfo == null) {
                return;
            }

            boolean selectionUpdated = false;
            int trackIndex = C.INDEX_UNSET;
            // External subtitles are found by the format id that getExternalSubtitleMediaSources
            // set to the delivery URL, searched on each text renderer's groups in order.
            int rendererIndex = getRendererIndex(mappedTrackInfo, C.TRACK_TYPE_TEXT);
            TrackGroupArray groups = null;

            while (rendererIndex != C.INDEX_UNSET && !selectionUpdated) {
                groups = mappedTrackInfo.getTrackGroups(rendererIndex);
                for (int i = 0; i < groups.length; i++) {
                    TrackGroup trackGroup = groups.get(i);
                    Format trackFormat = trackGroup.getFormat(0); // get the first format in the group

                    if (newStream.getDeliveryUrl() != null && newStream.getDeliveryUrl().equals(trackFormat.id)) {
                        trackIndex = i;
                        selectionUpdated = true;
                        break;
                    }
                }

                if (!selectionUpdated) {
                    rendererIndex++;
                    rendererIndex = getRendererIndex(mappedTrackInfo, C.TRACK_TYPE_TEXT, rendererIndex);
                }
            }

            // When a renderer was found, rendererIndex and groups both belong to it, as
            // selectTrack requires.
            if (rendererIndex == C.INDEX_UNSET) {
                return;
            }

            selectTrack(mappedTrackInfo, rendererIndex, trackIndex, groups, C.TRACK_TYPE_TEXT);
        }
    }

    @Override
    public void setVideoAspectRatio(String aspectRatio) {
    }

    /**
     * Enables or disables only the first video renderer; nothing happens without a player or a
     * video renderer.
     */
    @Override
    public void setVideoOutputEnabled(boolean enabled) {
        if (player == null)
            return;

        int videoRendererIndex = C.INDEX_UNSET;
        for (int i = 0; i < player.getRendererCount(); i++) {
            if (player.getRendererType(i) == C.TRACK_TYPE_VIDEO) {
                videoRendererIndex = i;
                break;
            }
        }

        if (videoRendererIndex == C.INDEX_UNSET)
            return;

        trackSelector.setParameters(
                trackSelector.buildUponParameters().setRendererDisabled(videoRendererIndex, !enabled));
    }

    /**
     * Starts the given window from its default position.
     */
    @Override
    public void skipToIndex(int index) {
        runOrPost(() -> {
            if (player != null)
                player.seekToDefaultPosition(index);
        });
    }

    /**
     * With notification the whole player is destroyed and shutdown reported; otherwise the player
     * is stopped and reset but kept for reuse.
     */
    @Override
    public void stop(boolean notifyListeners) {
        if (notifyListeners) {
            destroyPlayer();
        } else {
            runOrPost(() -> {
                if (player != null)
                    player.stop(true);
            });
        }
    }

    @Override
    public void surfaceChanged(int format, int width, int height) {
    }

    @Override
    public void unPause() {
        runOrPost(() -> {
            if (player != null && playbackStarted)
                player.setPlayWhenReady(true);
        });
    }

    /**
     * Forwards each cue list to the shared subtitle view when one exists; attached and removed
     * together with the video surface.
     */
    private final TextOutput textOutputListener = cues -> {
        if (VideoManager.mSubtitleView != null)
            VideoManager.mSubtitleView.onCues(cues);
    };

    /**
     * Builds cache keys as paths under the app cache's "audio" folder, from the DataSpec key or,
     * when that is null or empty, from the URI's hash code. Example: a URI hashing to 42 gives the
     * path audio/42 inside the cache directory.
     */
    private class AudioCacheKeyFactory implements CacheKeyFactory {
        private final File audioCache;

        AudioCacheKeyFactory() {
            audioCache = new File(context.getCacheDir(), "audio");
        }

        @Override
        public String buildCacheKey(DataSpec dataSpec) {
            String key = dataSpec.key;
            if (key == null || key.isEmpty())
                key = Integer.toString(dataSpec.uri.hashCode());
            return new File(audioCache, key).getPath();
        }
    }

    /**
     * Passes audio session changes on to equalizer apps.
     */
    private class ExoAudioListener implements AudioListener {

        @Override
        public void onAudioSessionIdChanged(int audioSessionId) {
            logger.Info("LocalPlaybackExoPlayer.onAudioSessionIdChanged: %d", audioSessionId);
            sendOpenAudioEffectControlBroadcast(audioSessionId);
        }

        /**
         * Only for music content: sets the player's session id and broadcasts the open control
         * session intent with the package name, so an effect app can attach. Video playback sends
         * nothing because its content type is movie.
         */
        public void sendOpenAudioEffectControlBroadcast(final int audioSessionId) {

            if (player.getAudioAttributes().contentType != C.CONTENT_TYPE_MUSIC)
                return;

            logger.Info("LocalPlaybackExoPlayer.sendOpenAudioEffectControlBroadcast audioSessionId: %d", audioSessionId);

            player.setAudioSessionId(audioSessionId);

            Intent intent = new Intent(AudioEffect.ACTION_OPEN_AUDIO_EFFECT_CONTROL_SESSION);
            intent.putExtra(AudioEffect.EXTRA_AUDIO_SESSION, audioSessionId);
            intent.putExtra(AudioEffect.EXTRA_PACKAGE_NAME, context.getPackageName());
            intent.putExtra(AudioEffect.EXTRA_CONTENT_TYPE, AudioEffect.CONTENT_TYPE_MUSIC);
            context.sendBroadcast(intent);
        }
    }


    /**
     * Relays ExoPlayer events (such as pause, start, stop, play) to the Callback and the web view.
     */
    private class PlayerListener implements Player.EventListener, VideoListener {
        /**
         * Posts onTimeUpdate every second on the player's looper, from the first start until
         * onPlaybackEnd removes it.
         */
        private Handler handler;
        private Runnable timeObserver;
        /**
         * True from a seek discontinuity until onSeekProcessed or the next start; pause and
         * buffering changes are not reported while it is set.
         */
        private boolean isSeeking;
        /**
         * Script object addressed by every web view message; setIsVideoPlayback picks the video or
         * the audio name.
         */
        private String clientObjectName = "VlcAudioPlayer";

        /**
         * Reports each stream volume change to the web view and, while a player exists, to the
         * server.
         */
        private final DefaultStreamVolumeObserver volumeObserver = new DefaultStreamVolumeObserver(context) {
            @Override
            @SuppressLint("DefaultLocale")
            public void onVolumeChanged(int streamVolume, int streamMaxVolume) {
                RespondToWebView(String.format("%s.notifyVolumeChange(%d, true);", clientObjectName, streamVolume));
                if (player == null)
                    return;
                reportManager.reportPlaybackProgress(
                        ProgressEvent.VolumeChange,
                        mCurrentItem,
                        mediaQueue.getSize(),
                        currentIndex,
                        currentPosMs,
                        !isPlaying(),
                        getVolume(),
                        player.getPlaybackParameters().speed,
                        getRepeatMode(player.getRepeatMode()),
                        currentMediaSource
                );
            }
        };

        /**
         * On app ready or resume with media loaded, resends the playlist, current item id and
         * position so a reloaded web view catches up.
         */
        private final BroadcastReceiver appReadyReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if ("com.mb.android.ACTION_APP_READY".equals(action) ||
                        "com.mb.android.ACTION_APP_RESUME".equals(action)) {

                    if (player == null)
                        return;

                    MediaItem currentItem = player.getCurrentMediaItem();
                    if (!LocalPlaybackExoPlayer.this.hasMedia(null) ||
                            currentItem == null ||
                            player.getCurrentWindowIndex() <= -1)
                        return;

                    onPlaylistChanged();

                    if (currentItem.playbackProperties.tag instanceof MediaMetadataCompat) {
                        MediaMetadataCompat item = (MediaMetadataCompat) currentItem.playbackProperties.tag;
                        String targetItemId = item.getString("playlistItemId");
                        RespondToWebView(String.format("%s.onPropertyChange('playlistItemId', '%s');", clientObjectName, targetItemId));
                    }

                    // With currentIndex already equal to the window, only the position and
                    // metadata are sent again, with no start or stop report.
                    onPlaylistPosChanged(player.getCurrentWindowIndex(), Player.MEDIA_ITEM_TRANSITION_REASON_AUTO);
                }
            }
        };

        /**
         * The outer constructor creates one listener, so the receiver is registered once.
         */
        public PlayerListener() {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.mb.android.ACTION_APP_READY");
            intentFilter.addAction("com.mb.android.ACTION_APP_RESUME");

            LocalBroadcastManager
                    .getInstance(context)
                    .registerReceiver(appReadyReceiver, intentFilter);
        }

        /**
         * Drops every message while reporting to the UI is off.
         */
        private void RespondToWebView(String message) {
            if (shouldReportEventsToUI)
                messenger.sendMessage(message);
        }

        /**
         * Marks the state as error with a message for the callback and tells the web view. The
         * player is destroyed here only when UI reporting is off and a recovery attempt was
         * already made.
         */
        private void onNonRecoverablePlaybackFailure() {
            mLastState = PlaybackStateCompat.STATE_ERROR;
            if (mCallback != null)
                mCallback.onPlaybackStatusChanged(mLastState, "No Compatible Streams");

            if (!shouldReportEventsToUI && retryCount > 0)
                destroyPlayer();

            RespondToWebView(String.format("%s.onEvent('error');", clientObjectName));

        }

        /**
         * Sends the stop report for the current item, tells the web view the item ended, stops the
         * one-second timer and passes queue, index and position to onCompletion.
         */
        private void onPlaybackEnd() {
            reportManager.reportPlaybackStop(
                    mCurrentItem,
                    mediaQueue.getSize(),
                    currentIndex,
                    currentPosMs,
                    currentMediaSource,
                    getPlaylist(),
                    false);

            RespondToWebView(String.format("%s.onEvent('ended');", clientObjectName));

            if (handler != null) {
                handler.removeCallbacks(timeObserver);
                handler = null;
                timeObserver = null;
            }

            if (mCallback != null) {
                PlayQueueState newState = new PlayQueueState();
                newState.playbackPosition = getCurrentStreamPosition();
                newState.setPlayQueue(getPlaylist());
                newState.playQueueIndex = currentIndex;
                mCallback.onCompletion(mCurrentItem, newState);
            }
        }

        /**
         * Starts the one-second timer if none runs, clears seek and retry state, marks playback as
         * started and sends a start report. Initial stream choices are applied only when the
         * player has a video track.
         */
        private void onPlaybackStart() {
            RespondToWebView(String.format("%s.onEvent('start-file');", clientObjectName));

            if (handler == null) {
                handler = new Handler(player.getApplicationLooper());
                timeObserver = () -> {
                    if (player != null) {
                        onTimeUpdate();
                        handler.postDelayed(timeObserver, 1000);
                    }
                };
                handler.post(timeObserver);
            }

            isSeeking = false;
            retryCount = 0;
            playbackStarted = true;

            if (hasMedia("video"))
                setInitialVideoState();

            reportManager.reportPlaybackStart(
                    mCurrentItem,
                    mediaQueue.getSize(),
                    currentIndex,
                    currentPosMs,
                    currentMediaSource,
                    getPlaylist(),
                    true);

        }

        /**
         * Handles a change of playing window. When the index differs, the old item gets a stop
         * report with its last position, and the web view is told it ended unless a seek caused
         * the change; the new item then becomes current with a start report. Example: index 0
         * moving to 1 on its own sends 'ended', stops item 0 and starts item 1.
         */
        private void onPlaylistPosChanged(int currentWindowIndex, int reason) {
            if (currentIndex != currentWindowIndex) {
                switch (reason) {
                    case Player.MEDIA_ITEM_TRANSITION_REASON_SEEK:
                        break;
                    default:
                        RespondToWebView(String.format("%s.onEvent('ended');", clientObjectName));
                }
                reportManager.reportPlaybackStop(
                        mCurrentItem,
                        mediaQueue.getSize(),
                        currentIndex,
                        currentPosMs,
                        currentMediaSource,
                        getPlaylist(),
                        false);
            }
            // An index past the queue ends here, after the stop report, without updating
            // currentIndex.
            if (currentWindowIndex >= mediaQueue.getSize())
                return;

            RespondToWebView(String.format("%s.onPropertyChange('playlist-pos', %s);", clientObjectName, String.valueOf(currentWindowIndex)));

            Object tag = mediaQueue.getMediaSource(currentWindowIndex).getTag();

            if (tag instanceof MediaMetadataCompat) {
                mCurrentItem = (MediaMetadataCompat) tag;
                if (mCallback != null)
                    mCallback.onMetadataChanged(mCurrentItem);
            }
            // Updated after the metadata, so the start report names the new item and index.
            if (currentIndex != currentWindowIndex) {
                currentIndex = currentWindowIndex;
                reportManager.reportPlaybackStart(
                        mCurrentItem,
                        mediaQueue.getSize(),
                        currentIndex,
                        player.getCurrentPosition(),
                        currentMediaSource,
                        getPlaylist(),
                        false);
            }
        }

        /**
         * Sends position and buffered position to the web view and the state to the callback on
         * every call; the position is stored and reported to the server only for the window in
         * currentIndex.
         */
        private void onTimeUpdate() {
            long currentPosition = player.getCurrentPosition();

            RespondToWebView(String.format("%s.onPropertyChange('time-pos', %s);", clientObjectName, String.valueOf(currentPosition)));
            RespondToWebView(String.format("%s.onCacheUpdate(%s, %s);", clientObjectName, String.valueOf(currentPosition), String.valueOf(player.getBufferedPosition())));


            if (mCallback != null) {
                mCallback.onPlaybackStatusChanged(mLastState);
            }

            if (currentIndex != player.getCurrentWindowIndex()) {
                // Silently ignore time updates from a different media item.
                // The old item should be closing/closed at this point, but can still trigger a
                // few after a window transition event.
                return;
            }
            currentPosMs = currentPosition;
            reportManager.reportPlaybackProgress(
                    ProgressEvent.TimeUpdate,
                    mCurrentItem,
                    mediaQueue.getSize(),
                    currentIndex,
                    currentPosMs,
                    !isPlaying(),
                    volumeObserver.getVolume(),
                    player.getPlaybackParameters().speed,
                    getRepeatMode(player.getRepeatMode()),
                    currentMediaSource);
        }

        private void sendVerifySSLBroadcast() {
            logger.Info("LocalPlaybackExoPlayer.sendVerifySSLBroadcast");
            Intent intent = new Intent("verifyCurrentCertificate");
            LocalBroadcastManager.getInstance(context.getApplicationContext()).sendBroadcastSync(intent);
        }

        /**
         * Rebuilds the current window's source as HLS from the same URI and tag, prepares the
         * queue again and starts that window from its default position. Returns false when the
         * window is past the queue.
         */
        private boolean tryHLSPlayback() {
            int index = player.getCurrentWindowIndex();

            if (index >= mediaQueue.getSize()) {
                return false;
            }

            logger.Info("Attempting to fallback to HLS playback");

            // Remove and convert the old progressive source to one that HLS can recognize.
            MediaSource mediaSource = mediaQueue.removeMediaSource(index);
            MediaMetadataCompat mediaMetadata = (MediaMetadataCompat) mediaSource.getTag();
            mediaSource = new HlsMediaSource.Factory(upstreamFactory)
                    .setTag(mediaSource.getTag())
                    .createMediaSource(mediaMetadata.getDescription().getMediaUri());
            mediaQueue.addMediaSource(index, mediaSource);

            player.prepare(mediaQueue);
            player.seekToDefaultPosition(index);

            return true;
        }


        // Implementation of ExoPlayer Events

        @Override
        public void onIsPlayingChanged(boolean isPlaying) {
            // Ignore pause events while seeking.
            if (!isPlaying && isSeeking)
                return;

            // Pauses during a seek are skipped above, and ended and idle states are left to
            // onPlaybackStateChanged; otherwise the state becomes PLAYING or PAUSED and a Pause or
            // Unpause report goes out.
            if (player.getPlaybackState() == Player.STATE_ENDED ||
                    player.getPlaybackState() == Player.STATE_IDLE)
                return;

            mLastState = isPlaying ?
                    PlaybackStateCompat.STATE_PLAYING :
                    PlaybackStateCompat.STATE_PAUSED;

            if (mCallback != null) {
                mCallback.onPlaybackStatusChanged(mLastState);
            }

            logger.Info("IsPlaying %s", isPlaying ? "true" : "false");


            RespondToWebView(String.format("%s.onPropertyChange('pause', %s);", clientObjectName, String.valueOf(!isPlaying)));

            reportManager.reportPlaybackProgress(
                    isPlaying ? ProgressEvent.Unpause : ProgressEvent.Pause,
                    mCurrentItem,
                    mediaQueue.getSize(),
                    currentIndex,
                    currentPosMs,
                    !isPlaying,
                    volumeObserver.getVolume(),
                    player.getPlaybackParameters().speed,
                    getRepeatMode(player.getRepeatMode()),
                    currentMediaSource);
        }

        @Override
        public void onLoadingChanged(boolean isLoading) {

        }

        @Override
        public void onMediaItemTransition(@Nullable MediaItem mediaItem, int reason) {
            // Transitions without a metadata tag are ignored.
            if (mediaItem == null || mediaItem.playbackProperties == null || mediaItem.playbackProperties.tag == null)
                return;

            if (mediaItem.playbackProperties.tag instanceof MediaMetadataCompat) {
                String targetItemId = ((MediaMetadataCompat) mediaItem.playbackProperties.tag).getString("playlistItemId");
                RespondToWebView(String.format("%s.onPropertyChange('playlistItemId', '%s');", clientObjectName, targetItemId));
            }

            onPlaylistPosChanged(player.getCurrentWindowIndex(), reason);
        }

        @Override
        public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
            // Catches the start when the player was ready before playWhenReady turned true; the
            // state checks keep a resume from pause from counting as a new start.
            if (playWhenReady
                    && player.getPlaybackState() == Player.STATE_READY
                    && mLastState != PlaybackStateCompat.STATE_PLAYING
                    && mLastState != PlaybackStateCompat.STATE_PAUSED) {
                onPlaybackStart();
                mLastState = PlaybackStateCompat.STATE_PLAYING;
            }
        }

        @Override
        public void onPlaybackParametersChanged(@NotNull PlaybackParameters playbackParameters) {
            RespondToWebView(String.format("%s.onPropertyChange('speed', %s);", clientObjectName, String.valueOf(playbackParameters.speed)));
            reportManager.reportPlaybackProgress(
                    ProgressEvent.PlaybackRateChange,
                    mCurrentItem,
                    mediaQueue.getSize(),
                    currentIndex,
                    currentPosMs,
                    !isPlaying(),
                    volumeObserver.getVolume(),
                    playbackParameters.speed,
                    getRepeatMode(player.getRepeatMode()),
                    currentMediaSource);
        }

        @Override
        public void onPlaybackStateChanged(int playbackState) {
            switch (playbackState) {
                case Player.STATE_IDLE:
                    // An idle player counts as stopped once; nothing is reported when the state is
                    // already stopped or none, or during a recovery.
                    if (mLastState != PlaybackStateCompat.STATE_STOPPED
                            && mLastState != PlaybackStateCompat.STATE_NONE
                            && !isRetryingOnError) {
                        mLastState = PlaybackStateCompat.STATE_STOPPED;
                        onPlaybackEnd();
                    }
                    break;
                case Player.STATE_ENDED:
                    mLastState = PlaybackStateCompat.STATE_STOPPED;
                    onPlaybackEnd();
                    break;
                // Buffering caused by a seek keeps the earlier state.
                case Player.STATE_BUFFERING:
                    if (!isSeeking)
                        mLastState = PlaybackStateCompat.STATE_BUFFERING;
                    break;
                case Player.STATE_READY:
                    // After a rebuffer mLastState is BUFFERING, so this branch and its start
                    // report run again when the player is ready.
                    if (player.getPlayWhenReady() && mLastState != PlaybackStateCompat.STATE_PLAYING) {
                        onPlaybackStart();
                        mLastState = PlaybackStateCompat.STATE_PLAYING;
                    }
                    break;
            }

            // A recovery counts as over once the player reaches any state but buffering.
            if (playbackState != Player.STATE_BUFFERING)
                isRetryingOnError = false;

            if (mCallback != null) {
                mCallback.onPlaybackStatusChanged(mLastState);
            }
        }

        @Override
        public void onPlaybackSuppressionReasonChanged(int playbackSuppressionReason) {

        }

        /**
         * Logs by error type and asks for a certificate check when an SSL error caused a source
         * failure. One recovery is tried per item: an unrecognized input format is retried as HLS,
         * and a MediaCodec renderer failure with a known format is retried with that renderer
         * disabled. All other cases, and any failure after a retry, end playback.
         */
        @Override
        public void onPlayerError(@NotNull ExoPlaybackException error) {
            switch (error.type) {
                case ExoPlaybackException.TYPE_SOURCE:
                    logger.ErrorException("Playback Error TYPE_SOURCE: ", error.getSourceException());

                    if (error.getSourceException().getCause() instanceof SSLException) {
                        sendVerifySSLBroadcast();
                    }

                    break;
                case ExoPlaybackException.TYPE_UNEXPECTED:
                    logger.ErrorException("Playback Error TYPE_UNEXPECTED: ", error.getUnexpectedException());
                    break;

                case ExoPlaybackException.TYPE_RENDERER:
                    logger.ErrorException("Playback Error TYPE_RENDERER: ", error.getRendererException());
                    break;

                case ExoPlaybackException.TYPE_REMOTE:
                    logger.Error("Playback Error TYPE_REMOTE: %s", error.getMessage());
                    break;
            }

            if (error.type == ExoPlaybackException.TYPE_SOURCE &&
                    error.getSourceException() instanceof UnrecognizedInputFormatException) {

                if (retryCount == 0 && tryHLSPlayback()) {
                    isRetryingOnError = true;
                    retryCount++;
                    return;
                }
            } else if (error.type == ExoPlaybackException.TYPE_RENDERER && error.rendererName.toLowerCase().contains("mediacodec") && error.rendererFormat != null && error.rendererFormat.sampleMimeType != null) {
                if (retryCount == 0) {
                    String sampleMimeType = error.rendererFormat.sampleMimeType;

                    logger.Info("Attempting to fallback to software decoding for %s", sampleMimeType);

                    preferredSoftwareRendererTypes.add(sampleMimeType);
                    isRetryingOnError = true;
                    // The player is paused and prepared again before the new parameters are set,
                    // and resumed after.
                    player.pause();
                    player.prepare();
                    retryCount++;

                    DefaultTrackSelector.ParametersBuilder parameters = trackSelector.buildUponParameters();
                    for (int i = 0; i < player.getRendererCount(); i++) {
                        // Renderers of the failing renderer's type are enabled, except the failing
                        // one. Example: audio renderers 1 and 4 with an error on 1 disable 1 and
                        // enable 4.
                        if (player.getRendererType(i) == player.getRendererType(error.rendererIndex))
                            parameters.setRendererDisabled(i, error.rendererIndex == i);
                    }
                    trackSelector.setParameters(parameters);

                    player.play();
                    return;
                }
            }

            onNonRecoverablePlaybackFailure();
        }

        /**
         * Maps the mode to the names setRepeatMode accepts, with "RepeatNone" for off, and reports
         * it.
         */
        @Override
        public void onRepeatModeChanged(int repeatMode) {
            String currentVal;
            switch (repeatMode) {
                case Player.REPEAT_MODE_ALL:
                    currentVal = "RepeatAll";
                    break;
                case Player.REPEAT_MODE_ONE:
                    currentVal = "RepeatOne";
                    break;
                default:
                    currentVal = "RepeatNone";
            }
            RespondToWebView(String.format("%s.onPropertyChange('repeat-mode', '%s');", clientObjectName, currentVal));
            reportManager.reportPlaybackProgress(
                    ProgressEvent.RepeatModeChange,
                    mCurrentItem,
                    mediaQueue.getSize(),
                    currentIndex,
                    currentPosMs,
                    !isPlaying(),
                    volumeObserver.getVolume(),
                    player.getPlaybackParameters().speed,
                    getRepeatMode(repeatMode),
                    currentMediaSource);
        }

        @Override
        public void onSeekProcessed() {
            isSeeking = false;
        }

        @Override
        public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {

        }

        /**
         * Called when the player has been shutdown.
         */
        void onShutdown() {
            // The stop report is sent with true, and the current item, index and position are
            // reset afterwards.
            RespondToWebView(String.format("%s.onEvent('shutdown');", clientObjectName));
            playbackStarted = false;
            mListener.volumeObserver.stop();
            if (!shouldReportEventsToUI) {
                mLastState = PlaybackStateCompat.STATE_NONE;
                if (mCallback != null) {
                    mCallback.onPlaybackStatusChanged(mLastState);
                }
            }
            reportManager.reportPlaybackStop(mCurrentItem,
                    mediaQueue.getSize(),
                    currentIndex,
                    currentPosMs,
                    currentMediaSource,
                    getPlaylist(),
                    true);
            // The next queue starts from nothing.
            mCurrentItem = null;
            currentIndex = 0;
            currentPosMs = 0;
        }

        public void onSubtitleOffsetChanged(long offset) {
            RespondToWebView(String.format("%s.onPropertyChange('sub-delay', %s);", clientObjectName, String.valueOf(offset)));
        }

        /**
         * Duration is sent only when a source updates its timeline, not when the playlist changes.
         */
        @Override
        public void onTimelineChanged(@NotNull Timeline timeline, int reason) {
            if (player == null) {
                return;
            }
            if (reason == Player.TIMELINE_CHANGE_REASON_SOURCE_UPDATE) {
                RespondToWebView(String.format("%s.onPropertyChange('duration', %s);", clientObjectName, player.getDuration()));
            }
        }

        @Override
        public void onTracksChanged(
                @NotNull TrackGroupArray trackGroups,
                @NotNull TrackSelectionArray trackSelections) {

        }

        /**
         * Sends each queue item's "itemJson" string as a JSON array together with the current
         * window index.
         */
        public void onPlaylistChanged() {

            JSONArray returnArray = new JSONArray();

            ArrayList<MediaMetadataCompat> playList = new ArrayList<>(getPlaylist());

            for (MediaMetadataCompat item : playList) {
                returnArray.put(item.getString("itemJson"));
            }

            RespondToWebView(String.format("%s.onPlaylistChanged(%s,%s)", clientObjectName, returnArray.toString(), player.getCurrentWindowIndex()));
        }


        public void onPlaylistItemMoved(String itemId, int position) {
            this.onPlaylistChanged();
            RespondToWebView(String.format("%s.onPlaylistItemMoved('%s','%s')", clientObjectName, itemId, position));
        }

        public void onPlaylistItemRemoved(MediaMetadataCompat metadata) {
            this.onPlaylistChanged();
            RespondToWebView(String.format("%s.onPlaylistItemRemoved('%s')", clientObjectName, metadata.getString("playlistItemId")));
        }

        /**
         * A seek sets isSeeking; every discontinuity pushes a time update.
         */
        @Override
        public void onPositionDiscontinuity(int reason) {
            switch (reason) {
                case Player.DISCONTINUITY_REASON_SEEK:
                    isSeeking = true;
                    break;
            }

            onTimeUpdate();
        }

        /**
         * Display aspect ratio is the pixel ratio times width over height. Example: 1920 by 1080
         * with pixel ratio 1.0 gives about 1.778.
         */
        @Override
        public void onVideoSizeChanged(
                int width,
                int height,
                int unappliedRotationDegrees,
                float pixelWidthHeightRatio) {

            float videoAspectRatio = pixelWidthHeightRatio * width / height;
            sendVideoAspectChangedBroadcast(videoAspectRatio);
        }

        public void setIsVideoPlayback(boolean isVideoPlayback) {
            clientObjectName = isVideoPlayback ? "VlcVideoPlayer" : "VlcAudioPlayer";
        }
    }

    /**
     * Initialized with the other fields before the constructor body runs, so initPlayer can
     * register it.
     */
    private final ExoAudioListener audioListener = new ExoAudioListener();

    /**
     * Registered on the queue and on each external subtitle source; it follows subtitle offsets
     * and saves fully cached audio.
     */
    private final MediaSourceEventListener mediaSourceEventListener = new MediaSourceEventListener() {
        // Last downstream format of any track type; tryGetMimeType prefers it when naming a saved
        // stream.
        @Nullable
        private Format lastFormat;

        // Used as a workaround to detect subtitle offset changes.
        @Override
        public void onDownstreamFormatChanged(int windowIndex, @Nullable MediaSource.MediaPeriodId mediaPeriodId, MediaLoadData mediaLoadData) {
            // Only media loads of external subtitle sources change the offset. Example: a load
            // starting at 2,000 ms stores 2,000,000 µs and sends 2000 to the web view.
            logger.Info("onDownstreamFormatChanged");

            lastFormat = mediaLoadData.trackFormat;
            if (mediaLoadData.dataType == C.DATA_TYPE_MEDIA
                    && mediaLoadData.trackType == C.TRACK_TYPE_TEXT
                    && mediaLoadData.trackFormat != null
                    && mediaLoadData.trackFormat.id != null) {
                // Only monitor our external subtitle sources. In this case they're a SingleSampleMediaSource.
                if (!isExternalFormat(mediaLoadData.trackFormat)) {
                    return;
                }
                long offset = C.msToUs(mediaLoadData.mediaStartTimeMs);
                if (offset != currentSubtitleOffsetUs) {
                    currentSubtitleOffsetUs = offset;
                    mListener.onSubtitleOffsetChanged(C.usToMs(currentSubtitleOffsetUs));
                }
            }
        }

        @Override
        public void onLoadCanceled(int windowIndex, @Nullable MediaSource.MediaPeriodId mediaPeriodId, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData) {
            logger.Info("ExoPlayer onLoadCanceled%s",
                    mediaLoadData.trackFormat != null ? ": " + mediaLoadData.trackFormat : "");
        }

        @Override
        public void onLoadCompleted(
                int windowIndex,
                @Nullable MediaSource.MediaPeriodId mediaPeriodId,
                LoadEventInfo loadEventInfo,
                MediaLoadData mediaLoadData) {

            logger.Info("onLoadCompleted windowIndex: %d", windowIndex);

            // Only audio media loads are checked; stock ExoPlayer reports a progressive stream's
            // load with an unknown track type. The load must end within 300 ms of the known
            // duration, or the duration must be unset. Example: with a 180000 ms duration, a load
            // ending at 179800 ms goes on. A load that completes after the player was released is
            // left alone.
            if (player != null && mediaLoadData.dataType == C.DATA_TYPE_MEDIA
                    && (mediaLoadData.trackType == C.TRACK_TYPE_AUDIO || mediaLoadData.trackType == C.TRACK_TYPE_UNKNOWN)) {

                // Ignore cached items not close enough to the end.
                if (player.getDuration() - mediaLoadData.mediaEndTimeMs > 300
                        && player.getDuration() != C.TIME_UNSET)
                    return;

                Timeline.Window currentWindow = new Timeline.Window();

                // The window may have left the timeline since the load began.
                if (windowIndex >= player.getCurrentTimeline().getWindowCount())
                    return;

                player.getCurrentTimeline().getWindow(windowIndex, currentWindow);

                Object tag = currentWindow.tag;

                if (!(tag instanceof MediaMetadataCompat)) {
                    logger.Warn("Unable to get server id and item id for cached audio stream.");
                    return;
                }

                MediaMetadataCompat mediaMetadata = (MediaMetadataCompat) tag;
                // The window's duration in milliseconds is saved as the runtime.
                long mediaRunTimeMs = currentWindow.getDurationMs();
                String serverId = mediaMetadata.getString("serverId");
                String itemId = mediaMetadata.getString("itemId");
                // "Media" is used when the item has no title.
                String itemTitle = mediaMetadata.getDescription().getTitle() != null ?
                        mediaMetadata.getDescription().getTitle().toString() :
                        "Media";

                // Checked again, with the free disk test, for this window's own item.
                if (!getSaveStreamEnabled(mediaMetadata))
                    return;

                DataSpec stream = loadEventInfo.dataSpec;
                if (stream == null)
                    return;

                String mimeType = tryGetMimeType();
                if (mimeType == null) {
                    logger.Info("Failed to determine mime type for cached stream.");
                    return;
                }

                // Same key function as the cache data source, so the spans written during playback
                // are found.
                String key = audioCacheKeyFactory.buildCacheKey(stream);

                // Verify that the cached spans stored under the key are contiguous and fully
                // cached before saving the stream.
                NavigableSet<CacheSpan> cachedContent = cache.getCachedSpans(key);

                long fileSizeCounter = 0;
                boolean foundErrorPass = false;
                File cachedContentFile = null;

                // Spans must start at 0, follow each other without gaps and all be cached.
                // Example: spans at 0 with length 1,000 and at 1,000 with length 500 pass; a next
                // span at 2,000 fails. Only the first span's file is kept for saving.
                for (CacheSpan span : cachedContent) {
                    if (span.position != fileSizeCounter || !span.isCached) {
                        foundErrorPass = true;
                        logger.Warn("Discontinuity detected in cached stream.");
                        break;
                    }
                    if (cachedContentFile == null) {
                        cachedContentFile = span.file;
                    }
                    fileSizeCounter += span.length;
                }

                // An empty span set also lands here, since no file was found.
                if (foundErrorPass || cachedContentFile == null) {
                    // The cached data failed validation, so remove its spans and its file.
                    for (CacheSpan content : cachedContent) {
                        cache.removeSpan(content);
                    }
                    if (cachedContentFile != null) {
                        cachedContentFile.delete();
                    } else {
                        logger.Warn("Unable to retrieve cached content file for audio stream.");
                    }
                    return;
                }

                File finalCachedContentFile = cachedContentFile;
                // Saving runs on an AsyncTask executor, off the player thread.
                AsyncTask.execute(() ->
                        streamRecord.saveCachedStream(
                                finalCachedContentFile,
                                mimeType,
                                itemTitle,
                                serverId,
                                itemId,
                                mediaRunTimeMs));
            }
        }

        @Override
        public void onLoadError(int windowIndex, @Nullable MediaSource.MediaPeriodId mediaPeriodId, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData, IOException error, boolean wasCanceled) {
            logger.Info("ExoPlayer onLoadError, wasCanceled %s%s",
                    wasCanceled,
                    mediaLoadData.trackFormat != null ? ": " + mediaLoadData.trackFormat : "");
        }

        @Override
        public void onLoadStarted(int windowIndex, @Nullable MediaSource.MediaPeriodId mediaPeriodId, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData) {
            logger.Info("onLoadStarted windowIndex: %d", windowIndex);
        }

        // Matches a format id against each external source's media item id.
        private boolean isExternalFormat(Format format) {
            for (MediaSource mediaSource : externalSources) {
                String id = mediaSource.getMediaItem().mediaId;
                if (id.equals(format.id)) {
                    return true;
                }
            }
            return false;
        }

        @Nullable
        private Format tryGetFormatFromTrackSelection() {
            TrackSelectionArray trackSelectionArray = player.getCurrentTrackSelections();
            for (int i = 0; i < trackSelectionArray.length; i++) {
                TrackSelection trackSelection = trackSelectionArray.get(i);
                if (trackSelection != null) {
                    Format format = trackSelection.getFormat(0);
                    if (format.sampleMimeType != null
                            && format.sampleMimeType.toLowerCase().contains(MimeTypes.BASE_TYPE_AUDIO)) {
                        return format;
                    }
                }
            }
            return null;
        }

        // Prefers the sample MIME type and falls back to the container type; null when no format
        // is known.
        @Nullable
        private String tryGetMimeType() {
            Format trackFormat = lastFormat;
            if (trackFormat == null) {
                trackFormat = tryGetFormatFromTrackSelection();
            }
            if (trackFormat == null) {
                return null;
            }
            return trackFormat.sampleMimeType != null
                    ? trackFormat.sampleMimeType
                    : trackFormat.containerMimeType;
        }
    };
}
