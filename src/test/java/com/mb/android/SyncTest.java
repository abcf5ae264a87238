/*
 * Tests offline sync and the native bridges the web page calls, each against a fresh TestServer, a
 * launched activity, a signed-in ApiClient and an AndroidLocalDatabase opened on the app. A sync
 * job is created over HTTP as the web client would create it. AndroidSync.startSync then runs a
 * pass, and syncItems polls the database until every requested row is Completed. Bridge objects
 * are fetched by their JavaScript names from the WebView, and database reads go through
 * host.offMain. Files are compared byte for byte with the server's library folder, and bridge
 * answers with the stored rows.
 */
package com.mb.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import com.google.android.exoplayer2.offline.Download;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mb.android.apiinteraction.ApiClient;
import com.mb.android.apiinteraction.android.GsonJsonSerializer;
import com.mb.android.download.ManagerDownloadInfo;
import com.mb.android.download.exo.ExoDownloadManager;
import com.mb.android.logging.AppLogger;
import com.mb.android.model.dto.ImageOptions;
import com.mb.android.model.entities.ImageType;
import com.mb.android.model.entities.MediaStream;
import com.mb.android.model.entities.MediaStreamType;
import com.mb.android.sync.AndroidSync;
import com.mb.android.sync.data.AndroidFileRepository;
import com.mb.android.sync.data.AndroidLocalDatabaseBridge;
import com.mb.android.sync.data.SyncJobStatus;
import com.mb.android.sync.data.database.AndroidLocalDatabase;
import com.mb.android.sync.data.database.LocalItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

@RunWith(RobolectricTestRunner.class)
public class SyncTest {

    @Rule
    public final AndroidHost host = new AndroidHost();
    private TestServer server;
    private MainActivity activity;
    private AndroidLocalDatabase database;
    private ApiClient client;

    @Before
    public void start() throws Exception {
        // Order matters: signIn needs the launched app, and the database is opened on the same app
        // so its reads see what sync wrote.
        server = new TestServer();
        activity = host.launch();
        client = server.signIn(AndroidHost.app());
        database = new AndroidLocalDatabase(AndroidHost.app(), AppLogger.getLogger(AndroidHost.app()));
    }

    @After
    public void stop() {
        server.close();
    }

    /**
     * Asks the server for a sync job for this device, as the web client does.
     */
    private void requestSync(String... itemIds) throws Exception {
        // The JSON is built by concatenation, with ids joined by "," between quotes, so ids a and
        // b give ["a","b"]. Values are inserted as they are.
        String body = "{\"TargetId\":\"" + AndroidAppHost.getDeviceId(activity) + "\",\"UserId\":\"" + server.userId()
                + "\",\"ItemIds\":[\"" + String.join("\",\"", itemIds) + "\"]}";
        // Asserting success here makes a rejected job fail at once instead of as a sixty-second
        // timeout in syncItems.
        Request request = new Request.Builder().url(server.server.getAddress() + "/api/Sync/Jobs?api_key=" + server.token)
                .post(RequestBody.create(body, MediaType.get("application/json"))).build();
        try (okhttp3.Response response = AndroidHost.app().getOkHttpClient().newCall(request).execute()) {
            assertTrue(response.isSuccessful());
        }
    }

    private LocalItem row(String itemId) {
        // Database reads run through host.offMain. The result is null when no row exists, which
        // completed() and the removal checks rely on.
        return host.offMain(() -> database.getLocalItem(server.server.getServerId(), itemId));
    }

    private boolean completed(String itemId) {
        LocalItem row = row(itemId);
        return row != null && row.Status == SyncJobStatus.Completed;
    }

    private AndroidSync sync() {
        return (AndroidSync) AppStartTest.bridge(AppStartTest.findWebView(activity), "AndroidSync");
    }

    private Object bridge(String name) {
        return AppStartTest.bridge(AppStartTest.findWebView(activity), name);
    }

    private void syncItems(String... itemIds) throws Exception {
        requestSync(itemIds);
        sync().startSync();
        // Polls for up to a minute; each poll re-reads every row and stops at the first one not
        // yet Completed.
        host.waitFor("the items synced", 60000, () -> {
            for (String itemId : itemIds) {
                if (!completed(itemId)) {
                    return false;
                }
            }
            return true;
        });
    }

