/*
 * Drives the whole app under Robolectric, from launch through AppHost against the ApiServer stub.
 * It checks the four tabs, the genre list with its day-long artwork cache, paging of a genre's
 * tracks, search with its delay and paging, ad banners, the remote config refresh, analytics hits
 * and the web page activity. Helpers find a tab's host through the pager adapter and read what
 * that host currently shows. They also filter the server's request log from a starting index, so
 * each test takes the log size before it launches. tearDown shuts down only an app this test
 * started, and always restores the remote config defaults.
 */
package io.caldelia;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.mopub.mobileads.MoPubView;

import io.caldelia.Activity.MainActivity;
import io.caldelia.Activity.WebViewActivity;
import io.caldelia.Adapter.MainPagerAdapter;
import io.caldelia.Fragment.BrowseFragment;
import io.caldelia.Fragment.GenreResultsFragment;
import io.caldelia.Fragment.HostFragment;
import io.caldelia.Fragment.PlayerControlsFragment;
import io.caldelia.Fragment.PlaylistsFragment;
import io.caldelia.Fragment.RelatedFragment;
import io.caldelia.Fragment.SearchFragment;
import io.caldelia.Model.Genre;
import io.caldelia.Model.MessageEvent;
import io.caldelia.Model.MessageEventType;
import io.caldelia.Model.Track;
import io.caldelia.Util.AppSettings;
import io.caldelia.start.AppHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONException;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import stubserver.ApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 1-4 and 14-17 of shared/PROJECT.md, each from the app's start.
 */
@RunWith(RobolectricTestRunner.class)
public class BrowseAndSearchTest {

    /**
     * Set by launch, so tearDown only shuts down a host this test started. Tests that shut down
     * midway and call launch again leave it true.
     */
    private boolean launched;

    @After
    public void tearDown() {
        if (launched) {
            AppHost.shutdown();
        }
        // Runs after every test, launched or not, because several tests set config values before
        // launching. Without the reset, a changed search limit or hidden ads would reach later
        // tests.
        FirebaseRemoteConfig.getInstance().setDefaults(R.xml.remote_config_defaults);
    }

    private MainActivity launch() {
        launched = true;
        return AppHost.launch().get();
    }

    private static ViewPager pager(MainActivity activity) {
        return (ViewPager) activity.findViewById(R.id.viewPager);
    }

    private static HostFragment host(MainActivity activity, int tab) {
        // Every pager page is a HostFragment. getItem is called on the adapter directly to get the
        // host for a tab index: 0 Browse, 1 Search, 2 Playlists, 3 Related, in the order the first
        // test asserts.
        return (HostFragment) ((MainPagerAdapter) pager(activity).getAdapter()).getItem(tab);
    }

    /** The fragment a tab shows now (a genre's results replace Browse inside its host). */
    private static Fragment shown(MainActivity activity, int tab) {
        // Reads the container in the host's child manager, not getHostedFragment. The container
        // holds whatever replaced the root, such as GenreResultsFragment after a genre click.
        return host(activity, tab).getChildFragmentManager().findFragmentById(R.id.hosted_fragment);
    }

    private static void click(ListView list, int position) {
        // Clicks with a null view and the adapter's own id. The idle runs posted work, so the
        // click's fragment change or playback request happens before the caller asserts.
        list.performItemClick(null, position, list.getItemIdAtPosition(position));
        AppHost.idle();
    }

    /** Scrolls the list to its last track, as a user does, until it holds count tracks. */
    private static void scrollUntil(final ListView list, final List<Track> tracks, final int count) throws Exception {
        // Each poll selects the last row again, which is what asks for the next page. The poll
        // stops only at exactly count tracks, so a list that grows past count never satisfies it.
        AppHost.waitFor(() -> {
            list.setSelection(tracks.size() - 1);
            return tracks.size() == count;
        });
    }

    /** The server's requests since the from-th whose path contains path and whose query has each name=value. */
    private static List<String> requests(int from, String path, String... params) {
        // Logged requests are path plus query, so a dummy scheme and host are prepended before
        // HttpUrl parses them. from must not exceed the log size, or subList throws.
        List<String> all = ApiServer.start().requests();
        List<String> found = new ArrayList<>();
        for (String request : all.subList(from, all.size())) {
            HttpUrl url = HttpUrl.parse("http://host" + request);
            // A plain substring test: "/" matches every request, so callers using "/" depend on
            // the query parameters to narrow the match.
            boolean match = url.encodedPath().contains(path);
            for (String param : params) {
                // The limit of 2 keeps any later '=' in the value. The value must equal the query
                // parameter exactly: "limit=2" matches "?limit=2" but not "?limit=20". "q="
                // matches only a present, empty q, because an absent parameter gives null. A param
                // with no '=' throws.
                String[] pair = param.split("=", 2);
                match &= pair[1].equals(url.queryParameter(pair[0]));
            }
            if (match) {
                found.add(request);
            }
        }
        return found;
    }

