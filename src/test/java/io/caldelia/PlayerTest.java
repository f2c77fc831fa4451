/*
 * Full-app playback tests, launched through AppHost against the ApiServer stub. Each test opens
 * the Rock genre in Browse, taps a row, and waits until AppSettings.currentTrack and the service's
 * duration show that track ready. Each then drives the in-app controls, the notification actions,
 * the media button receiver or the session callback. The service is reached through
 * AppHost.service, and tearDown shuts the app down after every test. Stream requests are found in
 * the server's log after an index taken before the tap.
 */
package io.caldelia;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import io.caldelia.Activity.MainActivity;
import io.caldelia.Fragment.BrowseFragment;
import io.caldelia.Fragment.HostFragment;
import io.caldelia.Model.Track;
import io.caldelia.Service.PlayerService;
import io.caldelia.Util.AppSettings;
import io.caldelia.Util.MediaButtonIntentReceiver;
import io.caldelia.start.AppHost;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.ApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 5, 6 and 7: playing a track tapped in a genre's list, the player controls, and the controls
 * from outside the app (notification, headphones, media session).
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

    /**
     * Both fields are set by openGenre, which must run before tapTrack or the control helpers.
     */
    private MainActivity activity;
    private ListView tracksList;

    @After
    public void tearDown() {
        AppHost.shutdown();
    }

    /** Job 5: a tapped row is streamed through the player, titled in the controls and notified. */
    @Test
    public void tappedTrackPlays() throws Exception {
        Track track = openGenre().get(0);
        int seen = ApiServer.start().requests().size();
        tapTrack(0);
        // The stand-in reads the whole stream before it is ready: the duration is its length.
        AppHost.waitFor(() -> service().getDuration() > 0);
        assertEquals(Integer.parseInt(track.duration), service().getDuration());
        assertTrue(streamed(seen, track));
        assertTrue(service().player.getPlayerBridge().isPlaying());
        // The controls show "title - artist".
        assertEquals(track.title + " - " + track.getArtist(), text(R.id.trackTitle));
        Notification notification = waitForNotification();
        assertEquals(track.title, notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(track.getArtist(), notification.extras.getString(Notification.EXTRA_TEXT));
    }

    /** Job 6: play/pause, next, previous, seeking with its times, the automatic next, repeat, shuffle. */
    @Test
    public void controlsDriveThePlayer() throws Exception {
        List<Track> tracks = fillPlaylist(3);
        tapTrack(0);
        waitForReady(tracks.get(0));

        // The first pause takes effect at once, with no waiting.
        click(R.id.playPauseTapZone);
        assertFalse(service().player.getPlayerBridge().isPlaying());
        // The first resume runs on the service's playback thread.
        click(R.id.playPauseTapZone);
        AppHost.waitFor(() -> service().player.getPlayerBridge().isPlaying());

        click(R.id.forwardTapZone);
        waitForReady(tracks.get(1));
        click(R.id.previousTapZone);
        waitForReady(tracks.get(0));

        // Dragging the seek bar to its middle moves the player there (the clock stands still).
        SeekBar seekBar = (SeekBar) controls().findViewById(R.id.playerSeekbarWithThumb);
        // Read before the controls' tick, which the next step brings about.
        int duration = service().getDuration();
        // The controls take the duration on their next tick, a second on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        drag(seekBar, 0.5f);
        // The drag lands within 1% of the duration of its midpoint.
        assertEquals(duration / 2, seekBar.getProgress(), duration / 100);
        assertEquals(seekBar.getProgress(), service().getCurrentPosition());
        // E.g. duration 200000 and progress 100000 show "01:40" elapsed and "-01:40" remaining.
        int left = duration - seekBar.getProgress();
        assertEquals(minutesAndSeconds(seekBar.getProgress()), text(R.id.elapsed));
        assertEquals("-" + minutesAndSeconds(left), text(R.id.remaining));

        // Shortly before the end (advanceNextTrackTime, 1 s) the service's timer starts the next,
        // on the main thread.
        service().seekTo(duration - 3000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        // A real sleep, because the service's timer runs on real time, not the looper's clock. Its
        // work is posted to the main thread, so the current track has not changed yet at the next
        // check.
        Thread.sleep(1500);
        assertEquals(tracks.get(0), AppSettings.getInstance().currentTrack);
        waitForReady(tracks.get(1));

        // Repeat plays the same track again from the start.
        click(R.id.repeatTapZone);
        assertTrue(AppSettings.getInstance().repeat);
        // Taken after the first playthrough, so only the repeat's new stream request is found.
        int seen = ApiServer.start().requests().size();
        service().seekTo(service().getDuration() - 500);
        AppHost.waitFor(() -> streamed(seen, tracks.get(1)));
        waitForReady(tracks.get(1));
        // The repeated track started again from near its beginning.
        assertTrue(service().getCurrentPosition() < 1000);
        // Turns repeat off again, so the shuffle step plays a different track.
        click(R.id.repeatTapZone);

        // Shuffle picks another track of the playlist.
        click(R.id.shuffleTapZone);
        assertTrue(AppSettings.getInstance().shuffle);
        click(R.id.forwardTapZone);
        // Shuffle must leave the current track (index 1) for another track of this playlist.
        assertNotEquals(tracks.get(1), AppSettings.getInstance().currentTrack);
        assertTrue(tracks.contains(AppSettings.getInstance().currentTrack));

        // Destroyed, the service ends its timer.
        Field field = PlayerService.class.getDeclaredField("progressTimer");
        field.setAccessible(true);
        Timer timer = (Timer) field.get(service());
        AppHost.shutdown();
        try {
            // java.util.Timer throws IllegalStateException when scheduling on a cancelled timer,
            // which proves the timer was ended.
            timer.schedule(new TimerTask() { public void run() { } }, 0);
            fail();
        } catch (IllegalStateException e) {
            // Cancelled.
        }
        // Relaunches so the app is running again when tearDown shuts it down.
        AppHost.launch();
    }

    /** Job 7: the notification's actions, headphones unplugged and the media session's play and pause. */
    @Test
    public void outsideControls() throws Exception {
        List<Track> tracks = fillPlaylist(2);
        tapTrack(0);
        waitForReady(tracks.get(0));
        Notification notification = waitForNotification();

        // Actions in order: previous, play/pause, next.
        deliver(notification.actions[1]);
        assertFalse(service().player.getPlayerBridge().isPlaying());
        deliver(notification.actions[2]);
        waitForReady(tracks.get(1));
        deliver(notification.actions[0]);
        waitForReady(tracks.get(0));

        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).clearStartedServices();
        // The noisy broadcast makes the receiver start PlayerService. Robolectric only records
        // started services, so the test hands the intent to onStartCommand itself.
        new MediaButtonIntentReceiver().onReceive(app, new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        Intent pause = shadowOf(app).getNextStartedService();
        assertEquals(PlayerService.class.getName(), pause.getComponent().getClassName());
        service().onStartCommand(pause, 0, 1);
        assertFalse(service().player.getPlayerBridge().isPlaying());

        // The session's callback (Robolectric's media controllers do not reach a session).
        Field field = PlayerService.class.getDeclaredField("mediaSessionCallback");
        field.setAccessible(true);
        MediaSessionCompat.Callback session = (MediaSessionCompat.Callback) field.get(service());
        // onPlay resumes on the playback thread, hence the wait; onPause takes effect at once.
        session.onPlay();
        AppHost.waitFor(() -> service().player.getPlayerBridge().isPlaying());
        session.onPause();
        assertFalse(service().player.getPlayerBridge().isPlaying());
    }

    private static PlayerService service() {
        return AppHost.service;
    }

    /** Opens the Rock genre in the Browse tab and returns its tracks once they arrive. */
    private List<Track> openGenre() throws Exception {
        activity = AppHost.launch().get();
        final ListView genres = (ListView) activity.findViewById(R.id.browserListView);
        // More than one row is needed, because position 1 is clicked next.
        AppHost.waitFor(() -> genres.getAdapter() != null && genres.getAdapter().getCount() > 1);
        genres.performItemClick(null, 1, 1);
        AppHost.idle();
        HostFragment browse = null;
        // Finds the host whose root is BrowseFragment among the activity's fragments; if several
        // match, the last one wins.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof HostFragment
                    && ((HostFragment) fragment).getHostedFragment() instanceof BrowseFragment) {
                browse = (HostFragment) fragment;
            }
        }
        View results = browse.getChildFragmentManager().findFragmentById(R.id.hosted_fragment).getView();
        tracksList = (ListView) results.findViewById(R.id.tracksListView);
        // More than three rows, enough for the three tracks fillPlaylist takes.
        AppHost.waitFor(() -> tracksList.getAdapter().getCount() > 3);
        return AppSettings.getInstance().recentTracks;
    }

    /** The first n tracks of the genre, also put in the current playlist (what next and previous walk). */
    private List<Track> fillPlaylist(int n) throws Exception {
        // Copies the sublist, so later changes to recentTracks leave the returned tracks as they
        // were.
        List<Track> tracks = new ArrayList<>(openGenre().subList(0, n));
        for (Track track : tracks) {
            AppSettings.getInstance().addTrack(track);
        }
        return tracks;
    }

    private void tapTrack(int position) {
        tracksList.performItemClick(null, position, position);
        AppHost.idle();
    }

    private void waitForReady(Track track) throws Exception {
        // Compares by identity, and the duration in ms must equal the track's parsed duration.
        AppHost.waitFor(() -> AppSettings.getInstance().currentTrack == track
                && service().getDuration() == Integer.parseInt(track.duration));
        assertTrue(service().player.getPlayerBridge().isPlaying());
    }

    private static boolean streamed(int seen, Track track) {
        List<String> requests = ApiServer.start().requests();
        for (String request : requests.subList(seen, requests.size())) {
            // The trailing "?" keeps track 1 from matching a request for track 12.
            if (request.startsWith("/media/soundcloud:tracks:" + track.getId() + "/stream?")) {
                return true;
            }
        }
        return false;
    }

    private Notification waitForNotification() throws Exception {
        final NotificationManager manager = activity.getSystemService(NotificationManager.class);
        // Waits for exactly one posted notification.
        AppHost.waitFor(() -> shadowOf(manager).size() == 1);
        return shadowOf(manager).getAllNotifications().get(0);
    }

    private void deliver(Notification.Action action) throws Exception {
        // The shadow gives the intent saved in the action's PendingIntent; it goes straight to
        // onStartCommand with flags 0 and start id 1.
        service().onStartCommand(shadowOf(action.actionIntent).getSavedIntent(), 0, 1);
        AppHost.idle();
    }

    private View controls() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.playerControlsFragment).getView();
    }

    private String text(int id) {
        return ((TextView) controls().findViewById(id)).getText().toString();
    }

    private void click(int id) {
        controls().findViewById(id).performClick();
        AppHost.idle();
    }

    private static String minutesAndSeconds(int ms) {
        // E.g. 135000 ms gives 135000 / 60000 = 2 and 135 % 60 = 15, so "02:15".
        return String.format("%02d:%02d", ms / 60000, ms / 1000 % 60);
    }

    private static void drag(SeekBar seekBar, float fraction) {
        // x sits at the given fraction of the bar's width, at mid-height. Down and up at the same
        // point and time make a tap, not a move.
        float x = seekBar.getWidth() * fraction;
        float y = seekBar.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        seekBar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        seekBar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
        AppHost.idle();
    }
}
