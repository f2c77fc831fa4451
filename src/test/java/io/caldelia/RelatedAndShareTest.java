package io.caldelia;

import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.gson.Gson;

import io.caldelia.Activity.MainActivity;
import io.caldelia.Activity.WebViewActivity;
import io.caldelia.Fragment.Dialog.RateDialogHelper;
import io.caldelia.Model.Track;
import io.caldelia.Util.AppSettings;
import io.caldelia.start.AppHost;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubserver.ApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 12 and 13: the Related tab, the share prompt and its options.
 */
@RunWith(RobolectricTestRunner.class)
public class RelatedAndShareTest {

    /**
     * A fresh MainActivity for each test, set in setUp.
     */
    MainActivity activity;

    @Before
    public void setUp() {
        activity = AppHost.launch().get();
    }

    @After
    public void tearDown() {
        // Resetting the defaults keeps the overrides that config() made from reaching the next
        // test.
        FirebaseRemoteConfig.getInstance().setDefaults(R.xml.remote_config_defaults);
        AppHost.shutdown();
    }

    static void config(String key, Object value) {
        // Through AppSettings, whose first making sets the XML defaults again.
        AppSettings.getInstance().remoteConfig.setDefaults(Collections.singletonMap(key, value));
    }

    /**
     * Counts every request recorded so far by the server from ApiServer.start() whose path starts
     * with the prefix. Tests compare two counts, so requests made by earlier steps cancel out.
     */
    static long requests(String prefix) {
        long count = 0;
        for (String request : ApiServer.start().requests()) {
            count += request.startsWith(prefix) ? 1 : 0;
        }
        return count;
    }

    /**
     * The ids of the up-next queue, in queue order.
     */
    static List<String> upNextIds() {
        return PlaylistsTest.ids(AppSettings.getInstance().upNextTracks);
    }

    // Job 12
    @Test
    public void relatedTabLoadsByEachMethodPagesCachesAndFallsBack() throws Exception {
        // Three a page, so the web answer (7 other rock tracks) comes in three pages.
        config("relatedQueryParams", "{\"limit\":3,\"anon_user_id\":false,\"app_version\":\"\",\"sortByPlayCount\":false}");
        // A copy, so the indices used below stay fixed whatever later plays do to recentTracks.
        PlaylistsTest.openRock(activity);
        List<Track> tracks = new ArrayList<>(AppSettings.getInstance().recentTracks);
        String id = tracks.get(0).getId();
        // The first page comes from the web endpoint and later pages from the api-v2 one, so the
        // two are counted apart.
        long web = requests("/tracks/" + id + "/related?");
        long pages = requests("/api-v2/tracks/" + id + "/related?");

        // A track played from the genre list, then the Related tab shown.
        activity.onTrackPlayed(tracks.get(0));
        View view = PlaylistsTest.tab(activity, 3).getView();
        ListView list = (ListView) view.findViewById(R.id.relatedListView);
        assertEquals(tracks.get(0).title, ((TextView) view.findViewById(R.id.trackTitle)).getText().toString());
        // Each pass scrolls by one screen, so the list reaches its end and asks for the next page.
        // With 3 a page, the 7 tracks take pages of 3, 3 and 1: one web request and two api-v2
        // ones.
        AppHost.waitFor(() -> {
            list.scrollListBy(list.getHeight());
            return AppSettings.getInstance().upNextTracks.size() == 7;
        });
        assertEquals(web + 1, requests("/tracks/" + id + "/related?"));
        assertEquals(pages + 2, requests("/api-v2/tracks/" + id + "/related?"));
        List<String> related = upNextIds();
        // The related tracks leave out the played one, and all come from the rock list.
        assertTrue(!related.contains(id) && PlaylistsTest.ids(tracks).containsAll(related));

        // The station call (method 0) for a second track.
        config("relatedEndpointMethod", 0);
        Track next = tracks.get(1);
        String station = "/stations/soundcloud:track-stations:" + next.getId() + "/station_and_tracks?";
        long stations = requests(station);
        activity.onTrackPlayed(next);
        // The station lists the seed first, then the other seven of its genre.
        AppHost.waitFor(() -> upNextIds().size() == 8 && upNextIds().indexOf(next.getId()) == 0);
        assertEquals(next.title, ((TextView) view.findViewById(R.id.trackTitle)).getText().toString());
        assertEquals(stations + 1, requests(station));
        List<String> nextRelated = upNextIds();

        // A station the server doesn't know gives the first genre's tracks.
        long trending = requests("/suggestions/tracks/popular/music?limit=20");
        // Id 999 is unknown to the server, so the station call fails. The stream URL still points
        // at a served track so that the play itself can go ahead.
        activity.onTrackPlayed(new Gson().fromJson("{'id':'999','title':'Lost','stream_url':'"
                + ApiServer.start().url() + "media/soundcloud:tracks:1002/stream'}", Track.class));
        AppHost.waitFor(() -> upNextIds().size() == 20);
        assertEquals(trending + 1, requests("/suggestions/tracks/popular/music?limit=20"));

        // Played again, both tracks get their answers from the cache.
        long asked = requests("/tracks/") + requests("/api-v2/") + requests("/stations/");
        activity.onTrackPlayed(tracks.get(0));
        // One idle is enough here, since the cached answer needs no network wait.
        AppHost.idle();
        assertEquals(related, upNextIds());
        activity.onTrackPlayed(next);
        AppHost.idle();
        assertEquals(nextRelated, upNextIds());
        assertEquals(asked, requests("/tracks/") + requests("/api-v2/") + requests("/stations/"));
    }

