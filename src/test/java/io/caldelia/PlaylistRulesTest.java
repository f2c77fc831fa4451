/*
 * Robolectric tests that drive the settings singleton, the two list adapters, the share helper and
 * the smooth-scroll layout manager directly, without launching an activity. Adapters and the share
 * helper are built from the application context alone, and the assertions read their effects back
 * from the same AppSettings instance held in `settings`. Most tests set up the lists they check
 * first, with fillTracks or fillPlaylists. A second AppSettings built through its private
 * constructor shows what was written to prefs. Remote Config defaults are reset after every test
 * because one test overrides them.
 */
package io.caldelia;

import android.content.Context;
import android.support.v7.widget.RecyclerView;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.gson.Gson;

import io.caldelia.Adapter.PlaylistsAdapter;
import io.caldelia.Adapter.RecyclerListAdapter;
import io.caldelia.Model.Playlist;
import io.caldelia.Model.Track;
import io.caldelia.Util.AppSettings;
import io.caldelia.Util.ShareHelper;
import io.caldelia.Util.SmoothScrollLinearLayoutManager;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The rules the playlist and share jobs rest on: index keeping in the adapters and AppSettings,
 * the saved playlists, timestamps, the share message and the list's scroll target.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistRulesTest {

    /**
     * The Robolectric application context, passed to the adapters, the share helper, the layout
     * manager and the reflective AppSettings constructor.
     */
    final Context context = RuntimeEnvironment.getApplication();
    /**
     * The singleton whose fields and prefs editor the tests write to and read from; adapter calls
     * are checked only through the state left on this instance.
     */
    final AppSettings settings = AppSettings.getInstance();

    @After
    public void tearDown() {
        // Reloads the XML defaults because the share-message test replaces them with a one-entry
        // map; without this, later tests would read that override instead of the app's limits and
        // templates.
        FirebaseRemoteConfig.getInstance().setDefaults(R.xml.remote_config_defaults);
    }

    static Track track(String id, String title) {
        // Gson parses the single-quoted JSON because its fromJson is lenient. Only id and title
        // are set, and both are spliced in unescaped, so they must not contain a quote.
        return new Gson().fromJson("{'id':'" + id + "','title':'" + title + "'}", Track.class);
    }

    /** The current playlist holds tracks titled "0".."4" in order. */
    void fillTracks() {
        // The list is cleared in place and refilled with ids "10".."14" and titles equal to each
        // track's starting position, so a title read later shows where a track came from.
        settings.getCurrentPlaylist().tracks.clear();
        for (int i = 0; i < 5; i++) {
            settings.getCurrentPlaylist().tracks.add(track("" + (10 + i), "" + i));
        }
    }

    /** Playlists "0".."4" in order. */
    void fillPlaylists() {
        // As with tracks, each playlist's title is its starting position, so the current
        // playlist's title shows whether the index followed it.
        settings.playlists.clear();
        for (int i = 0; i < 5; i++) {
            settings.playlists.add(new Playlist("" + i));
        }
    }

    @Test
    public void trackAdapterKeepsThePlayingTrackThroughMovesAndDeletes() {
        // Every current index 0..4 is tried against every source row and each in-range neighbour
        // (from - 1 and from + 1); from 0 only tries 1 and from 4 only tries 3. The list is
        // refilled before each case so moves never pile up.
        for (int current = 0; current < 5; current++) {
            for (int from = 0; from < 5; from++) {
                for (int to = from - 1; to <= from + 1; to += 2) {
                    if (to < 0 || to > 4) {
                        continue;
                    }
                    fillTracks();
                    settings.playlistTrackIndex = current;
                    new RecyclerListAdapter(context, null).onItemMove(from, to);
                    // The title at playlistTrackIndex must still be the playing one. For example,
                    // with current 1, a move 1>2 must raise the index to 2, and a move 0>1 must
                    // lower it to 0.
                    String at = settings.getCurrentPlaylist().tracks.get(settings.playlistTrackIndex).title;
                    assertEquals("move " + from + ">" + to + " at " + current, "" + current, at);
                }
                fillTracks();
                settings.playlistTrackIndex = current;
                new RecyclerListAdapter(context, null).onItemDismiss(from);
                List<Track> tracks = settings.getCurrentPlaylist().tracks;
                assertEquals(4, tracks.size());
                // Deleting the playing track leaves the index on the one before it.
                String expected = "" + (from == current ? current - 1 : current);
                // A negative index is turned into "-1" rather than passed to get. Deleting row 0
                // while it plays therefore expects "-1". Deleting row 1 with current 3 expects the
                // track titled "3", now at index 2.
                String at = settings.playlistTrackIndex < 0 ? "-1" : tracks.get(settings.playlistTrackIndex).title;
                assertEquals("delete " + from + " at " + current, expected, at);
            }
        }
        // The footer row is not a track.
        fillTracks();
        settings.playlistTrackIndex = 2;
        // Position 5 is one past the five tracks, i.e. the footer row; dismissing it must leave
        // both the list and the index untouched.
        new RecyclerListAdapter(context, null).onItemDismiss(5);
        assertEquals(5, settings.getCurrentPlaylist().tracks.size());
        assertEquals(2, settings.playlistTrackIndex);
    }

    @Test
    public void playlistsAdapterKeepsTheCurrentPlaylistThroughMovesAndDeletes() {
        for (int current = 0; current < 5; current++) {
            for (int from = 0; from < 5; from++) {
                for (int to = from - 1; to <= from + 1; to += 2) {
                    if (to < 0 || to > 4) {
                        continue;
                    }
                    fillPlaylists();
                    settings.playlistIndex = current;
                    new PlaylistsAdapter(context, null).onItemMove(from, to);
                    // The check goes through getCurrentPlaylist, so playlistIndex itself must have
                    // followed the moved playlist.
                    assertEquals("move " + from + ">" + to + " at " + current, "" + current, settings.getCurrentPlaylist().title);
                }
                fillPlaylists();
                settings.playlistIndex = current;
                PlaylistsAdapter adapter = new PlaylistsAdapter(context, null);
                adapter.onItemDismiss(from);
                // The playlists adapter counts 4 rows after one of five is removed, so unlike the
                // track adapter it has no footer row.
                assertEquals(4, adapter.getItemCount());
                // Deleting the current playlist makes the first one current.
                String expected = from == current ? (from == 0 ? "1" : "0") : "" + current;
                assertEquals("delete " + from + " at " + current, expected, settings.getCurrentPlaylist().title);
            }
        }
    }

    @Test
    public void appSettingsKeepsIndexesAndSavesPlaylists() throws Exception {
        // The later title list expects "My Playlist" at index 0 before this call, which puts "Gym"
        // at index 1.
        settings.createPlaylist("Gym");
        settings.setPlaylistIndex(1);
        settings.addTrack(track("1", "One"));
        settings.addTrack(track("2", "Two"));
        // A second track with id "1" is added. The remove by id with an empty title then takes out
        // only the first match, so ["2", "1"] remains and the survivor is titled "One again".
        settings.addTrack(track("1", "One again"));
        settings.setPlaylistTrackIndex(2);
        // Creating "Run" does not change the current playlist: playlistIndex stays 1.
        settings.createPlaylist("Run");
        assertEquals(1, settings.playlistIndex);
        settings.removeTrack(track("1", ""));
        assertEquals(Arrays.asList("2", "1"), PlaylistsTest.ids(settings.getCurrentPlaylist().tracks));
        assertEquals("One again", settings.getCurrentPlaylist().tracks.get(1).title);
        assertEquals(2, settings.playlistTrackIndex);

        // A fresh AppSettings on the same prefs sees what was saved.
        Constructor<AppSettings> constructor = AppSettings.class.getDeclaredConstructor(Context.class);
        // The constructor is private, so it is opened reflectively; the new instance loads from
        // the same prefs, so its state reflects what the setters saved, not what is in memory.
        constructor.setAccessible(true);
        AppSettings fresh = constructor.newInstance(context);
        assertEquals(Arrays.asList("My Playlist", "Gym", "Run"), titles(fresh.playlists));
        assertEquals(Arrays.asList("2", "1"), PlaylistsTest.ids(fresh.getCurrentPlaylist().tracks));
        assertEquals(1, fresh.playlistIndex);
        assertEquals(2, fresh.playlistTrackIndex);

        // Deleting the last playlist while it is current goes back to the first; deleting all
        // leaves a default one.
        settings.setPlaylistIndex(2);
        // Index 2 is current when deleted, so the index falls back to 0. The two further deletes
        // empty the list, after which a single default playlist is expected.
        settings.deletePlaylist(2);
        assertEquals(0, settings.playlistIndex);
        settings.deletePlaylist(1);
        settings.deletePlaylist(0);
        assertEquals(Collections.singletonList("My Playlist"), titles(settings.playlists));
    }

    static List<String> titles(List<Playlist> playlists) {
        List<String> titles = new ArrayList<>();
        for (Playlist playlist : playlists) {
            titles.add(playlist.title);
        }
        return titles;
    }

    @Test
    public void jsonConfigAndAdTimestamps() {
        // parseJsonObject yields an empty object (length 0) for null, empty, malformed text and a
        // top-level array, so optInt and similar calls can follow without a null check.
        for (String bad : new String[] {null, "", "{not json", "[1, 2]"}) {
            assertEquals(0, AppSettings.parseJsonObject(bad).length());
        }
        assertEquals(3, AppSettings.parseJsonObject("{\"limit\":3}").optInt("limit"));

        // A key never written counts as stale.
        assertTrue(settings.isNativeAdStale("ads"));
        settings.markTimestamp("ads");
        assertFalse(settings.isNativeAdStale("ads"));
        // nativeAdRefreshInterval is 300 s.
        settings.editor.putLong("ads", System.currentTimeMillis() - 290 * 1000L).apply();
        assertFalse(settings.isNativeAdStale("ads"));
        settings.editor.putLong("ads", System.currentTimeMillis() - 310 * 1000L).apply();
        assertTrue(settings.isNativeAdStale("ads"));
    }

    @Test
    public void shareMessageFillsPlaceholdersCutsTheTitleAndStopsOnceShared() {
        ShareHelper helper = new ShareHelper(context);
        // buildShareMessage reads the track from the settings singleton, not from an argument.
        settings.currentTrack = track("1", "Short Song");
        assertEquals("I'm listening to Short Song on Caldelia", helper.buildShareMessage(false));
        assertEquals("Listening to Short Song on Caldelia", helper.buildShareMessage(true));
        // shareTrackTitleLimit is 30: a longer title is cut to 30 characters and "...".
        settings.currentTrack = track("1", "A Title Of Exactly Thirty Char");
        // "A Title Of Exactly Thirty Char" is exactly 30 characters and passes whole; the next
        // title is 32, so its last two characters are dropped before "..." is added.
        assertEquals("I'm listening to A Title Of Exactly Thirty Char on Caldelia", helper.buildShareMessage(false));
        settings.currentTrack = track("1", "A Title Of Exactly Thirty Chars!");
        assertEquals("I'm listening to A Title Of Exactly Thirty Char... on Caldelia", helper.buildShareMessage(false));
        // With the template set to an empty string, the message is unchanged, so an empty remote
        // template falls back to the built-in one.
        FirebaseRemoteConfig.getInstance().setDefaults(Collections.<String, Object>singletonMap("socialShareTrackMessage", ""));
        assertEquals("I'm listening to A Title Of Exactly Thirty Char... on Caldelia", helper.buildShareMessage(false));

        // totalPlaysLimit and totalPlaylistTracksLimit are 5.
        for (int i = 0; i < 5; i++) {
            // Five plays of distinct ids and five added tracks reach both limits at once.
            settings.onTrackPlayed(track("" + (10 + i), ""));
            settings.addTrack(track("" + (10 + i), ""));
        }
        assertTrue(helper.shouldPromptShare("share_type_total_plays"));
        assertTrue(helper.shouldPromptShare("share_type_playlist_tracks"));
        // Setting hasSharedOrReviewed in prefs suppresses both prompt types even though their
        // limits are still met.
        settings.editor.putBoolean("hasSharedOrReviewed", true).apply();
        assertFalse(helper.shouldPromptShare("share_type_total_plays"));
        assertFalse(helper.shouldPromptShare("share_type_playlist_tracks"));
    }

    @Test
    public void smoothScrollTargetsTheRowBefore() {
        // A one-element array lets the anonymous subclass record the target from inside the
        // override, since a captured local must be effectively final. The override also means no
        // scroll actually runs.
        final int[] target = new int[1];
        SmoothScrollLinearLayoutManager manager = new SmoothScrollLinearLayoutManager(context) {
            @Override
            public void startSmoothScroll(RecyclerView.SmoothScroller scroller) {
                target[0] = scroller.getTargetPosition();
            }
        };
        RecyclerView list = new RecyclerView(context);
        // Each pair is {requested, expected}: 5 gives 4 and 1 gives 0, while 0 stays 0, so the
        // target is one row back, clamped at the top.
        for (int[] c : new int[][] {{5, 4}, {1, 0}, {0, 0}}) {
            manager.smoothScrollToPosition(list, new RecyclerView.State(), c[0]);
            assertEquals(c[1], target[0]);
        }
    }
}
