// Stand-in for ExoPlayer r1: a renderer with nothing to render.
package com.google.android.exoplayer;

public final class DummyTrackRenderer extends TrackRenderer {

    public DummyTrackRenderer() {
        super(null);
    }
}