    @Test
    public void aSyncPassDownloadsReadyItemsAndAppliesServerRemovals() throws Exception {
        String clipId = server.itemId("Movies/Short Clip.mp4");
        String trackId = server.itemId("Music/Tone Artist/Tones/01 First.wav");
        syncItems(clipId, trackId);

        LocalItem clip = row(clipId);
        assertArrayEquals(TestServer.read(new File(server.library, "Movies/Short Clip.mp4")), TestServer.read(new File(clip.LocalPath)));
        assertArrayEquals(TestServer.read(new File(server.library, "Music/Tone Artist/Tones/01 First.wav")), TestServer.read(new File(row(trackId).LocalPath)));
        assertEquals("Transferred", server.server.getSyncStatus(AndroidAppHost.getDeviceId(activity), clipId));
        // The loop keeps the last subtitle stream of the first media source; the clip is expected
        // to have one, since its path is used next.
        MediaStream subtitle = null;
        for (MediaStream stream : clip.getItem().getMediaSources().get(0).getMediaStreams()) {
            if (stream.getType() == MediaStreamType.Subtitle) {
                subtitle = stream;
            }
        }
        File subtitleFile = new File(subtitle.getPath());
        // The subtitle and picture may land after the row is Completed, so each is waited for.
        host.waitFor("the subtitle", 10000, subtitleFile::exists);
        assertArrayEquals(TestServer.read(new File(server.library, "Movies/Short Clip.en.srt")), TestServer.read(subtitleFile));
        // The picture's file name joins the item id, image type and index 0.
        File image = new File(activity.getFilesDir(), "metadata/images/" + clipId + "_Primary_0");
        host.waitFor("the picture", 10000, image::exists);
        assertArrayEquals(TestServer.PNG, TestServer.read(image));
        ImageOptions primary = new ImageOptions();
        primary.setImageType(ImageType.Primary);
        // For a synced item the image URL is a content URI of the app's ArtworkProvider. Reading
        // it through the content resolver gives the server's PNG.
        Uri artwork = Uri.parse(client.getScaledImageUrl(clipId, primary, null));
        assertEquals("com.mb.android.media.ArtworkProvider", artwork.getAuthority());
        try (InputStream stream = activity.getContentResolver().openInputStream(artwork)) {
            assertArrayEquals(TestServer.PNG, stream.readAllBytes());
        }

        // After the server cancels the clip, the next pass must delete its row and file while the
        // track stays Completed.
        server.server.cancelSyncItem(AndroidAppHost.getDeviceId(activity), clipId);
        sync().startSync();
        host.waitFor("the cancelled item removed", 30000, () -> row(clipId) == null);
        assertFalse(new File(clip.LocalPath).exists());
        assertTrue(completed(trackId));
    }

    @Test
    public void offlineActionsArePostedOnTheNextPass() throws Exception {
        String trackId = server.itemId("Music/Tone Artist/Tones/02 Second.wav");
        AndroidLocalDatabaseBridge library = (AndroidLocalDatabaseBridge) bridge("AndroidLocalDatabaseBridge");
        host.offMain(() -> {
            library.addUserAction("{\"Date\":1700000000000,\"ItemId\":\"" + trackId + "\",\"ServerId\":\"" + server.server.getServerId()
                    + "\",\"PositionTicks\":30000000,\"Type\":1,\"UserId\":\"" + server.userId() + "\"}");
            return null;
        });
        // Either state ends the wait: the action stored once, or already posted. This way a pass
        // that posted and removed it first does not stall the test.
        host.waitFor("the action stored", 5000, () -> host.offMain(() -> database.getAllOfflineActions(server.server.getServerId()).size()) == 1
                || !server.server.getRequests("POST", "Sync/OfflineActions").isEmpty());

        sync().startSync();
        host.waitFor("the actions posted", 30000, () -> !server.server.getRequests("POST", "Sync/OfflineActions").isEmpty());
        // The body is a JSON array of actions, and its first entry must carry the stored item id
        // and position.
        JsonObject action = JsonParser.parseString(server.server.getRequests("POST", "Sync/OfflineActions").get(0).body).getAsJsonArray().get(0).getAsJsonObject();
        assertEquals(trackId, action.get("ItemId").getAsString());
        assertEquals(30000000L, action.get("PositionTicks").getAsLong());
        // Once posted, the action must also leave the local table.
        host.waitFor("the posted action removed", 10000, () -> host.offMain(() -> database.getAllOfflineActions(server.server.getServerId())).isEmpty());
    }

