/*
 * Exercises the app's server connection layer under Robolectric against a local TestServer, which
 * each test instance starts and stop() closes. Tests hand servers in either as JSON through the
 * credential bridge on the page's WebView or through server.signIn. They then check what
 * ConnectionManager and its ApiClient objects report. Callback-style ApiClient calls become
 * CompletableFuture results through into() and are read by await(), so a missing reply fails the
 * test instead of hanging it. determine() and deadAddress() let a test choose which of a server's
 * addresses answer.
 */
package com.mb.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonParser;
import com.mb.android.apiinteraction.ApiClient;
import com.mb.android.apiinteraction.Response;
import com.mb.android.apiinteraction.android.AndroidCredentialManager;
import com.mb.android.apiinteraction.android.ConnectionManager;
import com.mb.android.model.apiclient.ConnectionMode;
import com.mb.android.model.apiclient.ServerInfo;
import com.mb.android.model.dto.BaseItemDto;
import com.mb.android.model.dto.ImageOptions;
import com.mb.android.model.dto.UserItemDataDto;
import com.mb.android.model.entities.ImageType;
import com.mb.android.model.session.PlaybackProgressInfo;
import com.mb.android.model.session.PlaybackStopInfo;
import com.mb.android.model.session.ProgressEvent;
import com.mb.android.sync.AppSettings;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.ServerSocket;
import java.util.HashMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import okhttp3.Request;

@RunWith(RobolectricTestRunner.class)
public class ServerConnectionTest {

    @Rule
    public final AndroidHost host = new AndroidHost();
    /**
     * Built in the constructor because JUnit makes a new instance for each test method, so every
     * test gets its own server, and stop() closes it afterwards.
     */
    private final TestServer server;

    public ServerConnectionTest() throws Exception {
        server = new TestServer();
    }

    @After
    public void stop() {
        server.close();
    }

    /**
     * Waits at most ten seconds. A future that is never completed throws TimeoutException, and one
     * completed exceptionally throws ExecutionException wrapping the cause, so either case fails
     * the test.
     */
    static <T> T await(CompletableFuture<T> future) throws Exception {
        return future.get(10, TimeUnit.SECONDS);
    }

    /**
     * Adapts the library's two-way callback to a future: a result completes it normally and an
     * error completes it exceptionally, so await() rethrows the error.
     */
    static <T> Response<T> into(CompletableFuture<T> future) {
        return new Response<T>() {
            @Override
            public void onResponse(T result) {
                future.complete(result);
            }

            @Override
            public void onError(Exception ex) {
                future.completeExceptionally(ex);
            }
        };
    }

