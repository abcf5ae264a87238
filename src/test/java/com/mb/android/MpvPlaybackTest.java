/*
 * Drives video playback through the app's MediaPlayerBridge the way the page would, then checks
 * mpv's own properties, the media session and the messages sent back to the page. Each test signs
 * in to a local TestServer, takes the bridge from the activity's WebView and waits for the
 * session's controller. The first test plays a streamed AVI, fakes the creation of the surface,
 * then pauses, seeks, switches tracks and stops. The second plays a saved copy twice through mpv,
 * sends the favorite action, then starts an MP4 stream, and mpv gives way.
 */
package com.mb.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.mb.android.apiinteraction.ApiClient;
import com.mb.android.apiinteraction.android.GsonJsonSerializer;
import com.mb.android.media.MediaPlayerBridge;
import com.mb.android.media.mpv.MPVInstance;
import com.mb.android.model.dto.BaseItemDto;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import is.xyz.mpv.MPVLib;

@RunWith(RobolectricTestRunner.class)
public class MpvPlaybackTest {

    @Rule
    public final AndroidHost host = new AndroidHost();
    private TestServer server;
    private MainActivity activity;
    private ApiClient client;
    private MediaPlayerBridge player;
    private MediaControllerCompat controller;
    /**
     * Messages the app has sent to the page, read again by each wait, such as the VlcVideoPlayer
     * event and property calls.
     */
    private List<String> page;

    @Before
    public void start() throws Exception {
        server = new TestServer();
        activity = host.launch();
        client = server.signIn(AndroidHost.app());
        player = (MediaPlayerBridge) AppStartTest.bridge(AppStartTest.findWebView(activity), "MediaPlayerBridge");
        // The controller is read only after this wait, since getMediaController returns null until
        // the activity has one.
        host.waitFor("the media session", 5000, () -> MediaControllerCompat.getMediaController(activity) != null);
        controller = MediaControllerCompat.getMediaController(activity);
        page = host.pageMessages();
    }

    @After
    public void stop() {
        server.close();
    }

    /**
     * Blocks on a future that the client's callback completes, so callers get the item's DTO, with
     * its media sources, before they build a play request.
     */
    private BaseItemDto item(String path) throws Exception {
        CompletableFuture<BaseItemDto> found = new CompletableFuture<>();
        client.getItem(client.getUserId(), server.itemId(path), ServerConnectionTest.into(found));
        return ServerConnectionTest.await(found);
    }

    private String streamUrl(BaseItemDto film, String container) {
        // A static stream of the item in the given container, with the signed-in token as api_key.
        return server.server.getAddress() + "/api/Videos/" + film.getId() + "/stream." + container + "?Static=true&api_key=" + server.token;
    }

    private void playVideo(BaseItemDto film, String url) {
        // Hands the bridge the item and its first media source as JSON; the remaining arguments
        // are the same fixed values on every call here.
        player.playVideo(url, false, film.getId(), new GsonJsonSerializer().SerializeToString(film),
                new GsonJsonSerializer().SerializeToString(film.getMediaSources().get(0)), false, 0, 0, 1, -1, "");
    }

