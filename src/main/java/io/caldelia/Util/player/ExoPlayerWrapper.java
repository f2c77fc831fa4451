/*
 * Wraps one ExoPlayer that has four renderer slots, hands renderer creation to a RendererBuilder,
 * and fans player and renderer events out to listeners. prepare marks the renderers as building
 * and asks the builder for them. The builder calls prepareRenderers back, which fills the empty
 * slots, sends the surface to slot 0 and prepares the player. getPlaybackState and
 * notifyStateChanged share rendererState and the last reported state, so listeners hear of a
 * change only when the mapped state or playWhenReady differs. The usual order is addListener,
 * prepare, setPlayWhenReady, and release at the end.
 */
package io.caldelia.Util.player;

import android.media.MediaCodec;
import android.os.Handler;
import android.view.Surface;

import com.google.android.exoplayer.CodecCounters;
import com.google.android.exoplayer.DummyTrackRenderer;
import com.google.android.exoplayer.ExoPlaybackException;
import com.google.android.exoplayer.ExoPlayer;
import com.google.android.exoplayer.MediaCodecAudioTrackRenderer;
import com.google.android.exoplayer.MediaCodecTrackRenderer;
import com.google.android.exoplayer.audio.AudioTrack;
import com.google.android.exoplayer.MediaCodecVideoTrackRenderer;
import com.google.android.exoplayer.TrackRenderer;
import com.google.android.exoplayer.text.Cue;
import com.google.android.exoplayer.text.TextRenderer;
import com.google.android.exoplayer.upstream.BandwidthMeter;
import com.google.android.exoplayer.util.PlayerControl;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ExoPlayerWrapper implements ExoPlayer.Listener, MediaCodecAudioTrackRenderer.EventListener,
        MediaCodecVideoTrackRenderer.EventListener, TextRenderer, BandwidthMeter.EventListener {

    private final RendererBuilder rendererBuilder;
    private final ExoPlayer exoPlayer;
    /**
     * Copy-on-write, so a listener can be added while an event is being delivered without
     * disturbing the loop.
     */
    private final CopyOnWriteArrayList<PlayerListener> listeners;
    private final Handler eventHandler;
    private final PlayerControl playerBridge;

    /**
     * The slot 0 renderer and the target of surface messages. It is null until renderers are
     * built, and again once prepare starts a rebuild.
     */
    private TrackRenderer videoRenderer;
    private CueListener cueListener;
    private ErrorListener errorListener;
    private DebugListener debugListener;
    // 1 = idle, 2 = building renderers, 3 = renderers built
    private int rendererState;
    private Surface surface;
    private CodecCounters codecCounters;
    /**
     * These hold the last playWhenReady and playbackState sent to listeners; notifyStateChanged
     * compares against them to drop repeats.
     */
    private boolean lastPlayWhenReady;
    /**
     * The slot 0 track index saved by setMuted, so unmuting can restore it.
     */
    private int savedAudioTrack;
    private boolean muted;
    private CodecCounters audioCounters;
    private int playbackState;
    private BandwidthMeter bandwidthMeter;

    /**
     * Instantiate the player
     */
    public ExoPlayerWrapper( RendererBuilder rendererBuilder ) {
        this.rendererBuilder = rendererBuilder;
        // Four renderers, matching the four-slot array filled in prepareRenderers; the other two
        // values are the player's minimum buffer and rebuffer times in milliseconds.
        exoPlayer = ExoPlayer.Factory.newInstance(4, 1000, 5000);
        exoPlayer.addListener( this );
        playerBridge = new PlayerControl( exoPlayer );

        // A no-argument Handler binds to the calling thread's Looper, so the wrapper must be
        // created on a thread that has one; renderer and bandwidth events are posted there.
        eventHandler = new Handler();
        listeners = new CopyOnWriteArrayList<>();

        // Starts idle, so the first notifyStateChanged only fires once the reported state differs
        // from it.
        playbackState = ExoPlayer.STATE_IDLE;
        rendererState = 1;
        // Disable the text track by default
        exoPlayer.setSelectedTrack(2, -1);
    }


    public PlayerControl getPlayerBridge() { return playerBridge; }
    public void addListener( PlayerListener listener ) { listeners.add(listener); }
    /**
     * Sends a null surface and waits until the video renderer has taken it.
     */
    public void clearSurface() { surface = null; pushSurface(true); }
    public int getSelectedTrack( int type ) { return exoPlayer.getSelectedTrack(type); }


    public void setSelectedTrack( int type, int index ) {
        exoPlayer.setSelectedTrack(type, index);

        // Disabling slot 2, the text slot, also clears any cues on screen by sending an empty
        // list.
        if ( type == 2 && index < 0 && cueListener != null ) {
            cueListener.onCues( Collections.<Cue> emptyList() );
        }
    }


    /**
     * Setting the same value twice does nothing. Muting remembers the slot 0 track index, disables
     * that slot and clears the surface; unmuting reselects the saved index.
     */
    public void setMuted(boolean mute) {
        if (muted != mute) {
            muted = mute;

            if (muted) {
                savedAudioTrack = getSelectedTrack(0); // get current
                setSelectedTrack(0, -1);
                clearSurface();
            }
            else {
                setSelectedTrack(0, savedAudioTrack); // restore the saved track
            }
        }
    }

    /**
     * A builder may call prepareRenderers before buildRenderers returns, as
     * ExtractorRendererBuilder does. The state must therefore already be 2, and listeners already
     * told of PREPARING, before that call; otherwise the 3 set by prepareRenderers would be
     * overwritten.
     */
    public void prepare() {
        // The player call is made only when renderers were built. After release or an error the
        // state is 1 and the call is skipped.
        if ( rendererState == 3) {
            exoPlayer.stop();
        }

        // Any earlier build is cancelled and the old renderer references are dropped before the
        // new build starts.
        rendererBuilder.cancel();
        audioCounters = null;
        videoRenderer = null;
        rendererState = 2;
        notifyStateChanged();
        rendererBuilder.buildRenderers(this);
    }

    /**
     * Restarts the current media from position 0 with freshly built renderers and plays once
     * ready.
     */
    public void reset() {
        exoPlayer.stop(); // stop exo
        seekTo(0); // reset its position
        prepare(); // rebuild the renderers
        setPlayWhenReady(true); // go
    }

    /**
     * rendererList must hold at least four entries. A null slot gets a DummyTrackRenderer so the
     * player has a renderer in each of its four slots. Codec counters come from slot 0 if it is a
     * MediaCodec renderer, else from slot 1, else they stay null.
     */
    void prepareRenderers( TrackRenderer[] rendererList, BandwidthMeter bandwidthMeter ) {
        // Fill empty slots with dummy renderers
        for ( int i = 0; i < 4; i++ ) {
            if ( rendererList[i] == null ) {
                rendererList[i] = new DummyTrackRenderer();
            }
        }

        videoRenderer = rendererList[0];
        codecCounters = videoRenderer instanceof MediaCodecTrackRenderer
            ? ((MediaCodecTrackRenderer) videoRenderer).codecCounters
            : rendererList[1] instanceof MediaCodecTrackRenderer
                ?  ((MediaCodecTrackRenderer) rendererList[1]).codecCounters
                : null;
        this.bandwidthMeter = bandwidthMeter;

        // Queued without waiting; the video renderer receives the surface on the player's own
        // thread.
        pushSurface(false);
        exoPlayer.prepare(rendererList);
        // Set only after prepare, so getPlaybackState reports PREPARING until the player leaves
        // its idle state.
        rendererState = 3;
    }


    public void setPlayWhenReady(boolean playWhenReady) { exoPlayer.setPlayWhenReady( playWhenReady ); }
    public void seekTo(long position) { exoPlayer.seekTo( position); }
    public void release() {
        // Unlike prepare, this does not notify listeners of the state change.
        rendererBuilder.cancel();
        rendererState = 1;
        surface = null;
        exoPlayer.release();
    }

    // Functions
    public int getPlaybackState() {
        // Still building the renderers: report preparing
        if (rendererState == 2) {
            return ExoPlayer.STATE_PREPARING;
        }

        // Example: state 3 while the player reports IDLE gives PREPARING, while state 1 returns
        // whatever the player reports, including IDLE after release or an error.
        int playerState = exoPlayer.getPlaybackState();
        // Renderers built but the player is still idle: report preparing
        if (rendererState == 3 && playerState == ExoPlayer.STATE_IDLE) {
            return ExoPlayer.STATE_PREPARING;
        }

        return playerState;
    }

    public long getCurrentPosition() { return exoPlayer.getCurrentPosition(); }
    public long getDuration() { return exoPlayer.getDuration(); }
    /**
     * Package-private so a builder can post renderer and bandwidth events to the wrapper's thread.
     */
    Handler getEventHandler() { return eventHandler; }

    // ExoPlayer.Listener implementation

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int state) {
        // The arguments are ignored; the state is recomputed through getPlaybackState so the
        // rendererState mapping applies.
        notifyStateChanged();
    }

    @Override
    public void onPlayerError(ExoPlaybackException exception) {
        // Resetting to 1 makes getPlaybackState report the raw player state, and keeps prepare
        // from making its player call.
        rendererState = 1;

        // The player's exception goes to every PlayerListener.
        for (PlayerListener listener : listeners) {
            listener.onError(exception);
        }
    }

    @Override
    public void onPlayWhenReadyCommitted() { }

    // MediaCodecVideoTrackRenderer.EventListener implementation

    @Override
    public void onVideoSizeChanged( int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
        for ( PlayerListener listener : listeners ) {
            listener.onVideoSizeChanged( width, height, unappliedRotationDegrees, pixelWidthHeightRatio);
        }
    }

    @Override
    public void onDrawnToSurface(Surface surface) {
    }

    // Other

    @Override
    public void onDroppedFrames( int count, long elapsed) {
        if (debugListener != null) {
            debugListener.onDroppedFrames( count, elapsed);
        }
    }

    @Override
    public void onBandwidthSample(int elapsedMs, long bytes, long bitrate ) {
        if (debugListener != null) {
            debugListener.onBandwidthSample(elapsedMs, bytes, bitrate );
        }
    }

    @Override
    public void onDecoderInitializationError(MediaCodecTrackRenderer.DecoderInitializationException exception) {
        if (errorListener != null) {
            errorListener.onDecoderError(exception);
        }
    }

    @Override
    public void onAudioTrackInitializationError(AudioTrack.InitializationException exception) {
        if (errorListener != null) {
            errorListener.onAudioInitError(exception);
        }
    }

    @Override
    public void onAudioTrackWriteError(AudioTrack.WriteException exception) {
        if (errorListener != null) {
            errorListener.onAudioWriteError(exception);
        }
    }

    @Override
    public void onAudioTrackUnderrun(int bufferSize, long bufferSizeMs, long elapsedSinceLastFeedMs ) {
        if (errorListener != null) {
            errorListener.onAudioUnderrun( bufferSize, bufferSizeMs, elapsedSinceLastFeedMs );
        }
    }

    @Override
    public void onCryptoError(MediaCodec.CryptoException exception) {
        if (errorListener != null) {
            errorListener.onCryptoError(exception);
        }
    }

    @Override
    public void onDecoderInitialized(String decoderName, long initializedTimestampMs, long initializationDurationMs) {
        if (debugListener != null) {
            debugListener.onDecoderInitialized(decoderName, initializedTimestampMs, initializationDurationMs);
        }
    }

    @Override
    public void onCues(List<Cue> cues) {
        // Cues are forwarded only when getSelectedTrack(2) is not -1.
        if (cueListener != null && getSelectedTrack(2) != -1) {
            cueListener.onCues(cues);
        }
    }

    /**
     * Example: two PREPARING reports in a row with playWhenReady unchanged notify listeners only
     * once.
     */
    private void notifyStateChanged() {
        boolean playWhenReady = exoPlayer.getPlayWhenReady();
        int playbackState = getPlaybackState();
        if (lastPlayWhenReady != playWhenReady || this.playbackState != playbackState) {
            for (PlayerListener listener : listeners) {
                listener.onStateChanged(playWhenReady, playbackState);
            }

            lastPlayWhenReady = playWhenReady;
            this.playbackState = playbackState;
        }
    }

    private void pushSurface(boolean blockForSurfacePush) {
        // Before renderers are built there is nothing to send to; prepareRenderers sends the
        // surface field later.
        if (videoRenderer == null) {
            return;
        }

        // Message 1 sets the surface on the video renderer
        if (blockForSurfacePush) {
            // The blocking form waits until the player thread has handled the message.
            exoPlayer.blockingSendMessage(
                videoRenderer,
                1,
                surface
            );
        }
        else {
            exoPlayer.sendMessage(
                videoRenderer,
                1,
                surface
            );
        }
    }


    /**
     * ----------------------
     * PlayerListener
     * ----------------------
     */
    public interface PlayerListener {

        /**
         * Generic state change
         */
        public void onStateChanged( boolean playWhenReady, int playbackState );

        /**
         * (Video) Size changed
         */
        public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio );

        /**
         * Receives the ExoPlaybackException passed to onPlayerError.
         */
        public void onError(Exception error);

    }

    /**
     * Receives renderer and audio track failures through the errorListener field; each callback is
     * skipped while that field is null.
     */
    public interface ErrorListener {

        /**
         * Handle any decoder errors
         */
        public void onDecoderError( MediaCodecTrackRenderer.DecoderInitializationException e );

        /**
         * Handle any audio errors on initialization
         */
        public void onAudioInitError( AudioTrack.InitializationException e );

        /**
         * Handle any audio write errors
         */
        public void onAudioWriteError( AudioTrack.WriteException e );


        /**
         * Handle any audio buffer underruns
         */
        public void onAudioUnderrun( int bufferSize, long bufferSizeMs, long elapsedSinceLastFeedMs );

        /**
         * Handle any cryptographic errors
         */
        public void onCryptoError( MediaCodec.CryptoException e );
    }


    public interface CueListener {

        /**
         * Process media cues.
         */
        public void onCues( List<Cue> cues );
    }


    /**
     * Receives decoder timing, dropped frame and bandwidth reports through debugListener; these
     * are skipped while it is null.
     */
    public interface DebugListener {

        public void onDecoderInitialized( String decoderName, long initializedTimestampMs, long initializationDurationMs );

        public void onDroppedFrames( int count, long elapsed );

        public void onBandwidthSample(int elapsedMs, long bytes, long bitrate );
    }


    /**
     * ---------------
     * RendererBuilder
     * Build renderers - interface
     * ---------------
     */
    public interface RendererBuilder {

        /**
         * Build renderers
         */
        public void buildRenderers( ExoPlayerWrapper player );
        /**
         * Called by prepare before each new build and by release.
         */
        public void cancel();
    }


}
