/*
 * Plays tracks in a bound and started Android service that owns an ExoPlayer wrapper, a media
 * session and a media-style notification. The current track, playlist, index, shuffle and repeat
 * settings live in the AppSettings singleton. Next, previous and random choose an index there and
 * hand the track to playTrack, which resets the player and posts EventBus refresh events. A
 * one-second timer advances near the end of a track. Notification buttons come back through
 * onStartCommand, and session play or pause through mediaSessionCallback. Each artwork load from
 * Glide rebuilds the notification, session state and foreground status.
 */
package io.caldelia.Service;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.support.v7.app.NotificationCompat;
import android.util.Log;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.ContentViewEvent;
import com.danikula.videocache.CacheListener;
import com.google.android.exoplayer.ExoPlayer;
import com.google.android.exoplayer.audio.AudioCapabilities;
import com.google.android.exoplayer.audio.AudioCapabilitiesReceiver;
import com.google.android.exoplayer.drm.UnsupportedDrmException;

import org.greenrobot.eventbus.EventBus;

import io.caldelia.Activity.MainActivity;
import io.caldelia.Model.MessageEvent;
import io.caldelia.Model.MessageEventType;
import io.caldelia.Model.Track;
import io.caldelia.R;
import io.caldelia.Util.AnalyticsTracker;
import io.caldelia.Util.AppSettings;
import io.caldelia.Util.player.ExoPlayerWrapper;
import io.caldelia.Util.player.ExtractorRendererBuilder;

