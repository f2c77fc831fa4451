// Stand-in for ExoPlayer r1: the audio renderer (a plain holder of its source).
package com.google.android.exoplayer;

import android.os.Handler;

import com.google.android.exoplayer.audio.AudioCapabilities;
import com.google.android.exoplayer.audio.AudioTrack;
import com.google.android.exoplayer.drm.DrmSessionManager;

/**
 * Keeps only the source and ignores every other constructor argument, unlike ExoPlayer, whose
 * renderer decodes and plays audio.
 */
public class MediaCodecAudioTrackRenderer extends MediaCodecTrackRenderer {

    public interface EventListener extends MediaCodecTrackRenderer.EventListener {
        void onAudioTrackInitializationError(AudioTrack.InitializationException e);
        void onAudioTrackWriteError(AudioTrack.WriteException e);
        void onAudioTrackUnderrun(int bufferSize, long bufferSizeMs, long elapsedSinceLastFeedMs);
    }

    public MediaCodecAudioTrackRenderer(SampleSource source, MediaCodecSelector mediaCodecSelector,
            DrmSessionManager drmSessionManager, boolean playClearSamplesWithoutKeys, Handler eventHandler,
            EventListener eventListener, AudioCapabilities audioCapabilities, int streamType) {
        super(source);
    }
}
