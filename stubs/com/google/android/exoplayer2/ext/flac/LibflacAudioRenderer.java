/*
 * Stand-in: ExoPlayer's FLAC extension renderer, which needs native libflac and is not served.
 * It declares no format, so the player never picks it; DefaultRenderersFactory finds its
 * constructor by reflection and ExtendedRenderersFactory checks for its type.
 */
package com.google.android.exoplayer2.ext.flac;

import android.os.Handler;

import com.google.android.exoplayer2.BaseRenderer;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.RendererCapabilities;
import com.google.android.exoplayer2.audio.AudioRendererEventListener;
import com.google.android.exoplayer2.audio.AudioSink;

public class LibflacAudioRenderer extends BaseRenderer {

    public LibflacAudioRenderer(Handler eventHandler, AudioRendererEventListener eventListener, AudioSink audioSink) {
        super(C.TRACK_TYPE_AUDIO);
    }

    @Override
    public String getName() {
        return "LibflacAudioRenderer";
    }

    @Override
    public int supportsFormat(Format format) {
        return RendererCapabilities.create(FORMAT_UNSUPPORTED_TYPE);
    }

    @Override
    public void render(long positionUs, long elapsedRealtimeUs) {
    }

    @Override
    public boolean isReady() {
        return false;
    }

    @Override
    public boolean isEnded() {
        return true;
    }
}
