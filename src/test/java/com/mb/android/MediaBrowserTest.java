/*
 * Each test signs in to a TestServer, launches the app and waits for the activity's own media
 * controller before connecting as another caller. connect() makes the service see a chosen package
 * and uid: it maps the uid in the package manager, wraps the context's package name and sets the
 * binder calling uid. children() and the search test turn the browser's callbacks into futures
 * that host.waitFor polls. The tests cover the root offered to a car package and to any other
 * package, paging of large folders, and grouped search results. They also cover playback refused
 * without premiere unless the page hands over the item, and the favorite, shuffle and repeat
 * custom actions. The calling uid is static Robolectric state, so stop() puts it back.
 */
package com.mb.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Bundle;
import android.os.Process;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import com.mb.android.apiinteraction.ApiClient;
import com.mb.android.apiinteraction.android.GsonJsonSerializer;
import com.mb.android.media.MediaService;
import com.mb.android.model.dto.BaseItemDto;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBinder;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

/**
 * The media browser service as a car or watch app reaches it: through a MediaBrowserCompat from
 * another package and uid, and the controller of the session it hands out.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaBrowserTest {

    /**
     * The package the service accepts as a car, which gets the full root below; another package
     * gets the empty root.
     */
    static final String CAR = "com.google.android.projection.gearhead";
    /**
     * A path inside the server library; server.itemId maps it to the item id.
     */
    static final String TRACK = "Music/Tone Artist/Tones/01 First.wav";

    @Rule
    public final AndroidHost host = new AndroidHost();
    private TestServer server;
    private MainActivity activity;
    private ApiClient client;

    @Before
    public void start() throws Exception {
        server = new TestServer();
        activity = host.launch();
        client = server.signIn(AndroidHost.app());
        // The activity connects its own controller first, so the service is up before another
        // caller binds.
        host.waitFor("the app's own browser", 5000, () -> MediaControllerCompat.getMediaController(activity) != null);
    }

    @After
    public void stop() {
        // ShadowBinder keeps the calling uid across tests, so it goes back to this process's uid.
        ShadowBinder.setCallingUid(Process.myUid());
        server.close();
    }

    private MediaBrowserCompat connect(String packageName, int uid) {
        // Lets the service resolve the calling uid to this package name.
        shadowOf(AndroidHost.app().getPackageManager()).setPackagesForUid(uid, packageName);
        // The browser sends the context's package name, so the wrapper makes it report the
        // caller's package.
        Context caller = new ContextWrapper(AndroidHost.app()) {
            @Override
            public String getPackageName() {
                return packageName;
            }
        };
        ShadowBinder.setCallingUid(uid);
        // Uses a default connection callback and no root hints; only isConnected is polled.
        MediaBrowserCompat browser = new MediaBrowserCompat(caller, new ComponentName(AndroidHost.app(), MediaService.class), new MediaBrowserCompat.ConnectionCallback(), null);
        browser.connect();
        host.waitFor(packageName + " connected", 5000, browser::isConnected);
        return browser;
    }

    private List<MediaBrowserCompat.MediaItem> children(MediaBrowserCompat browser, String parentId) {
        CompletableFuture<List<MediaBrowserCompat.MediaItem>> children = new CompletableFuture<>();
        // One subscription per call: the future takes the first load, and unsubscribe stops
        // further deliveries before the list is returned.
        browser.subscribe(parentId, new MediaBrowserCompat.SubscriptionCallback() {
            @Override
            public void onChildrenLoaded(String id, List<MediaBrowserCompat.MediaItem> items) {
                children.complete(items);
            }
        });
        // Waits up to 10 seconds for the first load.
        host.waitFor("the children of " + parentId, 10000, children::isDone);
        browser.unsubscribe(parentId);
        return children.join();
    }

    private static List<String> titles(List<MediaBrowserCompat.MediaItem> items) {
        List<String> titles = new ArrayList<>();
        for (MediaBrowserCompat.MediaItem item : items) {
            // String.valueOf turns a missing title into the text "null", so the lists still
            // compare.
            titles.add(String.valueOf(item.getDescription().getTitle()));
        }
        return titles;
    }

    private static MediaBrowserCompat.MediaItem titled(List<MediaBrowserCompat.MediaItem> items, String title) {
        // An absent title gives index -1, and get then throws, failing the test at the lookup.
        return items.get(titles(items).indexOf(title));
    }

    @Test
    public void aCarBrowsesServersViewsAlbumsAndPages() throws Exception {
        File big = new File(server.library, "Music/Big");
        big.mkdirs();
        File full = new File(server.library, "Music/Full");
        full.mkdirs();
        // Big gets 501 songs, 001 to 501; Full reuses 500 for i = 501, and createNewFile leaves
        // the existing file alone, so Full holds exactly 500.
        for (int i = 1; i <= 501; i++) {
            new File(big, String.format("%03d Song.mp3", i)).createNewFile();
            new File(full, String.format("%03d Song.mp3", Math.min(i, 500))).createNewFile();
        }
        // The server indexes the new folders before the car browses.
        server.server.rescan();
        MediaBrowserCompat car = connect(CAR, 10123);
        assertEquals("__ROOT__", car.getRoot());
        assertEquals(List.of("Music", "Browse", "Playlists"), titles(children(car, car.getRoot())));

        // __FOLDERS__ lists the servers, with the signed-in one first.
        List<MediaBrowserCompat.MediaItem> servers = children(car, "__FOLDERS__");
        assertEquals(client.getServerId(), servers.get(0).getMediaId());
        List<MediaBrowserCompat.MediaItem> views = children(car, client.getServerId());
        assertEquals(List.of("Music"), titles(views));

        List<MediaBrowserCompat.MediaItem> artists = children(car, views.get(0).getMediaId());
        List<MediaBrowserCompat.MediaItem> albums = children(car, titled(artists, "Tone Artist").getMediaId());
        List<MediaBrowserCompat.MediaItem> tracks = children(car, titled(albums, "Tones").getMediaId());
        // Album children start with Play All and Shuffle, then the tracks in file order.
        assertEquals(List.of("Play All", "Shuffle", "First", "Second", "Third"), titles(tracks));
        // Play All at 0 and the first track at 2 are both playable.
        assertTrue(tracks.get(0).isPlayable() && tracks.get(2).isPlayable());

        List<MediaBrowserCompat.MediaItem> firstPage = children(car, titled(artists, "Big").getMediaId());
        // 503 = Play All + Shuffle + 500 songs + Next Page, so one page holds 500 songs.
        assertEquals(503, firstPage.size());
        MediaBrowserCompat.MediaItem next = titled(firstPage, "Next Page");
        // The next page holds the one song left over, 501, titled Song.
        assertEquals(List.of("Song"), titles(children(car, next.getMediaId())));
        // Exactly 500 songs fill one page with no Next Page entry.
        assertFalse(titles(children(car, titled(artists, "Full").getMediaId())).contains("Next Page"));
    }

    @Test
    public void anUntrustedAppGetsTheEmptyRoot() {
        MediaBrowserCompat other = connect("com.example.other", 10124);
        // Any other package gets the empty root and nothing under it.
        assertEquals("__EMPTY_ROOT__", other.getRoot());
        assertTrue(children(other, other.getRoot()).isEmpty());
    }

    @Test
    public void searchGroupsSongsArtistsAndAlbums() {
        MediaBrowserCompat car = connect(CAR, 10123);
        Bundle extras = new Bundle();
        // The extras use the intent extra keys for title, artist and album alongside the query.
        extras.putString("android.intent.extra.title", "First");
        extras.putString("android.intent.extra.artist", "Tone Artist");
        extras.putString("android.intent.extra.album", "Tones");
        CompletableFuture<List<MediaBrowserCompat.MediaItem>> found = new CompletableFuture<>();
        car.search("First", extras, new MediaBrowserCompat.SearchCallback() {
            @Override
            public void onSearchResult(String query, Bundle extras, List<MediaBrowserCompat.MediaItem> items) {
                found.complete(items);
            }
        });
        host.waitFor("the search", 10000, found::isDone);
        List<String> groups = new ArrayList<>();
        for (MediaBrowserCompat.MediaItem item : found.join()) {
            // Each result carries its group in the content style group title hint extra.
            groups.add(item.getDescription().getExtras().getString("android.media.browse.CONTENT_STYLE_GROUP_TITLE_HINT") + ": " + item.getDescription().getTitle());
        }
        // Groups come in the order artists, albums, songs, one match each.
        assertEquals(List.of("Artists: Tone Artist", "Albums: Tones", "Songs: First"), groups);
    }

    private MediaControllerCompat controller(MediaBrowserCompat browser) {
        // Builds a controller on the session the car's browser was handed.
        return new MediaControllerCompat(AndroidHost.app(), browser.getSessionToken());
    }

    private static PlaybackStateCompat.CustomAction action(PlaybackStateCompat state, int label) {
        // Matches custom actions by their localized label; a missing one fails with that label.
        String name = AndroidHost.app().getString(label);
        for (PlaybackStateCompat.CustomAction action : state.getCustomActions()) {
            if (name.contentEquals(action.getName())) {
                return action;
            }
        }
        throw new AssertionError(name);
    }

    /**
     * The page's way in: the item, its stream and media source as extras of playFromMediaId.
     */
    private void playFromThePage(MediaControllerCompat controller, BaseItemDto item) {
        Bundle extras = new Bundle();
        // The item and its first media source travel as JSON; path is the client's wav audio
        // stream url for the item.
        extras.putString("item", new GsonJsonSerializer().SerializeToString(item));
        extras.putString("path", client.getAudioStreamUrl(item, null, null, null, "wav", null, null, null, 0, false));
        extras.putString("mediaSource", new GsonJsonSerializer().SerializeToString(item.getMediaSources().get(0)));
        extras.putString("mediaType", "Audio");
        controller.getTransportControls().playFromMediaId(item.getMediaId(), extras);
        // Waits up to 15 seconds for the session to report playing.
        host.waitFor("the page's item playing", 15000, () -> controller.getPlaybackState() != null && controller.getPlaybackState().getState() == PlaybackStateCompat.STATE_PLAYING);
    }

    private BaseItemDto item(String path) throws Exception {
        CompletableFuture<BaseItemDto> item = new CompletableFuture<>();
        // ServerConnectionTest.into completes the future from the client's response, and await
        // blocks for it.
        client.getItem(client.getUserId(), server.itemId(path), ServerConnectionTest.into(item));
        return ServerConnectionTest.await(item);
    }

    @Test
    public void aCarPlaysOnlyWithPremiereWhileThePagesItemPlays() throws Exception {
        MediaBrowserCompat car = connect(CAR, 10123);
        MediaControllerCompat controller = controller(car);
        BaseItemDto track = item(TRACK);
        // Counts the server's logged lookups of this item before the car asks for it.
        String lookup = "Users/" + client.getUserId() + "/Items/" + track.getId();
        int lookups = server.server.getRequests("GET", lookup).size();
        controller.getTransportControls().playFromMediaId(track.getMediaId(), new Bundle());
        // A car's plain playFromMediaId without the page's extras ends in an error state.
        host.waitFor("the refusal", 10000, () -> controller.getPlaybackState() != null && controller.getPlaybackState().getState() == PlaybackStateCompat.STATE_ERROR);
        assertTrue(controller.getPlaybackState().getErrorMessage().toString().contains("Premiere is required"));
        // The count is unchanged, so the refusal comes before any lookup of the item on the
        // server.
        assertEquals(lookups, server.server.getRequests("GET", lookup).size());

        // The page's hand-over plays even without premiere, and the item's id appears in the
        // metadata.
        playFromThePage(controller, track);
        assertEquals(track.getId(), controller.getMetadata().getString("itemId"));

        controller.getTransportControls().playFromSearch("First", new Bundle());
        // Playing from a search is refused without premiere as well.
        host.waitFor("the search refused", 10000, () -> controller.getPlaybackState().getState() == PlaybackStateCompat.STATE_ERROR);
        assertTrue(controller.getPlaybackState().getErrorMessage().toString().contains("Premiere is required"));

        // With premiere set by the page, a car's Play All replaces the page's item.
        ((com.mb.android.sync.AppSettings) AppStartTest.bridge(AppStartTest.findWebView(activity), "AppSettings")).set("premiere-" + client.getServerId(), "true");
        // A search that finds one song plays it once.
        List<String> page = host.pageMessages();
        // The search for First matches one song, which then plays.
        controller.getTransportControls().playFromSearch("First", new Bundle());
        host.waitFor("the one song found playing", 15000, () -> track.getId().equals(controller.getMetadata().getString("itemId")) && controller.getPlaybackState().getState() == PlaybackStateCompat.STATE_PLAYING);
        // Runs pending main thread posts so every playlist message has reached the page list.
        host.runMainThread();
        // Each playlist change names a single PlaylistItemId, so the song was queued once.
        assertTrue(page.stream().filter(m -> m.contains(".onPlaylistChanged(")).allMatch(m -> m.split("PlaylistItemId").length == 2));
        // The page then plays the second track, which the car's album play must replace.
        playFromThePage(controller, item("Music/Tone Artist/Tones/02 Second.wav"));
        // The album's first child is Play All, reached by the media id made of the server id, a
        // slash and the album's item id.
        controller.getTransportControls().playFromMediaId(children(car, client.getServerId() + "/" + server.itemId("Music/Tone Artist/Tones")).get(0).getMediaId(), new Bundle());
        // Play All starts from First, the album's first track.
        host.waitFor("the album playing", 15000, () -> track.getId().equals(controller.getMetadata().getString("itemId")) && controller.getPlaybackState().getState() == PlaybackStateCompat.STATE_PLAYING);
    }

    @Test
    public void customActionsFavoriteShuffleAndRepeat() throws Exception {
        MediaBrowserCompat car = connect(CAR, 10123);
        MediaControllerCompat controller = controller(car);
        String favoriteSongs = client.getServerId() + "/__FAVORITE_SONGS__";
        // Both favorite lists start empty on the fresh server.
        assertTrue(children(car, favoriteSongs).isEmpty());
        assertTrue(children(car, client.getServerId() + "/__FAVORITE_ARTISTS__").isEmpty());
        playFromThePage(controller, item(TRACK));

        PlaybackStateCompat state = controller.getPlaybackState();
        // state is taken while the page's item plays, and its actions' extras are sent back
        // unchanged.
        controller.getTransportControls().sendCustomAction(action(state, R.string.favorite), action(state, R.string.favorite).getExtras());
        // The favorite reaches the server as a POST for this user and the track's item id.
        host.waitFor("the favorite on the server", 10000, () -> !server.server.getRequests("POST", "Users/" + client.getUserId() + "/FavoriteItems/" + server.itemId(TRACK)).isEmpty());
        // The car's favorite songs list then shows the track.
        host.waitFor("the favorites list changed", 10000, () -> titles(children(car, favoriteSongs)).equals(List.of("First")));

        controller.getTransportControls().sendCustomAction(action(state, R.string.shuffle), action(state, R.string.shuffle).getExtras());
        controller.getTransportControls().sendCustomAction(action(state, R.string.repeat), action(state, R.string.repeat).getExtras());
        // Shuffle and repeat show as on by switching their action icons.
        host.waitFor("shuffle and repeat shown", 10000, () -> action(controller.getPlaybackState(), R.string.shuffle).getIcon() == R.drawable.ic_shuffle_on_black_24dp
                && action(controller.getPlaybackState(), R.string.repeat).getIcon() == R.drawable.ic_repeat_on_24);
    }
}
