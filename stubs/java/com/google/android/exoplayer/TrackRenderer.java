// Stand-in for ExoPlayer r1: a renderer, here only the holder of the sample source it reads.
package com.google.android.exoplayer;

public abstract class TrackRenderer implements ExoPlayer.ExoPlayerComponent {

    final SampleSource source;

    protected TrackRenderer(SampleSource source) {
        this.source = source;
    }
}
