// Stand-in for ExoPlayer r1: the decoding renderer, a holder of its source and counters.
package com.google.android.exoplayer;

import android.media.MediaCodec;

public abstract class MediaCodecTrackRenderer extends TrackRenderer {

    public interface EventListener {
        void onDecoderInitializationError(DecoderInitializationException e);
        void onCryptoError(MediaCodec.CryptoException e);
        void onDecoderInitialized(String decoderName, long elapsedRealtimeMs, long initializationDurationMs);
    }

    public static class DecoderInitializationException extends Exception {
    }

    public final CodecCounters codecCounters = new CodecCounters();

    protected MediaCodecTrackRenderer(SampleSource source) {
        super(source);
    }
}
