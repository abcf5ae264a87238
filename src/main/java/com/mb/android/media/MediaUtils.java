/*
 * Answers codec capability questions against one static MediaCodecList, built when the class
 * loads. It also turns PlaybackState state constants into their names. checkDecoder needs a
 * decoder for every MIME type given and goes through hasCodecForMimes and then hasCodecForMime.
 * canDecode instead asks the list to match a full MediaFormat.
 */
package com.mb.android.media;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.media.session.PlaybackState;
import android.os.Build;

import androidx.annotation.RequiresApi;

public class MediaUtils {

    /**
     * REGULAR_CODECS lists only the codecs meant for regular playback, as opposed to ALL_CODECS.
     */
    private final static MediaCodecList sMCL = new MediaCodecList(MediaCodecList.REGULAR_CODECS);

    /**
     * Returns test unchanged; msg has no effect on the result.
     */
    public static boolean check(boolean test, String msg)
    {
        return test;
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public static boolean checkDecoder(String... mimes) {
        return check(hasCodecForMimes(false, mimes), "no decoder found");
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private static boolean hasCodecForMime(boolean encoder, String mime) {
        for(MediaCodecInfo info : sMCL.getCodecInfos()){
            // Skips codecs whose role, encoder or decoder, is not the one requested; it is the
            // same test as encoder != info.isEncoder().
            if(encoder && !info.isEncoder() || !encoder && info.isEncoder())
                continue;

            // MIME types are compared case-insensitively, and the first matching codec ends the
            // search with true.
            for(String type : info.getSupportedTypes())
                if(type.equalsIgnoreCase(mime))
                    return true;
        }
        return false;
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private static boolean hasCodecForMimes(boolean encoder, String[] mimes) {
        // Stops at the first MIME type with no codec. An empty array passes.
        for( String mime: mimes )
            if( !hasCodecForMime(encoder, mime) )
                return false;
        return true;
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public static boolean canDecode(MediaFormat fmt) {
        // findDecoderForFormat returns a codec name, or null when no codec in the list matches the
        // format.
        return sMCL.findDecoderForFormat(fmt) != null;
    }


    /**
     * Values not listed in the switch, including ones from newer platform versions, return the
     * empty string.
     */
    public static String getPlaybackStateString(int value) {
        String str = "";

        switch (value) {
            case PlaybackState.STATE_BUFFERING:
                str = "STATE_BUFFERING";
                break;

            case PlaybackState.STATE_CONNECTING:
                str = "STATE_CONNECTING";
                break;

            case PlaybackState.STATE_ERROR:
                str = "STATE_ERROR";
                break;

            case PlaybackState.STATE_FAST_FORWARDING:
                str = "STATE_FAST_FORWARDING";
                break;

            case PlaybackState.STATE_NONE:
                str = "STATE_NONE";
                break;

            case PlaybackState.STATE_PAUSED:
                str = "STATE_PAUSED";
                break;

            case PlaybackState.STATE_PLAYING:
                str = "STATE_PLAYING";
                break;

            case PlaybackState.STATE_REWINDING:
                str = "STATE_REWINDING";
                break;

            case PlaybackState.STATE_SKIPPING_TO_NEXT:
                str = "STATE_SKIPPING_TO_NEXT";
                break;

            case PlaybackState.STATE_SKIPPING_TO_PREVIOUS:
                str = "STATE_SKIPPING_TO_PREVIOUS";
                break;

            case PlaybackState.STATE_SKIPPING_TO_QUEUE_ITEM:
                str = "STATE_SKIPPING_TO_QUEUE_ITEM";
                break;

            case PlaybackState.STATE_STOPPED:
                str = "STATE_STOPPED";
                break;
        }

        return str;
    }
}
