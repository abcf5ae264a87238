package com.mb.android.model.session;

/**
 * A playback stop report for the server's Sessions/Playing/Stopped endpoint.
 */
public class PlaybackStopInfo {

    public String ItemId;
    public String MediaSourceId;
    public String PlaySessionId;
    public long PositionTicks;
    public int PlaylistIndex;
    public int PlaylistLength;
    public PlaybackProgressInfo.QueueItem[] NowPlayingQueue;
}
