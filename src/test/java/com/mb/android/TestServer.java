/*
 * Writes a small media library into a new temporary folder, then builds a MediaServer over that
 * library and registers one user whose token the other methods reuse. The files are written first:
 * the server is only constructed once they exist. Two helpers generate the media bytes. wav writes
 * a PCM tone. avi writes only the RIFF headers, using chunk and list to size each part.
 * credentials and serverJson build the JSON that signIn passes to the app's credential manager;
 * signIn then waits for the client to determine the server's URL. close stops the server.
 */
package com.mb.android;

import com.mb.android.apiinteraction.ApiClient;
import com.mb.android.model.apiclient.ConnectionMode;
import com.mb.android.model.apiclient.ServerInfo;

import mediaserver.MediaServer;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Base64;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The server stand-in on loopback (port from -Dmediaserver.port, else any free one), over a library
 * made by the run: an album of generated tones with a cover, a clip with a picture and a subtitle,
 * and the user the page signs in.
 */
public class TestServer implements Closeable {

    // A 1x1 PNG.
    static final byte[] PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==");

    /**
     * Holds the library folder and the uploads folder; close only stops the server, so this folder
     * stays on disk.
     */
    public final File root;
    public final File library;
    public final MediaServer server;
    public final String token;

    public TestServer() throws IOException {
        root = Files.createTempDirectory("mediaserver").toFile();
        library = new File(root, "library");
        File album = new File(library, "Music/Tone Artist/Tones");
        album.mkdirs();
        // At 8000 samples a second, 30 seconds gives 240000 samples, so the file is 44 + 480000
        // bytes.
        wav(new File(album, "01 First.wav"), 30);
        wav(new File(album, "02 Second.wav"), 30);
        wav(new File(album, "03 Third.wav"), 30);
        Files.write(new File(album, "folder.png").toPath(), PNG);
        File movies = new File(library, "Movies");
        movies.mkdirs();
        // The clip's bytes are a one-second WAV written under an .mp4 name.
        wav(new File(movies, "Short Clip.mp4"), 1);
        Files.write(new File(movies, "Short Clip.png").toPath(), PNG);
        Files.write(new File(movies, "Short Clip.en.srt").toPath(), "1\n00:00:00,000 --> 00:00:01,000\nHello\n".getBytes());
        avi(new File(movies, "Old Film.avi"), 60);
        Files.write(new File(movies, "Old Film.en.srt").toPath(), "1\n00:00:00,000 --> 00:00:02,000\nOld\n".getBytes());
        // The port comes from the mediaserver.port system property and is 0 when that property is
        // unset.
        server = new MediaServer("Test Server", library, new File(root, "uploads"), Integer.getInteger("mediaserver.port", 0));
        // This token is the AccessToken in credentials, and userId looks the user up by it.
        token = server.addUser("tester");
    }

    public String userId() {
        return server.getUserId(token);
    }

    public String itemId(String relativePath) {
        // The path is taken relative to the library folder, as in itemId("Music/Tone
        // Artist/Tones/01 First.wav").
        return server.itemId(new File(library, relativePath));
    }

    /**
     * The credentials JSON the web client hands to the app for this server.
     */
    public String credentials(String localAddress, String remoteAddress, long dateLastAccessed) {
        return "{\"Servers\":[" + serverJson(server.getServerId(), "Test Server", token, localAddress, remoteAddress, dateLastAccessed) + "]}";
    }

    public String serverJson(String id, String name, String accessToken, String localAddress, String remoteAddress, long dateLastAccessed) {
        // A null token or address leaves its field out of the JSON, while LastConnectionMode is
        // always 0; UserId comes from userId() on every call.
        return "{\"Id\":\"" + id + "\",\"Name\":\"" + name + "\",\"UserId\":\"" + userId() + "\""
                + (accessToken == null ? "" : ",\"AccessToken\":\"" + accessToken + "\"")
                + (localAddress == null ? "" : ",\"LocalAddress\":\"" + localAddress + "\"")
                + (remoteAddress == null ? "" : ",\"RemoteAddress\":\"" + remoteAddress + "\"")
                + ",\"LastConnectionMode\":0,\"DateLastAccessed\":" + dateLastAccessed + "}";
    }

    /**
     * Hands this server's credentials to the app's credential manager, as the page does, and
     * connects the client the app made for it.
     */
    public ApiClient signIn(MainApp app) throws Exception {
        // Only a LocalAddress is given, set to the server's address, with the current time as
        // DateLastAccessed.
        app.getConnectionManager().getCredentialManager().updateCredentials(credentials(server.getAddress(), null, System.currentTimeMillis()));
        ApiClient client = app.getConnectionManager().getApiClient(server.getServerId());
        CountDownLatch connected = new CountDownLatch(1);
        client.determineServerUrl(new ApiClient.ConnectionCallback() {
            @Override
            protected void onUrlDetermined(ServerInfo info, String url, ConnectionMode mode) {
                connected.countDown();
            }
        });
        // The result of await is not checked, so the client is returned even when no URL was
        // determined within 10 seconds.
        connected.await(10, TimeUnit.SECONDS);
        return client;
    }

