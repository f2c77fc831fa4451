// Stand-in for ExoPlayer r1: the caption renderer (a plain holder of its source).
package com.google.android.exoplayer.text;

import android.os.Looper;

import com.google.android.exoplayer.SampleSource;
import com.google.android.exoplayer.TrackRenderer;

public final class TextTrackRenderer extends TrackRenderer {

    public TextTrackRenderer(SampleSource source, TextRenderer textRenderer, Looper textRendererLooper) {
        super(source);
    }
}
