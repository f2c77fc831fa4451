// Stand-in for ExoPlayer r1: the player interface, its factory and its listener.
package com.google.android.exoplayer;

public interface ExoPlayer {

    int STATE_IDLE = 1;
    int STATE_PREPARING = 2;
    int STATE_BUFFERING = 3;
    int STATE_READY = 4;
    int STATE_ENDED = 5;
    long UNKNOWN_TIME = -1;

    final class Factory {
        /**
         * In this stub, minBufferMs and minRebufferMs are ignored, unlike ExoPlayer, which uses
         * them as its buffering thresholds.
         */
        public static ExoPlayer newInstance(int rendererCount, int minBufferMs, int minRebufferMs) {
            return new ExoPlayerImpl(rendererCount);
        }
    }

    interface Listener {
        void onPlayerStateChanged(boolean playWhenReady, int playbackState);
        void onPlayWhenReadyCommitted();
        void onPlayerError(ExoPlaybackException error);
    }

    interface ExoPlayerComponent {
    }

    void addListener(Listener listener);
    int getPlaybackState();
    void prepare(TrackRenderer... renderers);
    void setSelectedTrack(int rendererIndex, int trackIndex);
    int getSelectedTrack(int rendererIndex);
    void setPlayWhenReady(boolean playWhenReady);
    boolean getPlayWhenReady();
    void seekTo(long positionMs);
    void stop();
    void release();
    void sendMessage(ExoPlayerComponent target, int messageType, Object message);
    void blockingSendMessage(ExoPlayerComponent target, int messageType, Object message);
    long getDuration();
    long getCurrentPosition();
}
