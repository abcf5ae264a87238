/*
 * Robolectric shadow of MediaMetadataRetriever that answers only the duration key, in
 * milliseconds, computed from a WAV header's byte rate and the data length. Other keys, an unset
 * path, a non-WAV file or a read error all give null.
 */
package com.mb.android;

import android.media.MediaMetadataRetriever;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * The device's media framework reading a file's duration: PCM WAV files, as the tests play.
 */
@Implements(MediaMetadataRetriever.class)
public class DeviceMediaMetadataRetriever {

    private String path;

    @Implementation
    protected void setDataSource(String path) {
        this.path = path;
    }

    @Implementation
    protected String extractMetadata(int keyCode) {
        if (keyCode != MediaMetadataRetriever.METADATA_KEY_DURATION || path == null) {
            return null;
        }
        try (RandomAccessFile wav = new RandomAccessFile(path, "r")) {
            byte[] header = new byte[44];
            wav.readFully(header);
            // Checks only the R of RIFF and the W of WAVE.
            if (header[0] != 'R' || header[8] != 'W') {
                return null;
            }
            // Reads the byte rate as four little-endian bytes at header offset 28.
            long byteRate = (header[28] & 0xff) | (header[29] & 0xff) << 8 | (header[30] & 0xff) << 16 | (long) (header[31] & 0xff) << 24;
            // Bytes after the 44-byte header, times 1000, over the byte rate: for example, 176444
            // bytes at 88200 bytes per second give 2000 ms.
            return String.valueOf((wav.length() - 44) * 1000 / byteRate);
        } catch (IOException e) {
            return null;
        }
    }

    @Implementation
    protected void release() {
    }
}