import java.io.File;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class PlayerService extends Service implements CacheListener,
        AudioCapabilitiesReceiver.Listener, ExoPlayerWrapper.PlayerListener {

    /**
     * onBind returns this binder, so clients in the same process get this instance through
     * LocalBinder.
     */
    private final IBinder binder = new LocalBinder();
    /**
     * Null only between releasePlayer and initPlayer. Most methods check for null, but
     * togglePlayPause and the notification code assume it is set.
     */
    public ExoPlayerWrapper player;

    private Listener listener;

    private AudioCapabilitiesReceiver audioCapabilitiesReceiver;

    private Handler mainHandler;
    /**
     * Set when a new player is built or after onError, so that the next initPlayer calls prepare
     * exactly once.
     */
    private boolean needsPrepare;
    private AudioCapabilities currentAudioCapabilities;

    MediaSessionCompat mediaSession;

    NotificationManagerCompat notificationManager;

    /**
     * Position saved by releasePlayer so that a recreated player seeks back to it in initPlayer.
     */
    private long savedPosition;

    /**
     * Runs startPlayback on its own thread the first time playback starts; after that,
     * startPlayback calls the bridge directly.
     */
    private Thread playbackThread;

    /**
     * The same id goes to notify and startForeground, so one notification is updated in place
     * rather than stacked.
     */
    int notificationId = 101;
    int requestCode = 1;

    /**
     * Drives the auto-advance check; onDestroy cancels it.
     */
    private Timer progressTimer;

    @Override
    public void onCreate() {
        super.onCreate();


        audioCapabilitiesReceiver = new AudioCapabilitiesReceiver(getApplicationContext(), this);

        notificationManager = NotificationManagerCompat.from(this);

        // The flags route media buttons and transport controls to mediaSessionCallback, and
        // setActive lets the session receive them.
        mediaSession = new MediaSessionCompat(this, "PlayerService");
        mediaSession.setCallback(mediaSessionCallback);
        mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS
                | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
        mediaSession.setActive(true);

        // Leaves a prepared player that is not set to play, so the service starts silent until
        // startPlayback.
        initPlayer();

        // Created here but not started; startPlayback starts it on the first play because the
        // thread state is still NEW.
        playbackThread = new Thread(new Runnable() {
            @Override
            public void run() {
                startPlayback();
            }
        });

        mainHandler = new Handler(Looper.getMainLooper());
        progressTimer = new Timer();

        // Advance to the next track shortly before the current one ends
        progressTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Every 1000 ms, from the start, the check is posted to the main thread, where the
                // controls also use the player.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Duration is 0 with no player, so nothing happens then.
                        int duration = getDuration();
                        int position = getCurrentPosition();
                        // A duration of 200000 and a position of 195500 give 4500 remaining, which
                        // advances the track when the threshold is, say, 5000.
                        int remaining = duration - position;

                        if (duration > 0) {
                            // An uncaught exception would end the app, so errors are logged.
                            try {
                                // The threshold is read from remote config on every tick, so a
                                // changed value applies without a restart.
                                if (remaining < AppSettings.getInstance().remoteConfig.getLong("advanceNextTrackTime")) {
                                    playNextAuto();
                                }
                            } catch (Exception e) {
                                Crashlytics.logException(e);
                            }
                        }
                    }
                });
            }
        }, 0, 1000);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    //AUDIO FOCUS & NOTIFICATIONS
    AudioManager.OnAudioFocusChangeListener audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
        }
    };

    /**
     * onPlay and onPause both toggle according to the player's current state, so each one flips
     * playback rather than forcing a fixed state.
     */
    MediaSessionCompat.Callback mediaSessionCallback = new MediaSessionCompat.Callback() {

        @Override
        public void onPlay() {
            Log.i("MEDIA_SESSION", "PLAY");

            togglePlayPause();

            AnalyticsTracker.trackEvent("Headphone Controls", "Play");
        }

        @Override
        public void onPause() {
            Log.i("MEDIA_SESSION", "PAUSE");

            togglePlayPause();

            AnalyticsTracker.trackEvent("Headphone Controls", "Pause");

        }

        @Override
        public void onSkipToNext() {
            Log.i("MEDIA_SESSION", "NEXT");
        }

        @Override
        public void onSkipToPrevious() {
            Log.i("MEDIA_SESSION", "PREVIOUS");
        }

        @Override
        public void onSeekTo(long pos) {
            Log.i("MEDIA_SESSION", "SEEK");
        }
    };

    /**
     * Needs a non-null player, because isPlaying is read before any check.
     */
    private void togglePlayPause() {
        if (player.getPlayerBridge().isPlaying()) {
            pausePlayback();
        } else {
            startPlayback();
        }
    }

    /**
     * Glide loads into a target from the main thread, hence the post. The bitmap arrives in
     * artworkTarget, which rebuilds the notification and session state.
     */
    private void loadArtwork() {
        if (AppSettings.getInstance().currentTrack != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    Glide.with(getApplicationContext())
                            .load(AppSettings.getInstance().currentTrack.getArtworkUrlPlayer())
                            .asBitmap()
                            .into(artworkTarget);
                }
            });
        }
    }

    /**
     * Publishes playing or paused with the player's position at call time and a speed of 1.0, and
     * advertises play, pause and skip actions to the session.
     */
    private void updatePlaybackState(Bitmap bitmap) {

        int state = player.getPlayerBridge().isPlaying() ? PlaybackStateCompat.STATE_PLAYING : PlaybackStateCompat.STATE_PAUSED;

        mediaSession.setPlaybackState(new PlaybackStateCompat.Builder()
                .setState(state, player.getCurrentPosition(), 1.0f)
                .setActions(PlaybackStateCompat.ACTION_PLAY
                        | PlaybackStateCompat.ACTION_PAUSE
                        | PlaybackStateCompat.ACTION_PLAY_PAUSE
                        | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS
                        | PlaybackStateCompat.ACTION_SKIP_TO_NEXT)
                .build());
    }

    /**
     * Reads currentTrack from AppSettings, which loadArtwork checked before posting the load.
     */
    private Notification buildNotification(Bitmap bitmap) {

        // Indexes 0, 1 and 2 refer to the previous, play/pause and next actions in the order they
        // are added below.
        NotificationCompat.MediaStyle mediaStyle = new NotificationCompat.MediaStyle()
                .setShowActionsInCompactView(0, 1, 2)
                .setMediaSession(mediaSession.getSessionToken());

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this);

        Intent activityLaunchIntent = new Intent(getApplicationContext(), MainActivity.class);
        // Tapping the notification body opens MainActivity.
        PendingIntent activityLaunchPendingIntent = PendingIntent
                .getActivity(this, requestCode, activityLaunchIntent, 0);

        mBuilder.setSmallIcon(R.drawable.notification_icon)
                .setColor(ContextCompat.getColor(getApplicationContext(), R.color.notificationControlsBackground))
                .setLargeIcon(bitmap)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setPriority(Notification.PRIORITY_MAX)
                .setContentTitle(AppSettings.getInstance().currentTrack.title)
                .setContentText(AppSettings.getInstance().currentTrack.getArtist())
                .setStyle(mediaStyle)
                .setOngoing(player.getPlayerBridge().isPlaying())
                .setShowWhen(false)
                .setAutoCancel(false)
                .setContentIntent(activityLaunchPendingIntent)
                .addAction(
                        createAction(
                                R.drawable.ic_skip_previous,
                                "Previous",
                                "io.caldelia.Service.PlayerService.REWIND"
                        )
                );

        // The middle button shows Pause while playing and Play otherwise, and both send the same
        // PLAY_PAUSE action.
        if (player.getPlayerBridge().isPlaying()) {
            mBuilder.addAction(createAction(R.drawable.ic_pause_notification, "Pause", "io.caldelia.Service.PlayerService.PLAY_PAUSE"));
        } else {
            mBuilder.addAction(createAction(R.drawable.ic_play_arrow, "Play", "io.caldelia.Service.PlayerService.PLAY_PAUSE"));
        }

        mBuilder.addAction(createAction(
                        R.drawable.ic_skip_next,
                        "Next",
                        "io.caldelia.Service.PlayerService.NEXT"
                )
        );

        return mBuilder.build();
    }

    /**
     * All three intents share request code 1 but carry different action strings. PendingIntent
     * matching compares actions, so each button keeps its own intent and arrives in
     * onStartCommand.
     */
    private NotificationCompat.Action createAction(int drawableRes, String title, String action) {
        Intent serviceIntent = new Intent(getApplicationContext(), PlayerService.class);
        serviceIntent.setAction(action);
        PendingIntent pendingIntent = PendingIntent.getService(getApplicationContext(), 1, serviceIntent, 0);

        return new NotificationCompat.Action.Builder(drawableRes, title, pendingIntent).build();
    }

    /**
     * Asks for lasting focus on the music stream; playTrack calls it for every track.
     */
    public void requestAudioFocus() {
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        // Request audio focus for playback
        audioManager.requestAudioFocus(audioFocusListener,
                AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN);
    }

    /**
     * Handles the notification action strings. Intents without an action, such as the plain ones
     * sent by startPlayback and playTrack, only keep the service started.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null && intent.getAction() != null) {
            String action = intent.getAction();
            Log.i("ACTION", action);

            switch (action) {
                case "io.caldelia.Service.PlayerService.PLAY_PAUSE":

                    // Analytics reads the state before the toggle, so it records the action the
                    // tap will take.
                    if (player.getPlayerBridge().isPlaying()) {
                        AnalyticsTracker.trackEvent("Lock Screen Control", "Pause");
                    } else {
                        AnalyticsTracker.trackEvent("Lock Screen Control", "Play");
                    }

                    togglePlayPause();
                    break;
                case "io.caldelia.Service.PlayerService.REWIND":

                    skipToPrevious();

                    AnalyticsTracker.trackEvent("Lock Screen Control", "Previous");
                    break;
                case "io.caldelia.Service.PlayerService.NEXT":

                    skipToNext();

                    AnalyticsTracker.trackEvent("Lock Screen Control", "Next");
                    break;
                case "io.caldelia.Service.PlayerService.PAUSE":

                    pausePlayback();
                    break;
            }
        }

        // START_STICKY has the system recreate the service after it is killed and pass a null
        // intent, which the check above handles.
        return START_STICKY;
    }

    /**
     * The session is released first. The player is then released with its position saved, the
     * timer is cancelled and the playback thread is interrupted.
     */
    @Override
    public void onDestroy() {

        mediaSession.release();

        super.onDestroy();

        releasePlayer();
        // A tick already posted to mainHandler may still run; with the player gone it reads a
        // duration of 0 and does nothing.
        progressTimer.cancel();
        if (playbackThread != null) {
            Thread thread = playbackThread;
            playbackThread = null;
            thread.interrupt();
        }

    }

    /**
     * Declares no callbacks; setListener only stores it.
     */
    public interface Listener {

    }

    /**
     * The user agent comes from remote config and is passed to the extractor-based renderer
     * builder for each new player.
     */
    private ExoPlayerWrapper.RendererBuilder createRendererBuilder() {
        String userAgent = AppSettings.getInstance().remoteConfig.getString("scStreamUserAgent");

        return new ExtractorRendererBuilder(this, userAgent);
    }

    /**
     * The player is rebuilt when no player exists or the capabilities differ from the last ones
     * seen. The first call always counts as changed, because equals against the initial null is
     * false.
     */
    @Override
    public void onAudioCapabilitiesChanged(AudioCapabilities audioCapabilities) {
        boolean audioCapabilitiesChanged = !audioCapabilities.equals(currentAudioCapabilities);
        if (player != null && !audioCapabilitiesChanged) {
            if (player != null) {

            }
        } else {
            currentAudioCapabilities = audioCapabilities;
            // releasePlayer saves the position first, so the initPlayer that follows seeks back to
            // it.
            releasePlayer();
            initPlayer();
        }
    }

    /**
     * Clears pendingFlag in AppSettings even when there is no player to release.
     */
    private void releasePlayer() {
        if (player != null) {
            savedPosition = player.getCurrentPosition();
            player.release();
            player = null;
        }
        AppSettings.getInstance().pendingFlag = false;
    }

    /**
     * A new player gets the listener and the saved position before prepare, so the state changes
     * from prepare reach onStateChanged. With an existing player, prepare runs again only after
     * onError has set needsPrepare. setPlayWhenReady(false) runs on every call, so any reinit
     * leaves playback stopped.
     */
    public void initPlayer() {
        if (player == null) {
            player = new ExoPlayerWrapper(createRendererBuilder());
            player.addListener(this);
            player.seekTo(savedPosition);
            player.setMuted(true);

            needsPrepare = true;
        }
        if (needsPrepare) {
            player.prepare();
            needsPrepare = false;
        }
        player.setPlayWhenReady(false);
    }

    /**
     * Needs both a player and a current track. On the first call the thread is NEW, so it is
     * started and runs this method again. There the thread is already running, not NEW, so the
     * bridge's start is called from that thread. Later calls find the thread finished and call
     * start directly.
     */
    public void startPlayback() {
        if (player != null && AppSettings.getInstance().currentTrack != null) {

            // Starting the service, not only binding it, keeps it running after clients unbind.
            startService(new Intent(getApplicationContext(), PlayerService.class));

            if (playbackThread.getState() == Thread.State.NEW) {
                playbackThread.start();
            } else {
                player.getPlayerBridge().start();
            }

            loadArtwork();
        }
    }

    /**
     * Does nothing unless playing. loadArtwork then rebuilds the notification, so it shows Play
     * and is no longer ongoing.
     */
    public void pausePlayback() {
        if (player != null && player.getPlayerBridge().isPlaying()) {

            player.getPlayerBridge().pause();
            loadArtwork();
        }
    }

    public void seekTo(int time) {
        if (player != null) {
            player.seekTo(time);
        }
    }

    /**
     * Returns early on a null track or player. Any exception in the main block is reported to
     * Crashlytics and skips the analytics event, and a failure in the analytics call is swallowed
     * so it cannot affect playback.
     */
    public void playTrack(Track track) {

        try {

            if (track == null || player == null) {
                return;
            }

            startService(new Intent(getApplicationContext(), PlayerService.class));

            requestAudioFocus();

            // AppSettings is updated before loadArtwork, which reads currentTrack from it.
            AppSettings.getInstance().onTrackPlayed(track);

            loadArtwork();

            player.reset();
            // Cleared after reset so a later initPlayer does not prepare again.
            needsPrepare = false;

            EventBus.getDefault().post(new MessageEvent(MessageEventType.RelatedTracksUpdate));

            EventBus.getDefault().post(new MessageEvent(MessageEventType.PlayerControlsRefresh));

        } catch (Exception e) {
            Crashlytics.logException(e);
            return;
        }

        try {
            Answers.getInstance().logContentView(new ContentViewEvent().putContentName(track.title)
                    .putContentType("Played Track"));
        } catch (Exception ex) {

        }
    }

    @Override
    public void onCacheAvailable(File file, String url, int percentsAvailable) {
        Log.i("CACHE AVAILABLE", String.format("onCacheAvailable. percents: %d, file: %s, url: %s",
                percentsAvailable, file, url));
    }

    @Override
    public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
    }

    /**
     * Returns 0 when there is no player, which the timer relies on to skip advancing; the
     * wrapper's long value is cast to int.
     */
    public int getCurrentPosition() {
        return player != null ? (int) player.getCurrentPosition() : 0;
    }

    public int getDuration() {
        return player != null ? (int) player.getDuration() : 0;
    }

    /**
     * Only logs. Reaching the ended state does not advance the track; the timer does that shortly
     * before the end.
     */
    @Override
    public void onStateChanged(boolean playWhenReady, int playbackState) {
        String text = "playWhenReady=" + playWhenReady + ", playbackState=";
        switch (playbackState) {
            case ExoPlayer.STATE_BUFFERING:
                text += "buffering";
                break;
            case ExoPlayer.STATE_ENDED:

                text += "ended";

                Log.i("PLAYER", "TRACK ENDED");

                break;
            case ExoPlayer.STATE_IDLE:
                text += "idle";
                break;
            case ExoPlayer.STATE_PREPARING:
                text += "preparing";
                break;
            case ExoPlayer.STATE_READY:
                text += "ready";
                break;
            default:
                text += "unknown";
                break;
        }

        Log.i("PLAYER STATE", text);
    }

    /**
     * With repeat on, the current track plays again; otherwise skipToNext picks the shuffled or
     * the next track. Either way a playlist refresh event follows.
     */
    public void playNextAuto() {

        if (AppSettings.getInstance().repeat) {
            playTrack(AppSettings.getInstance().currentTrack);
        } else {
            skipToNext();
        }

        EventBus.getDefault().post(new MessageEvent(MessageEventType.PlaylistRefresh));
    }

    public void skipToNext() {

        if (AppSettings.getInstance().shuffle) {
            playRandomTrack();
        } else {
            playNextTrack();
        }

        loadArtwork();
    }

    /**
     * Does nothing on an empty playlist. The index wraps after the last track: with 5 tracks and
     * index 4, 4 + 1 is not below 5, so index 0 plays.
     */
    public void playNextTrack() {
        int nextIndex;

        if (AppSettings.getInstance().getCurrentPlaylist().tracks.size() > 0) {

            AppSettings.getInstance().setTrackSource(1);

            if (AppSettings.getInstance().playlistTrackIndex + 1 < AppSettings.getInstance().getCurrentPlaylist().tracks.size()) {
                nextIndex = AppSettings.getInstance().playlistTrackIndex + 1;
                AppSettings.getInstance().setPlaylistTrackIndex(nextIndex);
            } else {
                nextIndex = 0;
                AppSettings.getInstance().setPlaylistTrackIndex(nextIndex);
            }

            playTrack(AppSettings.getInstance().getCurrentPlaylist().tracks.get(AppSettings.getInstance().playlistTrackIndex));
        }
    }

    /**
     * Wraps from the first track to the last: index 0 gives -1, which becomes size - 1. An index
     * beyond the list, such as 7 in a 5-track list, gives 6 and is clamped to 4.
     */
    public void skipToPrevious() {

        if (AppSettings.getInstance().getCurrentPlaylist().tracks.size() > 0) {

            int prevIndex = AppSettings.getInstance().playlistTrackIndex - 1;

            if (prevIndex < 0) {
                prevIndex = AppSettings.getInstance().getCurrentPlaylist().tracks.size() - 1;
            } else if (prevIndex >= AppSettings.getInstance().getCurrentPlaylist().tracks.size()) {
                prevIndex = AppSettings.getInstance().getCurrentPlaylist().tracks.size() - 1;
            }

            AppSettings.getInstance().setPlaylistTrackIndex(prevIndex);

            AppSettings.getInstance().setTrackSource(1);

            playTrack(AppSettings.getInstance().getCurrentPlaylist().tracks.get(AppSettings.getInstance().playlistTrackIndex));

            loadArtwork();
        }
    }

    /**
     * With more than one track, draws again until the index differs from the current one, so the
     * same track does not play twice in a row. With one track the index is 0. With none the index
     * is still set to 0 but nothing plays.
     */
    public void playRandomTrack() {

        int randomIndex = 0;

        if (AppSettings.getInstance().getCurrentPlaylist().tracks.size() > 1) {
            Random rand = new Random();

            do {
                randomIndex = rand.nextInt(AppSettings.getInstance().getCurrentPlaylist().tracks.size());
            } while (randomIndex == AppSettings.getInstance().playlistTrackIndex);


        }

        AppSettings.getInstance().setPlaylistTrackIndex(randomIndex);

        if (AppSettings.getInstance().getCurrentPlaylist().tracks.size() > 0) {
            playTrack(
                    AppSettings.getInstance().getCurrentPlaylist().tracks.get(AppSettings.getInstance().playlistTrackIndex)
            );
        }

    }

    @Override
    public void onError(Exception e) {
        if (e instanceof UnsupportedDrmException) {

        }

        // The next initPlayer will prepare the player again.
        needsPrepare = true;
    }

    /**
     * Glide delivers a 150 by 150 bitmap here. startForeground is followed by
     * stopForeground(false) when not playing, which drops foreground status but keeps the
     * notification and its controls on screen.
     */
    SimpleTarget<Bitmap> artworkTarget = new SimpleTarget<Bitmap>(150, 150) {

        @Override
        public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
            try {

                Notification notification = buildNotification(resource);
                notificationManager.notify(notificationId, notification);
                updatePlaybackState(resource);
                startForeground(notificationId, notification);
                if (!player.getPlayerBridge().isPlaying()) {
                    stopForeground(false);
                }
            } catch (Exception e) {
                Crashlytics.logException(e);
            }
        }
    };

    /**
     * Works only for clients in the same process, since getService hands back the service object
     * itself rather than a cross-process proxy.
     */
    public class LocalBinder extends Binder {
        public PlayerService getService() {
            // Return this instance so clients can call public methods
            return PlayerService.this;
        }
    }
}
