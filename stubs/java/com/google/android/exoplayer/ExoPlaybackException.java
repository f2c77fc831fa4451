// Stand-in for ExoPlayer r1: the error that the player reports to onPlayerError.
package com.google.android.exoplayer;

public final class ExoPlaybackException extends Exception {

    public ExoPlaybackException(Throwable cause) {
        super(cause);
    }
}
