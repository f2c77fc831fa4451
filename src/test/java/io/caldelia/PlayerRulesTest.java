/*
 * Tests PlayerService's walk through the current playlist on a service built by Robolectric, with
 * no UI. Each test adds tracks through AppSettings.addTrack, sets playlistTrackIndex, calls one
 * service method, then checks the index and currentTrack it leaves behind. setUp creates a service
 * for each test and tearDown destroys it; the settings come from the AppSettings singleton. A last
 * test calls the private time formatter of the controls by reflection.
 */
package io.caldelia;

import android.app.Application;

import io.caldelia.Fragment.PlayerControlsFragment;
import io.caldelia.Model.Track;
import io.caldelia.Service.PlayerService;
import io.caldelia.Util.AppSettings;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * PlayerService's walk through the current playlist (next and previous wrap, the random pick), play
 * with no track, and the controls' time format.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerRulesTest {

    private ServiceController<PlayerService> controller;
    private PlayerService service;
    private AppSettings settings;

    @Before
    public void setUp() {
        // create() runs the service's onCreate, so the service is ready before any call.
        controller = Robolectric.buildService(PlayerService.class).create();
        service = controller.get();
        settings = AppSettings.getInstance();
    }

    @After
    public void tearDown() {
        controller.destroy();
    }

    @Test
    public void nextAndPreviousWrap() {
        List<Track> tracks = playlist(3);
        settings.setPlaylistTrackIndex(2);
        // From index 2 of three tracks, next wraps to 0. The track must also be marked as coming
        // from the local playlist.
        service.playNextTrack();
        assertEquals(0, settings.playlistTrackIndex);
        assertSame(tracks.get(0), settings.currentTrack);
        assertTrue(settings.isLocalTrackSource());

        // From 0, previous wraps to the last index, 2.
        service.skipToPrevious();
        assertEquals(2, settings.playlistTrackIndex);
        assertSame(tracks.get(2), settings.currentTrack);
        service.skipToPrevious();
        assertSame(tracks.get(1), settings.currentTrack);

        // An index beyond the list (the playlist shrank) goes back to its last track.
        settings.setPlaylistTrackIndex(5);
        service.skipToPrevious();
        assertEquals(2, settings.playlistTrackIndex);
        assertSame(tracks.get(2), settings.currentTrack);
    }

    @Test
    public void randomPickNeverRepeatsTheCurrentTrack() {
        List<Track> tracks = playlist(3);
        // Thirty draws, each compared with the index just before it, so a repeated pick would very
        // likely show.
        for (int i = 0; i < 30; i++) {
            int before = settings.playlistTrackIndex;
            service.playRandomTrack();
            assertNotEquals(before, settings.playlistTrackIndex);
            assertSame(tracks.get(settings.playlistTrackIndex), settings.currentTrack);
        }

        // With one track it is played again.
        settings.getCurrentPlaylist().tracks.subList(1, 3).clear();
        service.playRandomTrack();
        assertEquals(0, settings.playlistTrackIndex);
        assertSame(tracks.get(0), settings.currentTrack);
    }

    @Test
    public void playWithNoTrackDoesNothing() {
        Application app = RuntimeEnvironment.getApplication();
        // Clears earlier records, so any service the calls below start would show up.
        shadowOf(app).clearStartedServices();
        service.startPlayback();
        service.playTrack(null);
        assertNull(settings.currentTrack);
        assertNull(shadowOf(app).getNextStartedService());
        assertFalse(service.player.getPlayerBridge().isPlaying());
        // Nothing counts as played when there is no track.
        assertEquals(0, settings.getTotalTracksPlayed());
    }

    @Test
    public void timeFormat() throws Exception {
        // formatTime is private and takes milliseconds.
        Method format = PlayerControlsFragment.class.getDeclaredMethod("formatTime", int.class);
        format.setAccessible(true);
        PlayerControlsFragment fragment = new PlayerControlsFragment();
        // Seconds are truncated: 999 ms is 00:00, 59999 ms is 00:59. 135000 ms is 135 s, which is
        // 2 min 15 s.
        assertEquals("00:00", format.invoke(fragment, 999));
        assertEquals("00:59", format.invoke(fragment, 59999));
        assertEquals("01:00", format.invoke(fragment, 60000));
        assertEquals("02:15", format.invoke(fragment, 135000));
    }

    /** n tracks in the current playlist; their streams and artwork point at a closed loopback port. */
    private List<Track> playlist(int n) {
        List<Track> tracks = new ArrayList<>();
        for (int i = 1; i <= n; i++) {
            // Track.create parses the JSON into a Track, with ids 1 to n and titles t1 to tn.
            // addTrack appends it to the current playlist.
            Track track = Track.create("{\"id\":\"" + i + "\",\"title\":\"t" + i + "\","
                    + "\"stream_url\":\"http://127.0.0.1:9/media/soundcloud:tracks:" + i + "/stream\","
                    + "\"artwork_url\":\"http://127.0.0.1:9/artwork/" + i + "-large.jpg\"}", Track.class);
            settings.addTrack(track);
            tracks.add(track);
        }
        return tracks;
    }
}