    // Job 1
    @Test
    public void startShowsFourTabsControlsAndBannerWithPlayerBound() {
        MainActivity activity = launch();
        assertEquals(4, pager(activity).getAdapter().getCount());
        // The expected root fragment of each tab, in pager order.
        Class<?>[] tabs = {BrowseFragment.class, SearchFragment.class, PlaylistsFragment.class, RelatedFragment.class};
        for (int i = 0; i < tabs.length; i++) {
            assertTrue(tabs[i].isInstance(host(activity, i).getHostedFragment()));
        }
        assertTrue(shown(activity, 0) instanceof BrowseFragment);
        Fragment controls = activity.getSupportFragmentManager().findFragmentById(R.id.playerControlsFragment);
        assertTrue(controls instanceof PlayerControlsFragment && controls.getView().isShown());
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.adFragment).getView().isShown());
        // The controls must be bound to the very service instance AppHost holds.
        assertSame(AppHost.service, activity.getPlayerService());
    }

    // Job 2
    @Test
    public void browseShowsGenresWithPreviewArtworkKeptForADay() throws Exception {
        // The log size is taken before launch, so only requests made by this launch are counted.
        int from = ApiServer.start().requests().size();
        MainActivity activity = launch();
        final List<Genre> genres = AppSettings.getInstance().genres;
        ListView list = (ListView) shown(activity, 0).getView().findViewById(R.id.browserListView);
        // Footer rows are subtracted, leaving the six genre rows.
        assertEquals(6, list.getAdapter().getCount() - list.getFooterViewsCount());
        // Artwork arrives asynchronously for each genre; wait until every genre has a URL.
        AppHost.waitFor(() -> {
            for (Genre genre : genres) {
                if (genre.artworkUrl == null) {
                    return false;
                }
            }
            return true;
        });
        // Six requests with limit=2 means one preview fetch per genre; the "/" path alone matches
        // anything.
        assertEquals(6, requests(from, "/", "limit=2").size());
        // Exactly one of those six previews uses the popular-music path.
        assertEquals(1, requests(from, "/suggestions/tracks/popular/music", "limit=2").size());
        // The genre list is persisted in prefs, and the stored text includes the last genre's
        // artwork URL.
        String saved = AppSettings.getInstance().prefs.getString("browser_category_list", "");
        assertTrue(saved.contains(genres.get(5).artworkUrl));

        // Within the day (23 h on) a new start reads the list from prefs and asks the server nothing.
        AppHost.shutdown();
        // Empties the in-memory list, so six genres after relaunch can only come from prefs.
        genres.clear();
        stampArtwork(23);
        int again = ApiServer.start().requests().size();
        activity = launch();
        AppHost.idle();
        assertEquals(0, requests(again, "/", "limit=2").size());
        assertEquals(6, genres.size());
        assertTrue(genres.get(5).artworkUrl.contains("/artwork/"));

        // A day later it asks again.
        AppHost.shutdown();
        stampArtwork(25);
        launch();
        // again still counts from before the second launch. That launch added none, so these six
        // come from the third launch.
        AppHost.waitFor(() -> requests(again, "/", "limit=2").size() == 6);
    }

    private static void stampArtwork(int hoursAgo) {
        // commit writes synchronously, so the stamp is stored before the next launch reads it.
        AppSettings.getInstance().editor.putLong("artwork_cache_time",
                System.currentTimeMillis() - TimeUnit.HOURS.toMillis(hoursAgo)).commit();
    }

    // Job 3
    @Test
    public void genreOpensItsTracksInBrowsePagesOnScrollAndBackReturns() throws Exception {
        int from = ApiServer.start().requests().size();
        MainActivity activity = launch();
        ListView genres = (ListView) shown(activity, 0).getView().findViewById(R.id.browserListView);
        // The first genre opens with the title "Trending" and fetches the popular-music path with
        // limit=20.
        click(genres, 0);
        assertTrue(shown(activity, 0) instanceof GenreResultsFragment);
        final List<Track> tracks = AppSettings.getInstance().recentTracks;
        // recentTracks is the shared list the genre page fills; the first page holds 20.
        AppHost.waitFor(() -> tracks.size() == 20);
        assertEquals(1, requests(from, "/suggestions/tracks/popular/music", "limit=20").size());
        View page = shown(activity, 0).getView();
        assertEquals("Trending", ((TextView) page.findViewById(R.id.toolbar_title)).getText().toString());

        ListView list = (ListView) page.findViewById(R.id.tracksListView);
        assertTrue(list.getAdapter().getCount() >= 20);
        // Reaching 40 needs a second page, which is requested from offset 20 through "next".
        scrollUntil(list, tracks, 40);
        assertEquals(1, requests(from, "/suggestions/tracks/popular/music", "next=20").size());

        // Two tabs away and back, the genre is still open.
        pager(activity).setCurrentItem(3, false);
        AppHost.idle();
        pager(activity).setCurrentItem(0, false);
        AppHost.idle();
        assertTrue(shown(activity, 0) instanceof GenreResultsFragment && shown(activity, 0).getView().isShown());
        // Back pops the genre page inside the Browse host rather than leaving the activity.
        activity.onBackPressed();
        AppHost.idle();
        assertTrue(shown(activity, 0) instanceof BrowseFragment);
    }

    // Job 4
    @Test
    public void searchByTypingEnterAndImeKeyPagesOnScrollAndClears() throws Exception {
        // Sets the search page size to 5 before launch.
        RelatedAndShareTest.config("scSearchResultsLimit", 5);
        int from = ApiServer.start().requests().size();
        MainActivity activity = launch();
        pager(activity).setCurrentItem(1);
        AppHost.idle();
        SearchFragment search = (SearchFragment) shown(activity, 1);
        EditText box = (EditText) search.getView().findViewById(R.id.searchEditText);
        ListView list = (ListView) search.getView().findViewById(R.id.tracksListView);
        View clear = search.getView().findViewById(R.id.clearSearchButton);
        View banner = search.getView().findViewById(R.id.mopubView);
        // queuedTracks is the list the search results fill.
        final List<Track> results = AppSettings.getInstance().queuedTracks;

        // An empty search does nothing; two typed characters schedule nothing.
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        box.setText("lo");
        // pendingSearches is private and is read by reflection. Empty means no delayed search was
        // scheduled after two characters.
        assertTrue(((List<?>) field(search, "pendingSearches")).isEmpty());

        // The IME search key searches at once; pages of 5 follow while scrolling.
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        AppHost.waitFor(() -> !results.isEmpty());
        // The search tab's banner is hidden while results are shown.
        assertEquals(View.GONE, banner.getVisibility());
        // With pages of 5, stopping at exactly 13 means pages of 5, 5 and a final 3.
        scrollUntil(list, results, 13);
        // The IME search ran on the two characters "lo", not on the earlier empty text.
        assertTrue(matchAll(results, "lo"));

        // The clear button empties it and brings the banner back.
        clear.performClick();
        AppHost.idle();
        assertEquals("", box.getText().toString());
        assertTrue(results.isEmpty());
        assertEquals(View.GONE, clear.getVisibility());
        assertEquals(View.VISIBLE, banner.getVisibility());

        // Three typed characters search after 600 ms.
        long typed = System.currentTimeMillis();
        box.setText("low");
        AppHost.waitFor(() -> !results.isEmpty());
        assertTrue(System.currentTimeMillis() - typed >= 600);
        // 9 is a page of 5 followed by a short page of 4.
        scrollUntil(list, results, 9);
        assertTrue(matchAll(results, "low"));

        // Enter searches at once.
        box.setText("ss");
        // Only the key-down event of Enter is dispatched.
        box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        AppHost.waitFor(() -> matchAll(results, "ss"));
        // No request was ever made with an empty q, so the empty search sent nothing.
        assertTrue(requests(from, "/search/tracks", "q=").isEmpty());
    }

    private static boolean matchAll(List<Track> tracks, String part) {
        for (Track track : tracks) {
            // Only the track text is lower-cased, so part must already be lower case.
            if (!(track.title + " " + track.getArtist()).toLowerCase().contains(part)) {
                return false;
            }
        }
        // An empty list counts as no match, so waiting on this also waits for results to arrive.
        return !tracks.isEmpty();
    }

    private static Object field(Object owner, String name) throws Exception {
        // getDeclaredField looks only at the runtime class itself, not its superclasses.
        java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    // Job 14
    @Test
    public void bannersShownUnlessAdsHidden() {
        MainActivity activity = launch();
        ViewGroup adPlace = (ViewGroup) activity.getSupportFragmentManager().findFragmentById(R.id.adFragment).getView();
        // With ads on, the ad fragment's view holds the banner view as its first child.
        assertTrue(adPlace.getChildAt(0) instanceof MoPubView);
        assertEquals(View.VISIBLE, shown(activity, 1).getView().findViewById(R.id.mopubView).getVisibility());

        AppHost.shutdown();
        RelatedAndShareTest.config("isAdsHidden", true);
        activity = launch();
        adPlace = (ViewGroup) activity.getSupportFragmentManager().findFragmentById(R.id.adFragment).getView();
        // With isAdsHidden set before launch, the ad container gets no children at all.
        assertEquals(0, adPlace.getChildCount());
    }

    public static class ConfigListener {
        int refreshes;

        @Subscribe
        public void onEvent(MessageEvent event) {
            if (event.eventType == MessageEventType.FBConfigRefresh) {
                refreshes++;
            }
        }
    }

    // Job 15
    @Test
    public void startFetchesRemoteConfigAndPostsRefresh() {
        ConfigListener listener = new ConfigListener();
        // Registered before launch so it catches the refresh posted while launching. Unregistered
        // in finally so the shared default bus does not keep it for later tests.
        EventBus.getDefault().register(listener);
        try {
            launch();
            assertEquals(1, listener.refreshes);
        } finally {
            EventBus.getDefault().unregister(listener);
        }
    }

    // Job 16
    @Test
    public void eventsScreensAndCrashesReachAnalytics() throws Exception {
        // A non-numeric "limit" in the related query config, set before launch.
        RelatedAndShareTest.config("relatedQueryParams", "{\"limit\":\"many\"}");
        int from = ApiServer.start().requests().size();
        MainActivity activity = launch();
        // The tracker's recorded hits, each a map of hit keys.
        List<Map<String, String>> hits = AppController.getInstance().getTracker().hits;
        ListView genres = (ListView) shown(activity, 0).getView().findViewById(R.id.browserListView);
        click(genres, 1);
        // Genre index 1 is labelled "Rock". hits.toString() is the failure message, to show what
        // was recorded instead.
        assertTrue(hits.toString(), hits.contains(hit("event", "Browse", "Select Genre", "Rock")));

        // A track played from the genre, then the Related tab: the bad "limit" is logged as a crash.
        final List<Track> tracks = AppSettings.getInstance().recentTracks;
        AppHost.waitFor(() -> !tracks.isEmpty());
        Track track = tracks.get(0);
        click((ListView) shown(activity, 0).getView().findViewById(R.id.tracksListView), 0);
        assertTrue(hits.contains(hit("event", "Play Track", "From Genre", null)));
        // Clears the log so only entries after switching to Related are checked.
        ShadowLog.clear();
        pager(activity).setCurrentItem(3);
        // Despite the bad config value, the related request still goes out with limit=30.
        AppHost.waitFor(() -> !requests(from, "/tracks/" + track.getId() + "/related", "limit=30").isEmpty());
        boolean logged = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Crashlytics")) {
            // Any entry under that tag whose throwable is a JSONException counts.
            logged |= item.throwable instanceof JSONException;
        }
        assertTrue(logged);

        // A screen: the playlists dialog.
        pager(activity).setCurrentItem(2);
        Toolbar toolbar = (Toolbar) shown(activity, 2).getView().findViewById(R.id.toolbar);
        // Fires the toolbar's playlists menu item as if it were tapped.
        toolbar.getMenu().performIdentifierAction(R.id.actionPlaylistsMenu, 0);
        AppHost.idle();
        // A screen hit carries no event keys; its screen name goes under "&cd".
        Map<String, String> screen = hit("screenview", null, null, null);
        screen.put("&cd", "Edit Playlists Menu");
        assertTrue(hits.toString(), hits.contains(screen));
    }

    /**
     * Builds the exact map the tracker is expected to record; assertions compare it with Map
     * equality, so the key sets must match. With a category, all three event keys are put, even a
     * null label, as in "Play Track".
     */
    private static Map<String, String> hit(String type, String category, String action, String label) {
        Map<String, String> hit = new HashMap<>();
        hit.put("&t", type);
        hit.put("&tid", "UA-00000000-1");
        if (category != null) {
            hit.put("&ec", category);
            hit.put("&ea", action);
            hit.put("&el", label);
        }
        return hit;
    }

    // Job 17
    @Test
    public void webPageShowsItsUrlAndCloses() {
        MainActivity activity = launch();
        activity.onFacebookSelected(false);
        // The activity started by the share call is read from the shadow. Its intent builds
        // WebViewActivity, so the page gets the same extras.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        ActivityController<WebViewActivity> controller = Robolectric.buildActivity(WebViewActivity.class, intent).setup();
        WebViewActivity page = controller.get();
        WebView web = (WebView) page.findViewById(R.id.webView);
        // The page loads exactly the URL held under that remote config key.
        assertEquals(AppSettings.getInstance().remoteConfig.getString("fbShareUrl"), shadowOf(web).getLastLoadedUrl());
        page.findViewById(R.id.closeButton).performClick();
        assertTrue(page.isFinishing());
        // This activity is not managed by AppHost, so its controller is destroyed here.
        controller.destroy();
    }
}