    /** The share dialog now shown, or null; its options list. */
    ListView shareOptions() {
        // The dialog is looked up by its tag "share"; when none is shown the result is null.
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("share");
        return dialog == null ? null : (ListView) dialog.getView().findViewById(R.id.listView);
    }

    void choose(ListView options, int position) {
        // The item is clicked with no view and its position as its id. Every choice must close the
        // dialog, which the assert checks.
        options.performItemClick(null, position, position);
        AppHost.idle();
        assertNull(shareOptions());
    }

    /** Rates in the rating dialog shown; returns the store prompt then shown, or null. */
    static AlertDialog rate(float stars) {
        // Setting the stars alone must close the rating dialog. If the newest dialog is still that
        // one, no store prompt followed, so null is returned.
        AlertDialog rating = (AlertDialog) ShadowDialog.getLatestDialog();
        ((RatingBar) rating.findViewById(R.id.ratingBar)).setRating(stars);
        AppHost.idle();
        assertTrue(!rating.isShowing());
        AlertDialog latest = (AlertDialog) ShadowDialog.getLatestDialog();
        return latest == rating ? null : latest;
    }

    void unshare() {
        // Clearing the flag lets the prompt appear again for the next trigger.
        AppSettings.getInstance().editor.putBoolean("hasSharedOrReviewed", false).apply();
    }

    // Job 13
    @Test
    public void sharePromptAfterPlaysOrPlaylistTracksOffersEachOption() throws Exception {
        // With a limit of 2 plays, the first click gives no prompt and the second does. With a
        // limit of 1 playlist track, a single add is enough.
        config("totalPlaysLimit", 2);
        config("totalPlaylistTracksLimit", 1);
        ListView rock = PlaylistsTest.openRock(activity);
        rock.performItemClick(null, 0, 0);
        AppHost.idle();
        assertNull(shareOptions());
        rock.performItemClick(null, 1, 1);
        AppHost.idle();
        ListView options = shareOptions();
        assertEquals(3, options.getCount());

        // Twitter: a tweet page with the track's title.
        choose(options, 2);
        Intent tweet = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, tweet.getAction());
        assertTrue(tweet.getDataString().startsWith("http://www.twitter.com/intent/tweet?url="));
        assertTrue(tweet.getData().getQueryParameter("text").contains(PlaylistsTest.rockTrack(1).title));
        // After a share, a further play gives no prompt while the flag stays set.
        rock.performItemClick(null, 2, 2);
        AppHost.idle();
        assertNull(shareOptions());

        // Facebook, after a track added: the share page in WebViewActivity.
        unshare();
        PlaylistsTest.click(rock.getAdapter().getView(0, null, rock).findViewById(R.id.addButton));
        choose(shareOptions(), 1);
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        assertEquals(AppSettings.getInstance().remoteConfig.getString("fbShareUrl"), page.getStringExtra(WebViewActivity.EXTRA_URL));

        // Rate alone, by the flags; rUpperBound 4: 3 stars end there, 4 lead on to the store.
        unshare();
        config("enableFbOption", false);
        config("enableTwOption", false);
        // This play is past the limit and the flag is cleared, so the prompt shows with only the
        // rate option, at position 0.
        rock.performItemClick(null, 3, 3);
        AppHost.idle();
        options = shareOptions();
        assertEquals(1, options.getCount());
        choose(options, 0);
        assertNull(rate(3));
        // The helper is shown directly, to try the 4-star path. The positive button opens the
        // store page for the app's package.
        new RateDialogHelper(activity).show();
        PlaylistsTest.click(rate(4).getButton(AlertDialog.BUTTON_POSITIVE));
        assertEquals("market://details?id=io.caldelia", shadowOf(activity).getNextStartedActivity().getDataString());
    }
}
