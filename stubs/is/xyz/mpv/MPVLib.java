/*
 * Stand-in: mpv's Java wrapper (libmpv through JNI), which no registry serves and which needs the
 * native player. It decodes nothing: it keeps the options and properties set on it, keeps the
 * playlist the commands build, reads the tracks and duration of RIFF files (AVI, WAVE) from their
 * headers, runs a playback clock on the device's clock, and reports to the registered observers,
 * on an event thread of its own, what loading a file, seeking, pausing, stopping and reaching the
 * end change: start-file (6), file-loaded (8) and end-file (7, with its reason as the "end-file"
 * property: 0 eof, 2 stop, 4 error), and the observed properties in their observed formats.
 */
package is.xyz.mpv;

import android.content.Context;
import android.os.SystemClock;
import android.view.Surface;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MPVLib {

    private static final int FORMAT_NONE = 0;
    private static final int FORMAT_STRING = 1;
    private static final int FORMAT_FLAG = 3;
    private static final int FORMAT_INT64 = 4;

    private static final Object lock = new Object();
    private static final List<EventObserver> observers = new CopyOnWriteArrayList<>();
    private static final List<LogObserver> logObservers = new CopyOnWriteArrayList<>();
    private static final Map<String, String> options = new HashMap<>();
    private static final Map<String, String> properties = new HashMap<>();
    private static final Map<String, Integer> observed = new LinkedHashMap<>();
    private static final List<String> playlist = new ArrayList<>();
    private static final List<String[]> tracks = new ArrayList<>();
    private static ExecutorService events;
    private static Thread clock;
    private static boolean initialized;
    private static int position = -1;
    private static int loadId;
    private static boolean loaded;
    private static boolean paused;
    private static boolean eofReached;
    private static double durationSeconds;
    private static double anchorSeconds;
    private static long anchorTime;
    private static long reportedSecond = -1;
    private static Surface surface;

    public static void create(Context context) {
        synchronized (lock) {
            options.clear();
            properties.clear();
            observed.clear();
            playlist.clear();
            tracks.clear();
            position = -1;
            loaded = false;
            paused = false;
            events = Executors.newSingleThreadExecutor();
        }
    }

    public static void init() {
        synchronized (lock) {
            initialized = true;
            clock = new Thread(MPVLib::runClock, "mpv clock");
            clock.setDaemon(true);
            clock.start();
        }
    }

    public static void destroy() {
        synchronized (lock) {
            initialized = false;
            playlist.clear();
            position = -1;
            loaded = false;
            if (clock != null) {
                clock.interrupt();
            }
            events.shutdown();
        }
    }

    public static void attachSurface(Surface newSurface) {
        synchronized (lock) {
            surface = newSurface;
        }
    }

    public static void detachSurface() {
        synchronized (lock) {
            surface = null;
        }
    }

    public static int setOptionString(String name, String value) {
        synchronized (lock) {
            options.put(name, value);
        }
        return 0;
    }

    public static void command(String[] command) {
        synchronized (lock) {
            switch (command[0]) {
                case "loadfile":
                    String mode = command.length > 2 ? command[2] : "replace";
                    if (mode.equals("replace")) {
                        endFile(2);
                        playlist.clear();
                        playlist.add(command[1]);
                        start(0);
                    } else {
                        playlist.add(command[1]);
                        if (mode.equals("append-play") && position < 0) {
                            start(playlist.size() - 1);
                        }
                    }
                    break;
                case "stop":
                    endFile(2);
                    playlist.clear();
                    position = -1;
                    break;
                case "playlist-next":
                    if (position + 1 < playlist.size()) {
                        endFile(2);
                        start(position + 1);
                    }
                    break;
                case "playlist-prev":
                    if (position > 0) {
                        endFile(2);
                        start(position - 1);
                    }
                    break;
                case "playlist-move":
                    move(Integer.parseInt(command[1]), Integer.parseInt(command[2]));
                    break;
                case "playlist-remove":
                    remove(Integer.parseInt(command[1]));
                    break;
                case "playlist-shuffle":
                    shuffle();
                    break;
                case "cycle":
                    if ("pause".equals(command[1])) {
                        setPaused(!paused);
                    }
                    break;
                case "seek":
                    seek(currentSeconds() + Double.parseDouble(command[1]));
                    break;
                case "sub-add":
                    int id = 1;
                    for (String[] track : tracks) {
                        if (track[0].equals("sub")) {
                            id++;
                        }
                    }
                    tracks.add(new String[]{"sub", String.valueOf(id), command[1]});
                    properties.put("sid", String.valueOf(id));
                    notifyProperty("track-list");
                    break;
                default:
                    break;
            }
        }
    }

    public static Integer getPropertyInt(String property) {
        synchronized (lock) {
            switch (property) {
                case "playlist-count":
                case "playlist/count":
                    return playlist.size();
                case "playlist-pos":
                    return position;
                case "playlist-pos-1":
                    return position + 1;
                case "track-list/count":
                    return tracks.size();
                case "time-pos":
                    return loaded ? (int) currentSeconds() : null;
                case "duration":
                    return loaded ? (int) durationSeconds : null;
                default:
                    String[] track = track(property, "/id");
                    if (track != null) {
                        return Integer.valueOf(track[1]);
                    }
                    String value = properties.get(property);
                    return value == null || !value.matches("-?\\d+") ? null : Integer.valueOf(value);
            }
        }
    }

    public static void setPropertyInt(String property, Integer value) {
        synchronized (lock) {
            if (property.equals("time-pos")) {
                seek(value);
            } else if (property.equals("playlist-pos")) {
                if (value >= 0 && value < playlist.size() && value != position) {
                    endFile(2);
                    start(value);
                }
            } else {
                properties.put(property, String.valueOf(value));
                notifyProperty(property);
            }
        }
    }

    public static Boolean getPropertyBoolean(String property) {
        synchronized (lock) {
            switch (property) {
                case "idle-active":
                    return position < 0;
                case "pause":
                    return paused;
                case "eof-reached":
                    return eofReached;
                default:
                    String value = properties.get(property);
                    return value == null ? null : "yes".equals(value) || "true".equals(value);
            }
        }
    }

    public static void setPropertyBoolean(String property, Boolean value) {
        synchronized (lock) {
            if (property.equals("pause")) {
                setPaused(value);
            } else {
                properties.put(property, String.valueOf(value));
                notifyProperty(property);
            }
        }
    }

    public static String getPropertyString(String property) {
        synchronized (lock) {
            if (property.startsWith("playlist/") && property.endsWith("/filename")) {
                int index = Integer.parseInt(property.split("/")[1]);
                return index >= 0 && index < playlist.size() ? playlist.get(index) : null;
            }
            String[] track = track(property, "/type");
            if (track != null) {
                return track[0];
            }
            return properties.get(property);
        }
    }

    public static void setPropertyString(String property, String value) {
        synchronized (lock) {
            properties.put(property, value);
            notifyProperty(property);
        }
    }

    /**
     * The cached range of the current file, in seconds: "start" and "end".
     */
    public static Double getPropertyCache(String property) {
        synchronized (lock) {
            if (!loaded) {
                return null;
            }
            return "start".equals(property) ? 0d : durationSeconds;
        }
    }

    public static void observeProperty(String property, int format) {
        synchronized (lock) {
            observed.put(property, format);
        }
    }

    public static void addObserver(EventObserver observer) {
        observers.add(observer);
    }

    public static void removeObserver(EventObserver observer) {
        observers.remove(observer);
    }

    public static void addLogObserver(LogObserver observer) {
        logObservers.add(observer);
    }

    public static void removeLogObserver(LogObserver observer) {
        logObservers.remove(observer);
    }

    // Everything below runs with the lock held.

    private static String[] track(String property, String suffix) {
        if (property.startsWith("track-list/") && property.endsWith(suffix)) {
            int index = Integer.parseInt(property.split("/")[1]);
            return index >= 0 && index < tracks.size() ? tracks.get(index) : null;
        }
        return null;
    }

    private static double currentSeconds() {
        if (!loaded) {
            return 0;
        }
        double seconds = paused ? anchorSeconds : anchorSeconds + (SystemClock.elapsedRealtime() - anchorTime) / 1000d;
        return durationSeconds > 0 ? Math.min(seconds, durationSeconds) : seconds;
    }

    private static void setPaused(boolean value) {
        double now = currentSeconds();
        if (paused != value) {
            paused = value;
            anchorSeconds = now;
            anchorTime = SystemClock.elapsedRealtime();
            notifyProperty("pause");
        }
    }

    private static void seek(double seconds) {
        if (!loaded) {
            return;
        }
        anchorSeconds = Math.max(0, durationSeconds > 0 ? Math.min(seconds, durationSeconds) : seconds);
        anchorTime = SystemClock.elapsedRealtime();
        eofReached = false;
        reportedSecond = -1;
        notifyProperty("time-pos");
    }

    private static void start(int index) {
        position = index;
        loaded = false;
        eofReached = false;
        tracks.clear();
        final int id = ++loadId;
        final String url = playlist.get(index);
        event(6);
        events.execute(() -> {
            Object[] header = readHeader(url);
            synchronized (lock) {
                if (id != loadId || !initialized) {
                    return;
                }
                if (header == null) {
                    endFile(4);
                    position = -1;
                    return;
                }
                durationSeconds = (Double) header[0];
                for (String type : (List<String>) header[1]) {
                    int trackId = 1;
                    for (String[] track : tracks) {
                        if (track[0].equals(type)) {
                            trackId++;
                        }
                    }
                    tracks.add(new String[]{type, String.valueOf(trackId), url});
                }
                String start = options.get("start");
                anchorSeconds = start == null ? 0 : Double.parseDouble(start);
                anchorTime = SystemClock.elapsedRealtime();
                reportedSecond = -1;
                loaded = true;
                event(8);
                notifyProperty("playlist-pos");
                notifyProperty("duration");
                notifyProperty("track-list");
                notifyProperty("pause");
            }
        });
    }

    private static void endFile(int reason) {
        if (position < 0) {
            return;
        }
        loaded = false;
        loadId++;
        event(7);
        deliver(observer -> observer.eventProperty("end-file", (long) reason));
    }

    private static void move(int from, int to) {
        if (from < 0 || from >= playlist.size()) {
            return;
        }
        String current = position >= 0 ? playlist.get(position) : null;
        String entry = playlist.remove(from);
        playlist.add(Math.min(to > from ? to - 1 : to, playlist.size()), entry);
        position = current == null ? -1 : playlist.indexOf(current);
    }

    private static void remove(int index) {
        if (index < 0 || index >= playlist.size()) {
            return;
        }
        if (index == position) {
            endFile(2);
            playlist.remove(index);
            if (index < playlist.size()) {
                start(index);
            } else {
                position = -1;
            }
        } else {
            playlist.remove(index);
            if (index < position) {
                position--;
            }
        }
    }

    private static void shuffle() {
        String current = position >= 0 ? playlist.get(position) : null;
        Collections.shuffle(playlist);
        position = current == null ? -1 : playlist.indexOf(current);
    }

    private static void event(int eventId) {
        deliver(observer -> observer.event(eventId));
    }

    private static void notifyProperty(String property) {
        Integer format = observed.get(property);
        if (format == null) {
            return;
        }
        switch (format) {
            case FORMAT_INT64:
                Integer value = getPropertyInt(property);
                if (value != null) {
                    long number = value;
                    deliver(observer -> observer.eventProperty(property, number));
                }
                break;
            case FORMAT_FLAG:
                Boolean flag = getPropertyBoolean(property);
                if (flag != null) {
                    boolean bool = flag;
                    deliver(observer -> observer.eventProperty(property, bool));
                }
                break;
            case FORMAT_STRING:
                String text = getPropertyString(property);
                deliver(observer -> observer.eventProperty(property, text));
                break;
            default:
                deliver(observer -> observer.eventProperty(property));
                break;
        }
    }

    private interface Delivery {
        void to(EventObserver observer);
    }

    private static void deliver(Delivery delivery) {
        if (events == null || events.isShutdown()) {
            return;
        }
        events.execute(() -> {
            for (EventObserver observer : observers) {
                delivery.to(observer);
            }
        });
    }

    /**
     * Reports the position each second of playback and the end of the file.
     */
    private static void runClock() {
        while (!Thread.currentThread().isInterrupted()) {
            synchronized (lock) {
                if (loaded && !paused) {
                    double seconds = currentSeconds();
                    if ((long) seconds != reportedSecond) {
                        reportedSecond = (long) seconds;
                        notifyProperty("time-pos");
                    }
                    if (durationSeconds > 0 && seconds >= durationSeconds && !eofReached) {
                        eofReached = true;
                        notifyProperty("eof-reached");
                        endFile(0);
                        if (position + 1 < playlist.size()) {
                            start(position + 1);
                        } else {
                            position = -1;
                        }
                    }
                }
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /**
     * Duration in seconds and track types ("video", "audio", "sub") from a RIFF header; an empty
     * track list and no duration for other files; null when the file can't be read.
     */
    private static Object[] readHeader(String url) {
        byte[] head = new byte[64 * 1024];
        int length = 0;
        try (InputStream in = open(url)) {
            int read;
            while (length < head.length && (read = in.read(head, length, head.length - length)) != -1) {
                length += read;
            }
        } catch (IOException e) {
            return null;
        }
        List<String> types = new ArrayList<>();
        double duration = 0;
        if (length >= 12 && tag(head, 0).equals("RIFF") && tag(head, 8).equals("AVI ")) {
            for (int i = 12; i + 56 <= length; i++) {
                String tag = tag(head, i);
                if (tag.equals("avih")) {
                    duration = int32(head, i + 8) * (double) int32(head, i + 24) / 1_000_000d;
                } else if (tag.equals("strh")) {
                    String type = tag(head, i + 8);
                    types.add(type.equals("vids") ? "video" : type.equals("auds") ? "audio" : "sub");
                }
            }
        } else if (length >= 44 && tag(head, 0).equals("RIFF") && tag(head, 8).equals("WAVE")) {
            types.add("audio");
            duration = int32(head, 40) / (double) int32(head, 28);
        }
        return new Object[]{duration, types};
    }

    private static InputStream open(String url) throws IOException {
        if (url.startsWith("http://") || url.startsWith("https://")) {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestProperty("Range", "bytes=0-65535");
            return connection.getInputStream();
        }
        return new FileInputStream(new File(url.startsWith("file://") ? url.substring(7) : url));
    }

    private static String tag(byte[] data, int offset) {
        return new String(data, offset, 4, java.nio.charset.StandardCharsets.US_ASCII);
    }

    private static long int32(byte[] data, int offset) {
        return (data[offset] & 0xff) | (data[offset + 1] & 0xff) << 8 | (data[offset + 2] & 0xff) << 16 | (long) (data[offset + 3] & 0xff) << 24;
    }
}
