/*
 * Renders FFmpeg-decoded subtitles straight onto a Surface instead of producing cues. Each render
 * call first draws the frame for the current position, then, when the native side accepts packets,
 * reads one format or sample from the stream. The first format creates the native context, applies
 * default caption styling and attaches any surface set earlier; later samples go to
 * ffmpegDecodeStream, with compressed image subtitles inflated first. A format whose id names an
 * existing file or an http(s) URL is decoded from that source by path instead. The nativeContext
 * handle is shared by all methods and released in onDisabled.
 */
package com.google.android.exoplayer2.ext.ffmpegsubtitles;

import android.text.TextUtils;
import android.view.Surface;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.exoplayer2.BaseRenderer;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.FormatHolder;
import com.google.android.exoplayer2.RendererCapabilities;
import com.google.android.exoplayer2.decoder.DecoderInputBuffer;
import com.google.android.exoplayer2.source.SampleStream;
import com.google.android.exoplayer2.ui.CaptionStyleCompat;
import com.google.android.exoplayer2.ui.SubtitleView;
import com.google.android.exoplayer2.util.Assertions;
import com.google.android.exoplayer2.util.Log;
import com.google.android.exoplayer2.util.MimeTypes;
import com.google.android.exoplayer2.util.ParsableByteArray;
import com.google.android.exoplayer2.util.Util;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.zip.Inflater;

public class FfmpegSubtitleRenderer extends BaseRenderer {
    private static final String TAG = "FfmpegSubtitleRenderer";
    /**
     * A first non-zero sample byte equal to this value makes maybeInflateData try to inflate the
     * sample.
     */
    private static final byte INFLATE_HEADER = 120;
    private final int screenWidth;
    private final int screenHeight;
    @NonNull
    private final CaptionStyleCompat defaultStyle;
    @Nullable
    private final String defaultFontPath;
    @NonNull
    private List<String> preferredMimeTypes;
    private final FormatHolder formatHolder;
    private final DecoderInputBuffer inputBuffer;
    /**
     * Scratch view over image-subtitle sample bytes used to find and skip to compressed data;
     * inflatedBuffer receives the inflated output.
     */
    private final ParsableByteArray buffer;
    private final ParsableByteArray inflatedBuffer;
    @Nullable
    private Surface surface;
    /**
     * Handle from ffmpegInitialize, created on the first format and released in onDisabled; 0
     * means no native context.
     */
    private long nativeContext;
    @Nullable
    private Inflater inflater;
    /**
     * Set once a packet or file has been sent to the native side; it gates ffmpegRenderFrame and
     * lets resetDecoder skip a reset when nothing was decoded.
     */
    private boolean hasDecodedContent;
    @Nullable
    private Format inputFormat;
    /**
     * Set on end of stream, and also right after the single read for an external source; isEnded
     * reports it.
     */
    private boolean inputStreamEnded;

    public FfmpegSubtitleRenderer(int screenWidth, int screenHeight, CaptionStyleCompat defaultStyle,
                                  @Nullable String defaultFontPath, List<String> preferredMimeTypes) {
        super(C.TRACK_TYPE_TEXT);
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;
        this.defaultStyle = defaultStyle;
        this.preferredMimeTypes = preferredMimeTypes;
        this.defaultFontPath = defaultFontPath;
        this.formatHolder = new FormatHolder();
        this.inputBuffer = new DecoderInputBuffer(DecoderInputBuffer.BUFFER_REPLACEMENT_MODE_DIRECT);
        this.buffer = new ParsableByteArray();
        this.inflatedBuffer = new ParsableByteArray();
        Log.i(TAG, "FFmpeg version: " + FfmpegSubtitleLibrary.getVersion());
    }

