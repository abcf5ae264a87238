/*
 * Builds ExoPlayer renderers with two changes to the inherited set. The FLAC extension renderer is
 * moved to the front of the audio list, and an FFmpeg subtitle renderer is appended after the
 * stock text renderers when its native library is available. Both overrides let the superclass
 * fill a list first and then adjust it, so every other default renderer stays in place and in its
 * original order.
 */
package com.mb.android.media.exoplayer;

import android.content.Context;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.view.Display;

import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.Renderer;
import com.google.android.exoplayer2.audio.AudioRendererEventListener;
import com.google.android.exoplayer2.audio.AudioSink;
import com.google.android.exoplayer2.ext.ffmpegsubtitles.FfmpegSubtitleLibrary;
import com.google.android.exoplayer2.ext.ffmpegsubtitles.FfmpegSubtitleRenderer;
import com.google.android.exoplayer2.ext.flac.LibflacAudioRenderer;
import com.google.android.exoplayer2.mediacodec.MediaCodecSelector;
import com.google.android.exoplayer2.text.TextOutput;
import com.mb.android.media.Display.UhdHelper;
import com.mb.android.media.LocalPlaybackExoPlayer;

import java.io.File;
import java.util.ArrayList;

public class ExtendedRenderersFactory extends DefaultRenderersFactory {
    public ExtendedRenderersFactory(Context context) {
        super(context);
    }

    @Override
    protected void buildAudioRenderers(Context context,
                                       int extensionRendererMode,
                                       MediaCodecSelector mediaCodecSelector,
                                       boolean enableDecoderFallback,
                                       AudioSink audioSink,
                                       Handler eventHandler,
                                       AudioRendererEventListener eventListener,
                                       ArrayList<Renderer> out) {
        // The stock audio renderers go into a scratch list so they can be reordered before the
        // caller sees them. ExoPlayer tries renderers in list order, so an earlier renderer gets
        // first claim on a track it supports.
        ArrayList<Renderer> intermediate = new ArrayList<>();
        super.buildAudioRenderers(context,
                extensionRendererMode,
                mediaCodecSelector,
                enableDecoderFallback,
                audioSink,
                eventHandler,
                eventListener,
                intermediate);
        int flacRendererIndex = -1;
        for (int i = 0; i < intermediate.size(); i++) {
            if (intermediate.get(i) instanceof LibflacAudioRenderer) {
                flacRendererIndex = i;
                break;
            }
        }
        if (flacRendererIndex >= 0) {
            // For example, [MediaCodec audio, FLAC, other] gives index 1, and remove-then-insert
            // yields [FLAC, MediaCodec audio, other]. When no FLAC renderer was built, the list is
            // passed on unchanged.
            intermediate.add(0, intermediate.remove(flacRendererIndex));
        }
        out.addAll(intermediate);
    }

    @Override
    protected void buildTextRenderers(Context context,
                                      TextOutput output,
                                      Looper outputLooper,
                                      int extensionRendererMode,
                                      ArrayList<Renderer> out) {
        Display display = UhdHelper.getCurrentDisplay(context);
        Point point = new Point();
        display.getSize(point);
        super.buildTextRenderers(context, output, outputLooper, extensionRendererMode, out);
        // Image and other subtitles the native FFmpeg library draws, when the device has it.
        if (FfmpegSubtitleLibrary.isAvailable()) {
            // The longer display side is passed first and the shorter second, so a display
            // reporting 1080x1920 becomes 1920, 1080. The font path points at subfont.ttf in the
            // app's files directory.
            out.add(new FfmpegSubtitleRenderer(Math.max(point.x, point.y), Math.min(point.x, point.y),
                    LocalPlaybackExoPlayer.getUserCaptionStyle(context),
                    new File(context.getFilesDir(), "subfont.ttf").getPath(), new ArrayList<>()));
        }
    }
}
