// Stand-in for ExoPlayer r1: the media-controller view of a player; start, pause and isPlaying act on playWhenReady.
package com.google.android.exoplayer.util;

import com.google.android.exoplayer.ExoPlayer;

public class PlayerControl {

    private final ExoPlayer exoPlayer;

    public PlayerControl(ExoPlayer exoPlayer) {
        this.exoPlayer = exoPlayer;
    }

    public void start() {
        exoPlayer.setPlayWhenReady(true);
    }

    public void pause() {
        exoPlayer.setPlayWhenReady(false);
    }

    public boolean isPlaying() {
        return exoPlayer.getPlayWhenReady();
    }
}
