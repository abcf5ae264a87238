/*
 * Maps the four subtitle MIME types handled here to FFmpeg decoder names and declares the native
 * calls behind the subtitle renderer. The renderer creates a decoder context with ffmpegInitialize
 * and passes the returned long handle to each later native call, from styling and feeding packets
 * through drawing onto a Surface to reset and release.
 */
package com.google.android.exoplayer2.ext.ffmpegsubtitles;

import android.view.Surface;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.util.LibraryLoader;

import java.nio.ByteBuffer;

public class FfmpegSubtitleLibrary {
    private static final LibraryLoader LOADER = new LibraryLoader("ffmpeg_sub_jni");
    /**
     * Cached version string, filled on the first getVersion call after the library loads; it is
     * queried again while the native side returns null.
     */
    private static String version;

    public static boolean isAvailable() {
        return LOADER.isAvailable();
    }

    @Nullable
    public static String getVersion() {
        if (!isAvailable()) {
            return null;
        } else {
            if (version == null) {
                version = ffmpegGetVersion();
            }

            return version;
        }
    }

    /**
     * A MIME type counts as supported exactly when getCodecName maps it, so the switch below is
     * the one list to extend.
     */
    public static boolean supportsFormat(String mimeType) {
        return getCodecName(mimeType) != null;
    }

    @Nullable
    static String getCodecName(String mimeType) {
        switch (mimeType) {
            case "application/vobsub":
                return "dvdsub";
            case "application/smil":
                return "sami";
            case "application/pgs":
                return "pgssub";
            case "application/x-subrip":
                return "subrip";
            default:
                return null;
        }
    }

    private static native String ffmpegGetVersion();

    /**
     * Returns the handle of a new native decoder context; the renderer treats 0 as having no
     * context.
     */
    public static native long ffmpegInitialize(String codecName, @Nullable byte[] extraData, int screenWidth, int screenHeight);

    public static native void ffmpegDecodeStream(long context, ByteBuffer data, int length, long timeUs);

    public static native void ffmpegDecodeFile(long context, String path, long positionUs, long timeUs);

    public static native void ffmpegAddDefaultStyles(long context, int fontSize, int foregroundColor, int backgroundColor, int edgeType, String fontPath);

    public static native int ffmpegSetSurface(long context, Surface surface);

    public static native void ffmpegClearSurface(long context);

    public static native void ffmpegOutputReset(long context);

    public static native void ffmpegReset(long context);

    public static native void ffmpegRelease(long context);

    public static native boolean ffmpegAcceptsPackets(long context, long positionUs);

    public static native int ffmpegRenderFrame(long context, long positionUs);
}