    /**
     * A mono 16-bit PCM WAV file of a 440 Hz tone.
     */
    public static void wav(File file, double seconds) throws IOException {
        int rate = 8000;
        // The product is truncated toward zero, so 0.5 seconds gives 4000 samples.
        int samples = (int) (rate * seconds);
        // 44 header bytes plus 2 bytes per 16-bit sample; RIFF stores its integers little-endian.
        ByteBuffer data = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size counts everything after its own 8 bytes: 4 for "WAVE", 24 for the fmt
        // chunk, and 8 plus the sample data.
        data.put("RIFF".getBytes()).putInt(36 + samples * 2).put("WAVE".getBytes());
        // Format fields in order: chunk size 16, PCM format 1, one channel, sample rate, byte rate
        // 16000 (8000 × 2), block align 2, and 16 bits per sample.
        data.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1).putInt(rate).putInt(rate * 2).putShort((short) 2).putShort((short) 16);
        data.put("data".getBytes()).putInt(samples * 2);
        for (int i = 0; i < samples; i++) {
            // The amplitude 8000 is about a quarter of the 16-bit range; sample i is
            // sin(2π·440·i/8000).
            data.putShort((short) (Math.sin(2 * Math.PI * 440 * i / rate) * 8000));
        }
        Files.write(file.toPath(), data.array());
    }

    /**
     * The headers of an AVI file with a video and an audio stream at 10 frames a second, and no
     * frames: enough for a player to list its tracks and duration.
     */
    public static void avi(File file, int seconds) throws IOException {
        // The stream rate is 10 / 1 = 10 frames a second, so 60 seconds makes a length of 600
        // frames. The 20 bytes left unwritten out of 56 stay zero.
        ByteBuffer strlVideo = chunk("strh", 56, b -> b.put("vidsMJPG".getBytes()).putInt(0).putInt(0).putInt(0).putInt(1).putInt(10).putInt(0).putInt(seconds * 10));
        ByteBuffer strlAudio = chunk("strh", 56, b -> b.put("auds\0\0\0\0".getBytes()).putInt(0).putInt(0).putInt(0).putInt(1).putInt(8000).putInt(0).putInt(seconds * 8000));
        // A frame time of 100000 µs matches 10 frames a second; the header also gives the total
        // frames, two streams, and a 320×240 size.
        ByteBuffer avih = chunk("avih", 56, b -> b.putInt(100_000).putInt(0).putInt(0).putInt(0).putInt(seconds * 10).putInt(0).putInt(2).putInt(0).putInt(320).putInt(240));
        ByteBuffer hdrl = list("hdrl", avih, list("strl", strlVideo), list("strl", strlAudio));
        ByteBuffer riff = list("AVI ", hdrl, list("movi"));
        // list always writes "LIST", so the outer list's first four bytes are overwritten to turn
        // it into the top-level RIFF chunk; the size and form type stay as list wrote them.
        riff.put(0, (byte) 'R').put(1, (byte) 'I').put(2, (byte) 'F').put(3, (byte) 'F');
        Files.write(file.toPath(), riff.array());
    }

    private static ByteBuffer chunk(String tag, int size, java.util.function.Consumer<ByteBuffer> body) {
        // The buffer has exactly 8 + size bytes, so a body that writes less leaves zero bytes at
        // the end.
        ByteBuffer chunk = ByteBuffer.allocate(8 + size).order(ByteOrder.LITTLE_ENDIAN);
        chunk.put(tag.getBytes()).putInt(size);
        body.accept(chunk);
        return chunk;
    }

    private static ByteBuffer list(String type, ByteBuffer... chunks) {
        // The 4 counts the type tag, and each chunk adds its whole capacity. For example,
        // list("movi") alone has size 4 and takes 12 bytes.
        int size = 4;
        for (ByteBuffer chunk : chunks) {
            size += chunk.capacity();
        }
        ByteBuffer list = ByteBuffer.allocate(8 + size).order(ByteOrder.LITTLE_ENDIAN);
        list.put("LIST".getBytes()).putInt(size).put(type.getBytes());
        for (ByteBuffer chunk : chunks) {
            // The whole backing array is copied, whatever the chunk's position is.
            list.put(chunk.array());
        }
        return list;
    }

    static byte[] read(File file) throws IOException {
        return Files.readAllBytes(file.toPath());
    }

    @Override
    public void close() {
        server.stop();
    }
}