    @Test
    public void theLibraryBridgeAnswersFromTheOfflineLibrary() throws Exception {
        String clipId = server.itemId("Movies/Short Clip.mp4");
        String trackId = server.itemId("Music/Tone Artist/Tones/01 First.wav");
        String albumId = server.itemId("Music/Tone Artist/Tones");
        String serverId = server.server.getServerId();
        syncItems(clipId, trackId);
        AndroidLocalDatabaseBridge library = (AndroidLocalDatabaseBridge) bridge("AndroidLocalDatabaseBridge");

        host.offMain(() -> {
            // getLibraryItems answers by running JavaScript: runMainThread lets it reach the
            // WebView, and lastJavascript reads it. Asked for the album's children, it lists the
            // track but not the clip.
            library.getLibraryItems(serverId, "{\"Filters\":[],\"AlbumIds\":[],\"SearchParentId\":\"" + albumId + "\",\"EnableTotalRecordCount\":true}");
            return null;
        });
        host.runMainThread();
        String callback = AppStartTest.lastJavascript(AppStartTest.findWebView(activity));
        assertTrue(callback, callback.startsWith("if(window.getLibraryItemsCallback){window.getLibraryItemsCallback({"));
        assertTrue(callback.contains("\"ItemId\":\"" + trackId + "\"") && !callback.contains("\"ItemId\":\"" + clipId + "\""));
        // Everything under a folder that holds nothing offline: nothing.
        new File(server.library, "Movies/Extras").mkdirs();
        // The folder exists in the library but nothing under it was synced, so the recursive query
        // must answer with empty Items.
        host.offMain(() -> {
            library.getLibraryItems(serverId, "{\"Filters\":[],\"AlbumIds\":[],\"SearchParentId\":\"" + server.itemId("Movies/Extras") + "\",\"Recursive\":true}");
            return null;
        });
        host.runMainThread();
        String empty = AppStartTest.lastJavascript(AppStartTest.findWebView(activity));
        assertTrue(empty, empty.contains("\"Items\":[]"));

        // These bridge methods return their JSON directly instead of through JavaScript.
        assertTrue(host.offMain(() -> library.getLibraryItemsByIds(serverId, "[\"" + clipId + "\"]")).contains(clipId));
        String audio = host.offMain(() -> library.getLibraryItemsByType(serverId, "[\"Audio\"]"));
        assertTrue(audio.contains(trackId) && !audio.contains("\"ItemId\":\"" + clipId));
        String types = host.offMain(() -> library.getLibraryItemTypes(serverId));
        assertTrue(types, types.contains("\"Movie\"") && types.contains("\"Audio\"") && types.contains("\"MusicAlbum\""));
        String paths = host.offMain(() -> library.getLibraryItemPathsByIds(serverId, "[\"" + trackId + "\"]"));
        assertEquals(row(trackId).LocalPath, JsonParser.parseString(paths).getAsJsonArray().get(0).getAsJsonObject().get("LocalPath").getAsString());

        LocalItem track = row(trackId);
        // The row is changed and serialized with the app's Gson serializer, as the page would send
        // it, then stored through the bridge. Reading it back shows the new path.
        track.LocalPath = track.LocalPath + ".moved";
        String json = new GsonJsonSerializer().SerializeToString(track);
        host.offMain(() -> {
            library.updateLibraryItem(serverId, trackId, json);
            return null;
        });
        assertEquals(track.LocalPath, row(trackId).LocalPath);

        String clipPath = row(clipId).LocalPath;
        host.offMain(() -> {
            // Deleting through the bridge removes both the row and its file.
            library.deleteLibraryItem(serverId, clipId);
            return null;
        });
        assertNull(row(clipId));
        assertFalse(new File(clipPath).exists());
    }

