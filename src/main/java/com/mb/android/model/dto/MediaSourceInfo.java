/*
 * Describes one playable source of an item: its id, path, protocol, container, run time,
 * direct-play and infinite-stream flags, and its list of streams. getVideoStream looks up the
 * first video stream in that list.
 */
package com.mb.android.model.dto;

import com.mb.android.model.entities.MediaStream;
import com.mb.android.model.entities.MediaStreamType;
import com.mb.android.model.mediainfo.MediaProtocol;

import java.util.ArrayList;
import java.util.List;

/**
 * One playable version of an item, with its streams.
 */
public class MediaSourceInfo {

    private String Id;
    private String Path;
    private MediaProtocol Protocol;
    private String Container;
    /**
     * Boxed, so it is null when unknown.
     */
    private Long RunTimeTicks;
    private boolean SupportsDirectPlay;
    private boolean IsInfiniteStream;
    /**
     * Starts as an empty list, so getVideoStream can loop over it on a new instance without a null
     * check.
     */
    private List<MediaStream> MediaStreams = new ArrayList<>();

    public String getId() {
        return Id;
    }

    public void setId(String id) {
        Id = id;
    }

    public void setPath(String path) {
        Path = path;
    }

    public void setProtocol(MediaProtocol protocol) {
        Protocol = protocol;
    }

    public String getContainer() {
        return Container;
    }

    public Long getRunTimeTicks() {
        return RunTimeTicks;
    }

    public void setRunTimeTicks(Long runTimeTicks) {
        RunTimeTicks = runTimeTicks;
    }

    public boolean getSupportsDirectPlay() {
        return SupportsDirectPlay;
    }

    public boolean getIsInfiniteStream() {
        return IsInfiniteStream;
    }

    public List<MediaStream> getMediaStreams() {
        return MediaStreams;
    }

    /**
     * Must not be given null, because getVideoStream iterates the list directly.
     */
    public void setMediaStreams(List<MediaStream> mediaStreams) {
        MediaStreams = mediaStreams;
    }

    /**
     * The first video stream, or null for audio.
     */
    public MediaStream getVideoStream() {
        // List order decides the result; for streams [Audio, Video A, Video B] it returns Video A,
        // and a list with no video stream gives null.
        for (MediaStream stream : MediaStreams) {
            if (stream.getType() == MediaStreamType.Video) {
                return stream;
            }
        }
        return null;
    }
}
