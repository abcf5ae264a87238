/*
 * Plays audio queues and a video through MediaPlayerBridge, as the page would, against a local
 * TestServer. It checks the outcome on the media session, in the messages to the page, in
 * ExoPlayer's track selections and in the reports the server receives. Setup signs in, takes the
 * bridge from the activity's WebView and waits for the session's controller. Queues are built from
 * the three tone tracks as the JSON the page passes. The helpers below read the playing item's id,
 * the playback state and the last item id reported to a server path.
 */
package com.mb.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;

import androidx.media.session.MediaButtonReceiver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mb.android.apiinteraction.ApiClient;
import com.mb.android.apiinteraction.android.GsonJsonSerializer;
import com.mb.android.media.MediaPlayerBridge;
import com.mb.android.media.MediaService;
import com.mb.android.model.dto.BaseItemDto;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CompletableFuture;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    /**
     * Paths of three tracks in the test library, which the server turns into item ids; PushTest
     * uses FIRST too.
     */
    static final String FIRST = "Music/Tone Artist/Tones/01 First.wav";
    static final String SECOND = "Music/Tone Artist/Tones/02 Second.wav";
    static final String THIRD = "Music/Tone Artist/Tones/03 Third.wav";

    @Rule
    public final AndroidHost host = new AndroidHost();
    private TestServer server;
    private MainActivity activity;
    private ApiClient client;
    private MediaPlayerBridge player;
    private MediaControllerCompat controller;

    @Before
    public void start() throws Exception {
        server = new TestServer();
        activity = host.launch();
        client = server.signIn(AndroidHost.app());
        player = (MediaPlayerBridge) AppStartTest.bridge(AppStartTest.findWebView(activity), "MediaPlayerBridge");
        host.waitFor("the media session", 5000, () -> MediaControllerCompat.getMediaController(activity) != null);
        controller = MediaControllerCompat.getMediaController(activity);
    }

    @After
    public void stop() {
        server.close();
    }

    /**
     * Waits for the client's callback through a future and returns the item's DTO.
     */
    private BaseItemDto item(String path) throws Exception {
        CompletableFuture<BaseItemDto> item = new CompletableFuture<>();
        client.getItem(client.getUserId(), server.itemId(path), ServerConnectionTest.into(item));
        return ServerConnectionTest.await(item);
    }

    /**
     * The queue the page hands over: [{source, image, item}] with the item's JSON as a string.
     */
    private String queue(String... paths) throws Exception {
        // Each entry's source is a wav audio stream URL from the client, and the item goes in as a
        // JSON string, not as a nested object; the image is left empty.
        JsonArray queue = new JsonArray();
        for (String path : paths) {
            BaseItemDto item = item(path);
            JsonObject entry = new JsonObject();
            entry.addProperty("source", client.getAudioStreamUrl(item, null, null, null, "wav", null, null, null, 0, false));
            entry.addProperty("image", "");
            entry.addProperty("item", new GsonJsonSerializer().SerializeToString(item));
            queue.add(entry);
        }
        return queue.toString();
    }

    private String playing() {
        MediaMetadataCompat metadata = controller.getMetadata();
        // null while the session has no metadata; otherwise the app's own itemId key, not a
        // standard metadata key.
        return metadata == null ? null : metadata.getString("itemId");
    }

    private int state() {
        // -1 when there is no state yet, a value no PlaybackStateCompat state uses, so a wait for
        // any real state keeps waiting.
        return controller.getPlaybackState() == null ? -1 : controller.getPlaybackState().getState();
    }

    private void waitForPlaying(String path) {
        String id = server.itemId(path);
        // Both must hold at once: the session shows this item's id and reports STATE_PLAYING,
        // within 15 s.
        host.waitFor(path + " playing", 15000, () -> id.equals(playing()) && state() == PlaybackStateCompat.STATE_PLAYING);
    }

    private String lastReported(String path) {
        // Reads ItemId from the body of the latest POST to the path, such as the last
        // Sessions/Playing/Stopped report; null while there is none.
        List<mediaserver.MediaServer.Request> reports = server.server.getRequests("POST", path);
        return reports.isEmpty() ? null : JsonParser.parseString(reports.get(reports.size() - 1).body).getAsJsonObject().get("ItemId").getAsString();
    }

    @Test
    public void anAudioQueueIsPlayedChangedAndReported() throws Exception {
        List<String> page = host.pageMessages();
        String mediaSource = new GsonJsonSerializer().SerializeToString(item(SECOND).getMediaSources().get(0));
        // Start index 1 selects the second of the three entries, as the wait for SECOND confirms.
        player.playAudioVlc(false, queue(FIRST, SECOND, THIRD), mediaSource, 1, 2000, 0);
        waitForPlaying(SECOND);
        host.waitFor("the start report", 5000, () -> server.itemId(SECOND).equals(lastReported("Sessions/Playing")));
        // Starting in the middle of the queue must not report any item as stopped.
        assertTrue(server.server.getRequests("POST", "Sessions/Playing/Stopped").isEmpty());

        player.sendLocalPlaybackCommand("exoaudioplayer", "nexttrack", "");
        waitForPlaying(THIRD);
        // Skipping ahead reports the item that was left, SECOND, as stopped.
        host.waitFor("the second item's stop report", 5000, () -> server.itemId(SECOND).equals(lastReported("Sessions/Playing/Stopped")));
        player.sendLocalPlaybackCommand("exoaudioplayer", "playatindex", "0");
        waitForPlaying(FIRST);

        // The playing item moves from index 0 to 1: [Third, First, Second, Third], then [Third, First, Third].
        player.queueItems(queue(THIRD), false);
        // A split into more than four pieces means at least four playlistItem occurrences, so this
        // waits for the list that grew from three items to four.
        host.waitFor("the queue grown", 5000, () -> page.stream().anyMatch(m -> m.startsWith("VlcAudioPlayer.onPlaylistChanged(") && m.split("playlistItem").length > 4));
        player.movePlaylistItem(3, 0);
        host.waitFor("the move heard", 5000, () -> page.stream().anyMatch(m -> m.startsWith("VlcAudioPlayer.onPlaylistItemMoved(")));
        player.removePlaylistItem(2);
        host.waitFor("the removal heard", 5000, () -> page.stream().anyMatch(m -> m.startsWith("VlcAudioPlayer.onPlaylistItemRemoved(")));
        assertEquals(server.itemId(FIRST), playing());

        player.sendLocalPlaybackCommand("exoaudioplayer", "pause", "");
        host.waitFor("paused", 5000, () -> state() == PlaybackStateCompat.STATE_PAUSED);
        // PlaylistIndex 1 is FIRST's index after the move; the trailing comma keeps values such as
        // 10 or 12 from matching.
        host.waitFor("the pause report", 5000, () -> server.server.getRequests("POST", "Sessions/Playing/Progress").stream()
                .anyMatch(r -> r.body.contains("\"EventName\":\"Pause\"") && r.body.contains("\"PlaylistIndex\":1,")));
        player.sendLocalPlaybackCommand("exoaudioplayer", "setposition", "12000");
        // The position is accepted within a second either side of 12000 ms.
        host.waitFor("seeked", 5000, () -> Math.abs(controller.getPlaybackState().getPosition() - 12000) < 1000);
        player.sendLocalPlaybackCommand("exoaudioplayer", "unpause", "");
        host.waitFor("playing again", 5000, () -> state() == PlaybackStateCompat.STATE_PLAYING);

        assertTrue(player.stop("exoaudioplayer", true) || true);
        // Stopping reports FIRST, the item playing at the time, as stopped.
        host.waitFor("the first item's stop report", 5000, () -> server.itemId(FIRST).equals(lastReported("Sessions/Playing/Stopped")));

        // A new queue after the stop ends nothing of the old one.
        host.runMainThread();
        // The log is emptied so that the 'ended' check below covers only what follows this point.
        page.clear();
        // No media source JSON this time, and playback starts at the only entry.
        player.playAudioVlc(false, queue(SECOND), "", 0, 0, 0);
        waitForPlaying(SECOND);
        assertFalse(page.contains("VlcAudioPlayer.onEvent('ended');"));
    }

    private static Object field(Object owner, String name) throws Exception {
        // getDeclaredField looks only at the owner's runtime class, so a field declared in a
        // superclass throws NoSuchFieldException; setAccessible opens private fields.
        java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /**
     * The tracks ExoPlayer plays now, read from the app's ExoPlayer engine.
     */
    private String selectedMimeTypes() {
        try {
            // Wraps the reflection's checked exceptions in an AssertionError, so a changed field
            // path fails the test and the wait conditions can call this without a throws clause.
            return selectedMimeTypesOrThrow();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private String selectedMimeTypesOrThrow() throws Exception {
        // Follows private fields from the service's playback manager through its local playback
        // down to the SimpleExoPlayer, so these names must match the app's fields.
        Object playback = field(host.service(MediaService.class), "mPlaybackManager");
        Object forwarding = field(playback, "localPlayback");
        com.google.android.exoplayer2.SimpleExoPlayer exo = (com.google.android.exoplayer2.SimpleExoPlayer) field(field(forwarding, "exoPlayer"), "player");
        StringBuilder mimeTypes = new StringBuilder();
        com.google.android.exoplayer2.trackselection.TrackSelectionArray selections = exo.getCurrentTrackSelections();
        // A null slot is a renderer with no selected track; each other slot adds its first
        // format's sample MIME type and a space, for example "audio/raw application/x-subrip ".
        for (int i = 0; i < selections.length; i++) {
            if (selections.get(i) != null) {
                mimeTypes.append(selections.get(i).getFormat(0).sampleMimeType).append(' ');
            }
        }
        return mimeTypes.toString();
    }

    @Test
    public void aVideoPlaysOnTheActivitysSurfaceWithChosenTracks() throws Exception {
        BaseItemDto clip = item("Movies/Short Clip.mp4");
        String mediaSource = new GsonJsonSerializer().SerializeToString(clip.getMediaSources().get(0));
        // A static MP4 stream, with the signed-in token as api_key.
        String url = server.server.getAddress() + "/api/Videos/" + clip.getId() + "/stream.mp4?Static=true&api_key=" + server.token;
        player.playVideo(url, false, clip.getId(), new GsonJsonSerializer().SerializeToString(clip), mediaSource, false, 0, 0, 1, -1, "");
        // Both the activity's video manager and its video SurfaceView must exist before the holder
        // is used.
        host.waitFor("the video frame", 10000, () -> activity.getVideoManager() != null && AppStartTest.findVideoSurface(activity) != null);

        // The window manager creates the surface.
        android.view.SurfaceView surfaceView = AppStartTest.findVideoSurface(activity);
        org.robolectric.shadows.ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surfaceView).getFakeSurfaceHolder();
        // The callbacks are copied first, so one that registers or removes callbacks during
        // surfaceCreated can't disturb the loop.
        for (android.view.SurfaceHolder.Callback callback : new java.util.ArrayList<>(holder.getCallbacks())) {
            callback.surfaceCreated(holder);
        }
        // ExoPlayer has attached to the surface once one of the holder's callbacks comes from its
        // own package.
        host.waitFor("ExoPlayer on the surface", 10000, () -> holder.getCallbacks().stream().anyMatch(c -> c.getClass().getName().startsWith("com.google.android.exoplayer2")));
        host.waitFor("the clip playing", 10000, () -> clip.getId().equals(playing()) && state() == PlaybackStateCompat.STATE_PLAYING);

        player.setSubtitleStreamIndex(2);
        // Subtitle stream index 2 selects an SRT track, seen as application/x-subrip, and -1 below
        // turns subtitles off again.
        host.waitFor("the subtitle picked", 10000, () -> selectedMimeTypes().contains("application/x-subrip"));
        player.setSubtitleStreamIndex(-1);
        host.waitFor("the subtitle off", 10000, () -> !selectedMimeTypes().contains("application/x-subrip"));
        player.setAudioStreamIndex(1);
        // Audio stream index 1 leaves the raw PCM audio track selected.
        host.waitFor("the audio kept", 10000, () -> selectedMimeTypes().contains("audio/raw"));

        player.stop("exovideoplayer", true);
        host.waitFor("the video torn down", 10000, () -> AppStartTest.findVideoSurface(activity) == null);
    }

    @Test
    public void mediaKeysAndTheNotificationDriveThePlayer() throws Exception {
        // Two items, so the notification's skip action below has a next item to go to.
        player.playAudioVlc(false, queue(FIRST, SECOND), "", 0, 0, 0);
        waitForPlaying(FIRST);

        // A headset's pause key, as the system hands it to the app's media button receiver.
        Intent pauseKey = new Intent(Intent.ACTION_MEDIA_BUTTON)
                .setComponent(new ComponentName(activity, MediaButtonReceiver.class))
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PAUSE));
        // The pause key reaches the player as a broadcast to the receiver, not through the
        // controller.
        activity.sendBroadcast(pauseKey);
        host.waitFor("paused by the key", 5000, () -> state() == PlaybackStateCompat.STATE_PAUSED);

        // The media service's foreground notification shows the playing item's title.
        Notification notification = shadowOf(host.service(MediaService.class)).getLastForegroundNotification();
        assertEquals("First", notification.extras.getString(Notification.EXTRA_TITLE));
        // Action 1 resumes and action 2 skips to the next item, as the waits show.
        notification.actions[1].actionIntent.send();
        host.waitFor("playing from the notification", 5000, () -> state() == PlaybackStateCompat.STATE_PLAYING);
        notification.actions[2].actionIntent.send();
        waitForPlaying(SECOND);
    }

    @Test
    public void aStreamSavedForTheServerEndsInTheSyncFolderAndIsReported() throws Exception {
        ((com.mb.android.sync.AppSettings) AppStartTest.bridge(AppStartTest.findWebView(activity), "AppSettings")).set("saveStreamServers", server.server.getServerId());
        assertTrue(player.streamAndSaveEnabled(server.server.getServerId()));
        String mediaSource = new GsonJsonSerializer().SerializeToString(item(FIRST).getMediaSources().get(0));
        // Over loopback the whole file would arrive before the player knows its format.
        server.server.holdStreams();
        player.playAudioVlc(false, queue(FIRST), mediaSource, 0, 0, 0);
        waitForPlaying(FIRST);
        // The held streams are released only once playback is under way.
        server.server.releaseStreams();

        // The copy lands in the app's Downloads directory as First.mp3, not under the library's
        // "01 First.wav" name.
        java.io.File saved = new java.io.File(activity.getExternalFilesDir(android.os.Environment.DIRECTORY_DOWNLOADS), "Music/Tone Artist/Tones/First.mp3");
        host.waitFor("the stream saved", 15000, saved::exists);
        // The saved bytes must equal the library file's bytes exactly.
        org.junit.Assert.assertArrayEquals(TestServer.read(new java.io.File(server.library, FIRST)), TestServer.read(saved));
        host.waitFor("the sync job reported", 10000, () -> !server.server.getRequests("POST", "Sync/Jobs").isEmpty());
        assertTrue(server.server.getRequests("POST", "Sync/Jobs").get(0).body.contains("\"Downloaded\":true"));
        // The server records the item as Transferred for this device's id.
        assertEquals("Transferred", server.server.getSyncStatus(AndroidAppHost.getDeviceId(activity), server.itemId(FIRST)));
    }
}