    @Test
    public void theFileBridgeWorksOnTheSyncFolder() throws Exception {
        String trackId = server.itemId("Music/Tone Artist/Tones/01 First.wav");
        syncItems(trackId);
        AndroidFileRepository files = (AndroidFileRepository) bridge("AndroidFileRepository");
        String localPath = row(trackId).LocalPath;
        File downloads = activity.getExternalFilesDir(android.os.Environment.DIRECTORY_DOWNLOADS);

        // The synced file lies under the app's external downloads folder at the item's
        // library-relative path.
        assertEquals(new File(downloads, "Music/Tone Artist/Tones/01 First.wav").getPath(), localPath);
        // getFullPath takes "##"-separated segments, and the second call shows "%" and "%2F" are
        // kept literally, not URL-decoded.
        assertEquals(localPath, files.getFullPath("Music##Tone Artist##Tones##01 First.wav", true, false, false));
        assertEquals(new File(downloads, "Music/100% Hits/Track 50%2F50.wav").getPath(), files.getFullPath("Music##100% Hits##Track 50%2F50.wav", true, false, false));
        assertEquals(new File(downloads, "Music/Tone Artist/Tones").getPath(), files.getParentPath(localPath));
        assertEquals(localPath, files.combinePath(files.getParentPath(localPath), "01 First.wav"));
        // Each of '/', ':' and '?' becomes '_' while spaces stay: "AC/DC: Live?" gives "AC_DC_
        // Live_".
        assertEquals("AC_DC_ Live_", files.getValidFileName("AC/DC: Live?"));
        assertTrue(files.fileExists(localPath));
        assertEquals(new File(localPath).length(), (long) host.offMain(() -> files.getItemFileSize(localPath)));

        // The file is deleted first, then the whole Music folder with its subfolders.
        files.deleteFile(localPath);
        assertFalse(files.fileExists(localPath));
        files.deleteDirectory(new File(downloads, "Music").getPath());
        assertFalse(new File(downloads, "Music").exists());
    }

    @Test
    public void theDownloadBridgeWaitsForWifiThenLandsTheFile() throws Exception {
        // Starting on mobile data, the queued track must not download until Wi-Fi is joined.
        AndroidHost.joinMobileData();
        ExoDownloadManager downloads = (ExoDownloadManager) bridge("ExoDownloadManager");
        String trackId = server.itemId("Music/Tone Artist/Tones/03 Third.wav");
        String url = server.server.getAddress() + "/api/Audio/" + trackId + "/stream.wav?api_key=" + server.token;
        File target = new File(activity.getExternalFilesDir(null), "songs/Third.wav");
        File cover = new File(activity.getFilesDir(), "covers/Tones.png");

        target.getParentFile().mkdirs();
        // Bytes already at the target must survive while the download waits; only the finished
        // download replaces them.
        java.nio.file.Files.write(target.toPath(), "another file's bytes".getBytes());
        host.offMain(() -> downloads.queueDownload(url, target.getPath(), "Third", true, ""));
        host.offMain(() -> {
            downloads.queueInternalDownload(server.server.getAddress() + "/api/Items/" + server.itemId("Music/Tone Artist/Tones") + "/Images/Primary?api_key=" + server.token, cover.getPath());
            return null;
        });
        // The queue is read off the main thread until the track shows up with its title and target
        // path.
        host.waitFor("the download queued", 10000, () -> !host.offMain(downloads::getCurrentDownloads).isEmpty());
        ManagerDownloadInfo queued = host.offMain(downloads::getCurrentDownloads).get(0);
        assertEquals("Third", queued.getTitle());
        assertEquals(target.getPath(), queued.getLocalFilename());
        assertArrayEquals("another file's bytes".getBytes(), TestServer.read(target));

        AndroidHost.joinWifi();
        // On Wi-Fi both downloads must finish: the queue empties and the cover image exists.
        host.waitFor("the download landed", 20000, () -> host.offMain(downloads::getCurrentDownloads).isEmpty() && cover.exists());
        assertArrayEquals(TestServer.read(new File(server.library, "Music/Tone Artist/Tones/03 Third.wav")), TestServer.read(target));
        assertArrayEquals(TestServer.PNG, TestServer.read(cover));
        // The download index is keyed by the URL, and the completed download's summary ends with
        // its status.
        Download landed = AndroidHost.app().getExoDownloadHelper().getDownloadManager().getDownloadIndex().getDownload(url);
        assertTrue(ManagerDownloadInfo.fromExoDownload(landed).toString().endsWith("Status: Completed"));
        // A film of 3 GB keeps its size.
        assertEquals(3_000_000_000L, ManagerDownloadInfo.fromExoDownload(new Download(landed.request, Download.STATE_DOWNLOADING, 0, 0, 3_000_000_000L, 0, 0)).getTotalSize());
    }
}
