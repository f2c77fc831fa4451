// Stand-in for ExoPlayer r1: the video renderer (a plain holder of its source).
package com.google.android.exoplayer;

import android.content.Context;
import android.os.Handler;
import android.view.Surface;

/**
 * Keeps only the source and ignores every other argument, unlike ExoPlayer, whose renderer decodes
 * and renders video.
 */
public class MediaCodecVideoTrackRenderer extends MediaCodecTrackRenderer {

    public interface EventListener extends MediaCodecTrackRenderer.EventListener {
        void onDroppedFrames(int count, long elapsed);
        void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio);
        void onDrawnToSurface(Surface surface);
    }

    public MediaCodecVideoTrackRenderer(Context context, SampleSource source, MediaCodecSelector mediaCodecSelector,
            int videoScalingMode, long allowedJoiningTimeMs, Handler eventHandler, EventListener eventListener,
            int maxDroppedFrameCountToNotify) {
        super(source);
    }
}
