// Stand-in for ExoPlayer r1: the player engine; it fetches the whole stream on a loader thread and plays it by the clock.
package com.google.android.exoplayer;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * prepare() goes to STATE_PREPARING, to STATE_BUFFERING once the stream is open and to STATE_READY
 * once it is read to its end; a failure reaches onPlayerError and leaves STATE_IDLE. The stream is
 * taken as 128 kbps audio, 16 000 bytes a second, so the duration in ms is its length in bytes / 16.
 * The position runs with SystemClock.elapsedRealtime() while playWhenReady is set in STATE_READY,
 * and reaching the duration moves to STATE_ENDED. Listeners hear from it on the main looper.
 */
final class ExoPlayerImpl implements ExoPlayer {

    private static final long BYTES_PER_MS = 16;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<>();
    private final int[] selectedTracks;
    private final Runnable endCheck = new Runnable() {
        @Override
        public void run() {
            synchronized (ExoPlayerImpl.this) {
                if (isPlaying() && getCurrentPosition() >= duration) {
                    setState(STATE_ENDED);
                } else {
                    scheduleEnd();
                }
            }
        }
    };
    private boolean playWhenReady;
    private int state = STATE_IDLE;
    private long duration = UNKNOWN_TIME;
    // The position in ms at positionTime; it runs on from there while playing.
    private long position;
    private long positionTime;
    // Counts loads, so the results of a stopped load are dropped.
    private int loadId;
    private Thread loader;

    ExoPlayerImpl(int rendererCount) {
        selectedTracks = new int[rendererCount];
    }

    @Override
    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    @Override
    public synchronized int getPlaybackState() {
        return state;
    }

    @Override
    public synchronized void prepare(TrackRenderer... renderers) {
        cancelLoad();
        setState(STATE_PREPARING);
        // The renderers here all read one source: the first one found is loaded.
        for (TrackRenderer renderer : renderers) {
            if (renderer.source != null) {
                load(renderer.source);
                return;
            }
        }
    }

    @Override
    public synchronized void setSelectedTrack(int rendererIndex, int trackIndex) {
        selectedTracks[rendererIndex] = trackIndex;
    }

    @Override
    public synchronized int getSelectedTrack(int rendererIndex) {
        return selectedTracks[rendererIndex];
    }

    @Override
    public synchronized void setPlayWhenReady(boolean playWhenReady) {
        if (this.playWhenReady != playWhenReady) {
            setPosition(getCurrentPosition());
            this.playWhenReady = playWhenReady;
            scheduleEnd();
            notifyStateChanged();
        }
    }

    @Override
    public synchronized boolean getPlayWhenReady() {
        return playWhenReady;
    }

    @Override
    public synchronized void seekTo(long positionMs) {
        setPosition(duration == UNKNOWN_TIME ? positionMs : Math.min(positionMs, duration));
        if (state == STATE_ENDED && position < duration) {
            setState(STATE_READY);
        }
        scheduleEnd();
    }

    @Override
    public synchronized void stop() {
        cancelLoad();
        setState(STATE_IDLE);
    }

    @Override
    public synchronized void release() {
        cancelLoad();
        state = STATE_IDLE;
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void sendMessage(ExoPlayerComponent target, int messageType, Object message) {
    }

    @Override
    public void blockingSendMessage(ExoPlayerComponent target, int messageType, Object message) {
    }

    @Override
    public synchronized long getDuration() {
        return duration;
    }

    @Override
    public synchronized long getCurrentPosition() {
        long current = isPlaying() ? position + SystemClock.elapsedRealtime() - positionTime : position;
        return duration == UNKNOWN_TIME ? current : Math.min(current, duration);
    }

    private void load(final SampleSource source) {
        final int id = loadId;
        loader = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    long bytes = source.load(new Runnable() {
                        @Override
                        public void run() {
                            loaded(id, STATE_BUFFERING, UNKNOWN_TIME, null);
                        }
                    });
                    loaded(id, STATE_READY, bytes / BYTES_PER_MS, null);
                } catch (Exception e) {
                    loaded(id, STATE_IDLE, UNKNOWN_TIME, e);
                }
            }
        });
        loader.setDaemon(true);
        loader.start();
    }

    private synchronized void loaded(int id, int state, long duration, Exception error) {
        if (id != loadId) {
            return;
        }
        if (error != null) {
            final ExoPlaybackException exception = new ExoPlaybackException(error);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    for (Listener listener : listeners) {
                        listener.onPlayerError(exception);
                    }
                }
            });
        }
        this.duration = duration;
        setState(state);
    }

    private void cancelLoad() {
        setPosition(getCurrentPosition());
        loadId++;
        duration = UNKNOWN_TIME;
        if (loader != null) {
            loader.interrupt();
            loader = null;
        }
    }

    private boolean isPlaying() {
        return playWhenReady && state == STATE_READY;
    }

    private void setPosition(long positionMs) {
        position = positionMs;
        positionTime = SystemClock.elapsedRealtime();
    }

    private void setState(int state) {
        setPosition(getCurrentPosition());
        this.state = state;
        scheduleEnd();
        notifyStateChanged();
    }

    private void scheduleEnd() {
        handler.removeCallbacks(endCheck);
        if (isPlaying() && duration != UNKNOWN_TIME) {
            handler.postDelayed(endCheck, duration - position);
        }
    }

    private void notifyStateChanged() {
        final boolean playWhenReady = this.playWhenReady;
        final int state = this.state;
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (Listener listener : listeners) {
                    listener.onPlayerStateChanged(playWhenReady, state);
                }
            }
        });
    }
}
