/*
 * Routes ExoPlayer audio sink failures to the app's ILogger. Every other event keeps the inherited
 * EventLogger behaviour.
 */
package com.mb.android.media.exoplayer;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.analytics.AnalyticsListener;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.util.EventLogger;
import com.mb.android.model.logging.ILogger;

public class ExoEventLogger extends EventLogger {
    private final ILogger logger;

    public ExoEventLogger(@Nullable MappingTrackSelector trackSelector,
                          ILogger logger) {
        super(trackSelector);
        this.logger = logger;
    }

    /**
     * This override does not call super. Only the cause's localized message is logged, so an error
     * with no cause, or a cause without a message, is dropped silently.
     */
    @Override
    public void onAudioSinkError(AnalyticsListener.EventTime eventTime,
                                 Exception audioSinkError) {
        Throwable cause = audioSinkError.getCause();
        if (cause != null && cause.getLocalizedMessage() != null) {
            logger.Error("AudioSinkError caused by: %s", cause.getLocalizedMessage());
        }
    }
}