    @Test
    public void anAviPlaysThroughMpvWithTracksAndEvents() throws Exception {
        BaseItemDto film = item("Movies/Old Film.avi");
        String url = streamUrl(film, "avi");
        playVideo(film, url);

        host.waitFor("the video frame", 10000, () -> AppStartTest.findVideoSurface(activity) != null);
        SurfaceView surfaceView = AppStartTest.findVideoSurface(activity);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surfaceView).getFakeSurfaceHolder();
        // The callbacks are copied first, so one that adds or removes callbacks while it handles
        // surfaceCreated can't disturb the loop.
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
            callback.surfaceCreated(holder);
        }
        host.waitFor("the file loaded", 10000, () -> page.contains("VlcVideoPlayer.onEvent('file-loaded');"));
        // mpv's first playlist entry is the stream URL itself, and vid 1 shows that a video track
        // was picked.
        assertEquals(url, MPVLib.getPropertyString("playlist/0/filename"));
        assertEquals("1", MPVLib.getPropertyString("vid"));
        host.waitFor("playing", 10000, () -> controller.getPlaybackState().getState() == PlaybackStateCompat.STATE_PLAYING);
        // The session carries the film's duration in milliseconds, 60000 here.
        assertEquals(60000, controller.getMetadata().getLong(MediaMetadataCompat.METADATA_KEY_DURATION));

        player.sendLocalPlaybackCommand("mpv", "pause", "");
        // Both sides of the pause must arrive: the page's property message and the session's
        // paused state.
        host.waitFor("paused", 10000, () -> page.contains("VlcVideoPlayer.onPropertyChange('pause', true);")
                && controller.getPlaybackState().getState() == PlaybackStateCompat.STATE_PAUSED);
        player.sendLocalPlaybackCommand("mpv", "setposition", "30000");
        // The value given to setposition, 30000 ms, comes back to the page unchanged as time-pos.
        host.waitFor("seeked", 10000, () -> page.contains("VlcVideoPlayer.onPropertyChange('time-pos', 30000);"));

        player.setAudioStreamIndex(1);
        host.waitFor("the audio track", 10000, () -> Integer.valueOf(1).equals(MPVLib.getPropertyInt("aid")));
        player.setSubtitleStreamIndex(2);
        // Subtitle stream index 2 is the third entry of mpv's track list and a sub track, yet its
        // sid is 1, because mpv numbers track ids separately for each track type.
        host.waitFor("the subtitle track", 10000, () -> "sub".equals(MPVLib.getPropertyString("track-list/2/type")) && "1".equals(MPVLib.getPropertyString("sid")));

        player.stop("mpv", true);
        // Stopping ends mpv's file, which the page hears as end-file, and leaves mpv idle.
        host.waitFor("stopped", 10000, () -> page.contains("VlcVideoPlayer.onEvent('end-file');") && MPVLib.getPropertyBoolean("idle-active"));
        host.waitFor("the video torn down", 10000, () -> AppStartTest.findVideoSurface(activity) == null);
    }

    @Test
    public void aSavedFilmPlaysTwiceThroughMpvThenExoPlayerTakesOver() throws Exception {
        BaseItemDto film = item("Movies/Old Film.avi");
        File saved = new File(activity.getExternalFilesDir(null), "Movies/Old Film.avi");
        saved.getParentFile().mkdirs();
        Files.copy(new File(server.library, "Movies/Old Film.avi").toPath(), saved.toPath());

        for (int plays = 1; plays <= 2; plays++) {
            playVideo(film, Uri.fromFile(saved).toString());
            // The lambda needs an effectively final copy of the loop counter.
            int loaded = plays;
            // Counting the file-loaded messages tells the second load from the first: the wait
            // needs 1 after the first play and 2 after the second.
            host.waitFor("the saved file loaded", 10000, () -> page.stream().filter("VlcVideoPlayer.onEvent('file-loaded');"::equals).count() == loaded);
        }
        assertEquals(saved.getPath(), MPVLib.getPropertyString("playlist/0/filename"));
        host.waitFor("the film on the session", 10000, () -> controller.getMetadata() != null && film.getId().equals(controller.getMetadata().getString("itemId")));
        // The lock is taken while mpv plays, so the check at the end looks at this lock and not
        // one taken later.
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        // The session's favorite button reaches the server for the film that mpv plays.
        controller.getTransportControls().sendCustomAction("com.mb.android.FAVORITE", new Bundle());
        host.waitFor("the film a favorite", 10000, () -> !server.server.getRequests("POST", "Users/" + client.getUserId() + "/FavoriteItems/" + film.getId()).isEmpty());

        BaseItemDto clip = item("Movies/Short Clip.mp4");
        playVideo(clip, streamUrl(clip, "mp4"));
        // Starting an MP4 stream shuts mpv down, which clears MPVInstance.IsInitialized.
        host.waitFor("mpv stopped", 10000, () -> !MPVInstance.IsInitialized);
        // The lock seen during mpv playback is no longer held once mpv has stopped.
        assertFalse(wakeLock.isHeld());
    }
}