    @Override
    public int supportsFormat(@NonNull Format format) {
        // Checks run in order: library loaded and a text MIME type, then a codec mapping exists,
        // then no DRM crypto type.
        if (FfmpegSubtitleLibrary.isAvailable() && MimeTypes.isText(format.sampleMimeType)) {
            if (!FfmpegSubtitleLibrary.supportsFormat(format.sampleMimeType)) {
                return RendererCapabilities.create(C.FORMAT_UNSUPPORTED_SUBTYPE);
            } else if (format.exoMediaCryptoType != null) {
                return RendererCapabilities.create(C.FORMAT_UNSUPPORTED_DRM);
            } else {
                // Preferred MIME types report 7, above FORMAT_HANDLED.
                return this.preferredMimeTypes.contains(format.sampleMimeType) ?
                        RendererCapabilities.create(7)
                        : RendererCapabilities.create(C.FORMAT_HANDLED);
            }
        } else {
            return RendererCapabilities.create(C.FORMAT_UNSUPPORTED_TYPE);
        }
    }

    @Override
    public String getName() {
        return TAG;
    }

    @Override
    public boolean isReady() {
        return true;
    }

    @Override
    public boolean isEnded() {
        return this.inputStreamEnded;
    }

    @Override
    public void handleMessage(int what, @Nullable Object object) throws ExoPlaybackException {
        // Message 10502 replaces the preferred MIME list, and a null payload keeps the current
        // list.
        if (what == MSG_SET_VIDEO_OUTPUT) {
            // MSG_SET_VIDEO_OUTPUT delivers the Surface that subtitles are drawn onto.
            this.setOutputSurface((Surface) object);
        } else if (what == 10502) {
            if (object != null) {
                this.preferredMimeTypes = (List) object;
            }
        } else {
            super.handleMessage(what, object);
        }

    }

    @Override
    public void render(long positionUs, long elapsedRealtimeUs) {
        // Draws the frame for positionUs; a return of -1 makes the renderer hand the current
        // surface to the native context again.
        if (this.hasDecodedContent && FfmpegSubtitleLibrary.ffmpegRenderFrame(this.nativeContext, positionUs) == -1) {
            this.onOutputChanged();
        }

        // With no format yet, a read is needed to obtain one; once a format exists, input is read
        // only when the native side accepts packets at this position.
        if (this.inputFormat == null || FfmpegSubtitleLibrary.ffmpegAcceptsPackets(this.nativeContext, positionUs)) {
            if (this.inputFormat == null || !this.isExternalFormat(this.inputFormat)) {
                if (!this.inputStreamEnded) {
                    // FLAG_REQUIRE_FORMAT makes the first read return the format, which creates
                    // the native context before any sample arrives.
                    boolean needReadFormat = inputFormat == null;
                    int result = this.readSource(this.formatHolder, this.inputBuffer, needReadFormat ? SampleStream.FLAG_REQUIRE_FORMAT : 0);
                    if (result == C.RESULT_FORMAT_READ) {
                        this.onInputFormatChanged(this.formatHolder.format);
                    } else {
                        if (result == C.RESULT_BUFFER_READ) {
                            if (this.inputBuffer.isEndOfStream()) {
                                this.inputStreamEnded = true;
                                return;
                            }

                            this.inputBuffer.flip();
                        } else if (result == C.RESULT_NOTHING_READ) {
                            return;
                        }

                        if (this.inputBuffer.data != null) {
                            if (this.nativeContext != 0) {
                                ByteBuffer inputBufferData = Util.castNonNull(this.inputBuffer.data);
                                int inputBufferDataLength = inputBufferData.limit();
                                // Empty samples are dropped without a native call.
                                if (inputBufferDataLength <= 0) {
                                    this.inputBuffer.clear();
                                    return;
                                }

                                // VobSub and PGS samples may arrive compressed; if
                                // maybeInflateData inflates them, the inflated bytes replace the
                                // sample in inputBuffer so the native call still gets a ByteBuffer
                                // with the new limit. Otherwise the sample is sent unchanged.
                                if (this.isImageBasedSub(this.inputFormat)) {
                                    this.buffer.reset(inputBufferData.array(), inputBufferDataLength);
                                    if (this.maybeInflateData(this.buffer)) {
                                        this.inputBuffer.clear();
                                        this.inputBuffer.ensureSpaceForWrite(this.buffer.limit());
                                        this.inputBuffer.data.put(this.buffer.getData(), 0, this.buffer.limit());
                                        this.inputBuffer.flip();
                                        inputBufferData = Util.castNonNull(this.inputBuffer.data);
                                        inputBufferDataLength = inputBufferData.limit();
                                    }
                                }

                                FfmpegSubtitleLibrary.ffmpegDecodeStream(this.nativeContext,
                                        inputBufferData, inputBufferDataLength, this.inputBuffer.timeUs);
                                // Enables ffmpegRenderFrame on later calls and lets resetDecoder
                                // clear this content.
                                this.hasDecodedContent = true;
                                this.inputBuffer.clear();
                            }
                        }
                    }
                }
            } else {
                // A file or URL source is read from the stream only once and then counted as
                // ended; after that, each render call that reaches here asks the native side to
                // decode from format.id at positionUs.
                if (!this.inputStreamEnded) {
                    this.readSource(this.formatHolder, this.inputBuffer, 0);
                    this.inputStreamEnded = true;
                }

                FfmpegSubtitleLibrary.ffmpegDecodeFile(this.nativeContext, inputFormat.id, positionUs, this.inputBuffer.timeUs);
                this.hasDecodedContent = true;
            }
        }
    }

