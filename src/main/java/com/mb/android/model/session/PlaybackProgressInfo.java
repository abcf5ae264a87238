/*
 * Carries one playback report as plain public fields: item and session ids, seek, pause and mute
 * flags, position, volume, rate, place in the playlist, repeat mode, the event that caused the
 * report, and the queue.
 */
package com.mb.android.model.session;

/**
 * A playback start or progress report for the server's Sessions/Playing endpoints.
 */
public class PlaybackProgressInfo {

    public String ItemId;
    public String MediaSourceId;
    public String PlaySessionId;
    public boolean CanSeek;
    public boolean IsPaused;
    public boolean IsMuted;
    public long PositionTicks;
    public int VolumeLevel;
    public float PlaybackRate;
    public int PlaylistIndex;
    public int PlaylistLength;
    public RepeatMode RepeatMode;
    public ProgressEvent EventName;
    public QueueItem[] NowPlayingQueue;

    public static class QueueItem {
        public String Id;
        public String PlaylistItemId;
    }
}
