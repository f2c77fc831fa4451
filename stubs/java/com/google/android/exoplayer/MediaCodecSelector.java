// Stand-in for ExoPlayer r1: the decoder selector (a plain holder).
package com.google.android.exoplayer;

public interface MediaCodecSelector {

    MediaCodecSelector DEFAULT = new MediaCodecSelector() {
    };
}
