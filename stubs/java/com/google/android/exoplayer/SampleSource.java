// Stand-in for ExoPlayer r1: a source of media, reduced to loading its whole stream.
package com.google.android.exoplayer;

import java.io.IOException;

public interface SampleSource {

    /**
     * Stand-in only: opens the stream, runs opened, reads the stream to its end and returns its
     * length in bytes. The player calls it on its loader thread.
     */
    long load(Runnable opened) throws IOException;
}