    @Override
    protected void onPositionReset(long positionUs, boolean joining) {
        // A seek clears the drawn subtitle and drops decoded state, so packets are read afresh
        // from the new position.
        this.clearOutput();
        this.resetDecoder(this.inputFormat);
        this.inputStreamEnded = false;
    }

    @Override
    protected void onStreamChanged(Format[] formats, long offsetUs, long startPositionUs) throws ExoPlaybackException {
        this.clearOutput();
        // Nulling the format forces the next render to read the new one; the native context is
        // kept, and onInputFormatChanged only resets it.
        this.inputFormat = null;
        this.inputStreamEnded = false;
    }

    @Nullable
    private byte[] getExtraData(String mimeType, List<byte[]> initializationData) {
        if (initializationData.isEmpty()) {
            return null;
        } else {
            switch (mimeType) {
                case "text/x-ssa":
                    return initializationData.size() > 1 ? initializationData.get(1) : null;
                case "application/vobsub":
                case "application/pgs":
                case "application/smil":
                case "application/x-subrip":
                    return initializationData.get(0);
                default:
                    return null;
            }
        }
    }

    private boolean isImageBasedSub(Format format) {
        return MimeTypes.APPLICATION_VOBSUB.equals(format.sampleMimeType) ||
                MimeTypes.APPLICATION_PGS.equals(format.sampleMimeType);
    }

    /**
     * An id counts as external when it is an http or https URL or the path of an existing local
     * file; a null or empty id never does.
     */
    private boolean isExternalFormat(Format format) {
        if (TextUtils.isEmpty(format.id)) {
            return false;
        } else if (!format.id.startsWith("http://") && !format.id.startsWith("https://")) {
            return new File(format.id).exists();
        } else {
            return true;
        }
    }

    /**
     * Skips leading zero bytes, then inflates only if the first non-zero byte is INFLATE_HEADER.
     * For example, bytes 0, 0, 120 skip two zeros and inflate from the third byte; on success
     * buffer is pointed at inflatedBuffer's data and true is returned. Any other first byte, a
     * failed inflate or an all-zero sample returns false. The Inflater is created once and reused.
     */
    private boolean maybeInflateData(ParsableByteArray buffer) {
        while (buffer.bytesLeft() > 0) {
            int firstByte = buffer.peekUnsignedByte();
            if (firstByte != 0) {
                if (firstByte == INFLATE_HEADER) {
                    if (this.inflater == null) {
                        this.inflater = new Inflater();
                    }

                    if (Util.inflate(buffer, this.inflatedBuffer, this.inflater)) {
                        buffer.reset(this.inflatedBuffer.getData(), this.inflatedBuffer.limit());
                        return true;
                    }
                }
                break;
            } else {
                buffer.readUnsignedByte();
            }
        }

        return false;
    }

