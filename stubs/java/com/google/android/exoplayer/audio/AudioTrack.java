// Stand-in for ExoPlayer r1: the audio track's exception classes.
package com.google.android.exoplayer.audio;

public final class AudioTrack {

    public static final class InitializationException extends Exception {
    }

    public static final class WriteException extends Exception {
    }
}