    static String deadAddress() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return "http://127.0.0.1:" + socket.getLocalPort();
        }
    }

    @Test
    public void signInHandsServersOverKeepsThemAndPicksTheLastUsed() {
        MainActivity activity = host.launch();
        AndroidCredentialManager credentials = (AndroidCredentialManager) AppStartTest.bridge(AppStartTest.findWebView(activity), "AndroidCredentialManager");
        // Three servers are handed over. The third has the largest last argument (3000) but a null
        // token. The assertions expect all three clients to exist, with the second, the largest
        // among those holding a token, as the last used.
        credentials.updateCredentials("{\"Servers\":["
                + server.serverJson(server.server.getServerId(), "Test Server", server.token, server.server.getAddress(), null, 1000) + ","
                + server.serverJson("second", "Second", "token2", "http://192.0.2.1", null, 2000) + ","
                + server.serverJson("signedout", "Signed out", null, "http://192.0.2.2", null, 3000) + "]}");

        ConnectionManager connections = AndroidHost.app().getConnectionManager();
        assertEquals(3, connections.getApiClients().size());
        assertEquals("second", connections.getLastUsedApiClient().getServerId());
        assertTrue(new AppSettings(activity).getSyncActive());

        // A second ConnectionManager over the same app has to rebuild its clients from what was
        // stored, so reading the token and user id back shows the hand-over persisted.
        ConnectionManager afterRestart = new ConnectionManager(AndroidHost.app());
        ApiClient restored = afterRestart.getApiClient(server.server.getServerId());
        assertEquals(server.token, restored.getServerCredentials());
        assertEquals(server.userId(), restored.getUserId());
    }

    /**
     * Stores credentials holding the given local and remote addresses, then calls onNetworkChanged
     * so the client drops any address found earlier. It runs determineServerUrl and folds the
     * outcome into one string: either the URL and mode joined by a space, or "failed".
     */
    private String determine(String localAddress, String remoteAddress) throws Exception {
        AndroidHost.app().getConnectionManager().getCredentialManager().updateCredentials(server.credentials(localAddress, remoteAddress, 1));
        ApiClient client = AndroidHost.app().getConnectionManager().getApiClient(server.server.getServerId());
        client.onNetworkChanged();
        CompletableFuture<String> result = new CompletableFuture<>();
        client.determineServerUrl(new ApiClient.ConnectionCallback() {
            @Override
            protected void onUrlDetermined(ServerInfo info, String url, ConnectionMode mode) {
                result.complete(url + " " + mode);
            }

            @Override
            protected void onServerConnectionFailed(ServerInfo info) {
                result.complete("failed");
            }
        });
        return await(result);
    }

    @Test
    public void theAddressThatAnswersIsKeptAndNoAnswerFails() throws Exception {
        String live = server.server.getAddress();
        // With only the remote address live, the result is that address with mode Remote; with the
        // local one live it is Local; with neither, the failure callback runs.
        assertEquals(live + " Remote", determine(deadAddress(), live));
        assertEquals(live + " Local", determine(live, deadAddress()));
        assertEquals("failed", determine(deadAddress(), deadAddress()));
    }

    @Test
    public void everyNetworkChangeFindsTheServerAgain() throws Exception {
        ApiClient client = server.signIn(AndroidHost.app());
        // After each change, in the order leave, mobile data, Wi-Fi, getUrl must return null at
        // once, and the client must find the server again within five seconds.
        for (Runnable change : new Runnable[]{AndroidHost::leaveNetwork, AndroidHost::joinMobileData, AndroidHost::joinWifi}) {
            change.run();
            assertNull(client.getUrl("System/Info"));
            host.waitFor("the server found again", 5000, () -> client.getServerAddress() != null);
        }
    }

    @Test
    public void authenticatedCallsCarryTheToken() throws Exception {
        ApiClient client = server.signIn(AndroidHost.app());
        String trackId = server.itemId("Music/Tone Artist/Tones/01 First.wav");
        String albumId = server.itemId("Music/Tone Artist/Tones");

        CompletableFuture<BaseItemDto> item = new CompletableFuture<>();
        client.getItem(client.getUserId(), trackId, into(item));
        BaseItemDto track = await(item);
        assertEquals("First", track.getName());
        assertEquals(albumId, track.getAlbumId());

        ImageOptions options = new ImageOptions();
        options.setImageType(ImageType.Primary);
        HashMap<String, String> query = new HashMap<>();
        query.put("api_key", client.getServerCredentials());
        String imageUrl = client.getScaledImageUrl(albumId, options, query);
        try (okhttp3.Response image = AndroidHost.app().getOkHttpClient().newCall(new Request.Builder().url(imageUrl).build()).execute()) {
            assertArrayEquals(TestServer.PNG, image.body().bytes());
        }

        // Turns the favorite on, lists favorites recursively and checks the first entry, which
        // needs this track to be the only favorite, then turns it off again.
        CompletableFuture<UserItemDataDto> favorite = new CompletableFuture<>();
        client.favoriteItem(trackId, true, into(favorite));
        assertTrue(await(favorite).getIsFavorite());
        CompletableFuture<ApiClient.GetItemsResponse> favorites = new CompletableFuture<>();
        HashMap<String, String> favoritesQuery = new HashMap<>();
        favoritesQuery.put("Filters", "IsFavorite");
        favoritesQuery.put("Recursive", "true");
        client.getItems(client.getUserId(), favoritesQuery, into(favorites));
        assertEquals(trackId, await(favorites).Items.get(0).getId());
        CompletableFuture<UserItemDataDto> cleared = new CompletableFuture<>();
        client.favoriteItem(trackId, false, into(cleared));
        assertFalse(await(cleared).getIsFavorite());

        PlaybackProgressInfo start = new PlaybackProgressInfo();
        // The start report is given a "local:"-prefixed id, yet the assertion below expects the
        // server to receive the bare track id.
        start.ItemId = "local:" + trackId;
        start.PositionTicks = 0;
        client.reportPlaybackStart(start);
        PlaybackProgressInfo progress = new PlaybackProgressInfo();
        progress.ItemId = trackId;
        progress.EventName = ProgressEvent.Pause;
        progress.PositionTicks = 12_000_000L;
        client.reportPlaybackProgress(progress);
        PlaybackStopInfo stop = new PlaybackStopInfo();
        stop.ItemId = trackId;
        stop.PositionTicks = 15_000_000L;
        client.reportPlaybackStop(stop);
        // The reports take no callback, so the test polls the server's request log for up to five
        // seconds. It waits until each of the three endpoints has a POST before reading the
        // bodies.
        host.waitFor("the three reports", 5000, () -> !server.server.getRequests("POST", "Sessions/Playing").isEmpty()
                && !server.server.getRequests("POST", "Sessions/Playing/Progress").isEmpty()
                && !server.server.getRequests("POST", "Sessions/Playing/Stopped").isEmpty());
        assertEquals(trackId, JsonParser.parseString(server.server.getRequests("POST", "Sessions/Playing").get(0).body).getAsJsonObject().get("ItemId").getAsString());
        assertEquals("Pause", JsonParser.parseString(server.server.getRequests("POST", "Sessions/Playing/Progress").get(0).body).getAsJsonObject().get("EventName").getAsString());
        assertEquals(15_000_000L, JsonParser.parseString(server.server.getRequests("POST", "Sessions/Playing/Stopped").get(0).body).getAsJsonObject().get("PositionTicks").getAsLong());
    }
}