    @Override
    protected void onEnabled(boolean joining, boolean mayRenderStartOfStream) throws ExoPlaybackException {
        super.onEnabled(joining, mayRenderStartOfStream);
    }

    @Override
    protected void onDisabled() {
        // Clears decoded state before releasing the native context, then zeroes the handle so
        // every later guard sees no context.
        if (this.nativeContext != 0L) {
            this.resetDecoder(null);
            FfmpegSubtitleLibrary.ffmpegRelease(this.nativeContext);
            this.nativeContext = 0L;
        }
    }

    private void onInputFormatChanged(Format inputFormat) {
        this.inputFormat = inputFormat;
        // Only the first format creates the context: codec name and extra data come from it, the
        // default text size is DEFAULT_TEXT_SIZE_FRACTION of the screen height, and a surface set
        // earlier is attached. A later format only resets the existing context.
        if (this.nativeContext == 0L) {
            Assertions.checkNotNull(inputFormat.sampleMimeType);
            String codecName = Assertions.checkNotNull(FfmpegSubtitleLibrary.getCodecName(inputFormat.sampleMimeType));
            this.nativeContext = FfmpegSubtitleLibrary.ffmpegInitialize(codecName,
                    this.getExtraData(inputFormat.sampleMimeType, inputFormat.initializationData), this.screenWidth, this.screenHeight);
            FfmpegSubtitleLibrary.ffmpegAddDefaultStyles(this.nativeContext, (int) (SubtitleView.DEFAULT_TEXT_SIZE_FRACTION * this.screenHeight),
                    this.defaultStyle.foregroundColor, this.defaultStyle.backgroundColor,
                    this.defaultStyle.edgeType, this.defaultFontPath);
            this.onOutputChanged();
        } else {
            this.resetDecoder(this.inputFormat);
        }

    }

    private void resetDecoder(@Nullable Format newFormat) {
        // Skips the native reset when nothing was decoded since the last one.
        if (this.nativeContext != 0L && this.hasDecodedContent) {
            FfmpegSubtitleLibrary.ffmpegReset(this.nativeContext);
            this.hasDecodedContent = false;
            this.inputBuffer.clear();
        }
    }

    private void clearOutput() {
        if (this.nativeContext != 0L && this.surface != null) {
            FfmpegSubtitleLibrary.ffmpegClearSurface(this.nativeContext);
        }
    }

    /**
     * A new surface is attached to the native context, null clears the field and calls
     * onOutputRemoved, and setting the same non-null surface again asks the native side to reset
     * its output.
     */
    protected final void setOutputSurface(@Nullable Surface surface) {
        if (this.surface != surface) {
            this.surface = surface;
            if (surface != null) {
                this.onOutputChanged();
            } else {
                this.onOutputRemoved();
            }
        } else if (surface != null) {
            this.onOutputReset();
        }

    }

    private void onOutputReset() {
        if (this.nativeContext != 0L) {
            FfmpegSubtitleLibrary.ffmpegOutputReset(this.nativeContext);
        }

    }

    private void onOutputChanged() {
        // Needs both a context and a surface, so it also runs when the context is created, to
        // attach a surface set earlier.
        if (this.nativeContext != 0L && this.surface != null) {
            FfmpegSubtitleLibrary.ffmpegSetSurface(this.nativeContext, this.surface);
        }

    }

    private void onOutputRemoved() {
    }
}
