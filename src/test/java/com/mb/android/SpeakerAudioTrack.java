/*
 * Robolectric shadow of AudioTrack that counts frames instead of storing audio. Writes add to
 * writtenFrames, and played() derives the playback head from frames played before the last pause
 * plus time elapsed since play. All state is guarded by the instance lock.
 */
package com.mb.android;

import android.media.AudioTrack;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;

import java.nio.ByteBuffer;

/**
 * The device's speaker: an audio track plays what was written to it in (device) time, and takes
 * no more than half a second of audio ahead of what it has played.
 */
@Implements(AudioTrack.class)
public class SpeakerAudioTrack extends ShadowAudioTrack {

    @RealObject
    private AudioTrack track;
    private long writtenFrames;
    private long playedFrames;
    /**
     * -1 means not playing; otherwise it holds the elapsedRealtime in milliseconds when play
     * began.
     */
    private long playingSince = -1;

    private int frameSize() {
        // Bytes per frame are channels times 4 for float PCM, else 2, so stereo 16-bit gives 4.
        // The value is at least 1, so write divisions never divide by zero.
        return Math.max(1, track.getChannelCount() * (track.getAudioFormat() == android.media.AudioFormat.ENCODING_PCM_FLOAT ? 4 : 2));
    }

    private synchronized long played() {
        if (playingSince >= 0) {
            // Milliseconds times rate over 1000: at 44100 Hz, 500 ms is 22050 frames. The result
            // is capped at writtenFrames so the head never passes unwritten audio.
            long elapsedFrames = (SystemClock.elapsedRealtime() - playingSince) * track.getSampleRate() / 1000;
            return Math.min(writtenFrames, playedFrames + elapsedFrames);
        }
        return playedFrames;
    }

    @Implementation
    protected synchronized int native_write_native_bytes(ByteBuffer audioData, int positionInBytes, int sizeInBytes, int format, boolean isBlocking) {
        // Room is half a second of frames minus the unplayed backlog: at 44100 Hz with 10000
        // frames waiting, 12050 more fit. Negative room accepts nothing, and only whole frames are
        // taken, so a trailing partial frame is refused.
        long room = track.getSampleRate() / 2 - (writtenFrames - played());
        int accepted = (int) Math.max(0, Math.min(sizeInBytes / frameSize(), room)) * frameSize();
        writtenFrames += accepted / frameSize();
        return accepted;
    }

    @Implementation
    protected synchronized int native_write_byte(byte[] audioData, int offsetInBytes, int sizeInBytes, int format, boolean isBlocking) {
        return native_write_native_bytes(null, offsetInBytes, sizeInBytes, format, isBlocking);
    }

    @Override
    @Implementation
    protected synchronized int getPlaybackHeadPosition() {
        return (int) played();
    }

    @Override
    @Implementation
    protected synchronized void play() {
        if (playingSince < 0) {
            playingSince = SystemClock.elapsedRealtime();
        }
    }

    @Implementation
    protected synchronized void pause() {
        playedFrames = played();
        playingSince = -1;
    }

    @Implementation
    protected synchronized void stop() {
        pause();
    }

    @Override
    @Implementation
    protected synchronized void flush() {
        // Flushing drops unplayed frames by setting both counts to the current head.
        writtenFrames = playedFrames = played();
    }
}
