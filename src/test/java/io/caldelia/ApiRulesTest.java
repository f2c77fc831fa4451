/*
 * Robolectric tests of the track model and the API helpers, run against a recording stub server
 * and a local MockWebServer. Each load call hands its answer to the keep command, which appends it
 * to answers. awaitAnswers blocks until the expected count has arrived. query then parses the stub
 * server's recorded request paths from a test's starting count onward, so requests made by earlier
 * tests are skipped. Tests switch remote config values through RelatedAndShareTest.config, and
 * restoreConfig reloads the XML defaults after each test.
 */
package io.caldelia;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import io.caldelia.Model.BaseModel;
import io.caldelia.Model.Command;
import io.caldelia.Model.Genre;
import io.caldelia.Model.Track;
import io.caldelia.Model.TracksResponse;
import io.caldelia.Util.AppSettings;
import io.caldelia.Util.api.TrackApi;
import io.caldelia.Util.api.WebApi;
import io.caldelia.start.AppHost;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.ApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The rules the browse, search and related jobs rest on: Track's two JSON shapes, next pages,
 * ordering, TrackApi's routing and fallback, WebApi's related query and the header interceptors.
 */
@RunWith(RobolectricTestRunner.class)
public class ApiRulesTest {

    /**
     * Answers are kept in arrival order; each test checks them by index after waiting for the
     * matching count.
     */
    private final List<TracksResponse> answers = new ArrayList<>();
    private final Command<TracksResponse> keep = answers::add;

    @After
    public void restoreConfig() {
        // Reloads the XML defaults after each test, because tests change config values through
        // RelatedAndShareTest.config.
        FirebaseRemoteConfig.getInstance().setDefaults(R.xml.remote_config_defaults);
    }

    private static Track track(String json) {
        return BaseModel.create(json, Track.class);
    }

    private void awaitAnswers(int count) throws Exception {
        // Waits for the exact count, so an extra, unexpected answer makes the wait fail rather
        // than pass.
        AppHost.waitFor(() -> answers.size() == count);
    }

    /** The one request since from whose path is path; its query as a map. */
    private static Map<String, String> query(int from, String path) {
        // The stub server records each request as a path with its query; prefixing a host turns it
        // into a URL that HttpUrl can parse.
        List<String> all = ApiServer.start().requests();
        Map<String, String> query = null;
        for (String request : all.subList(from, all.size())) {
            HttpUrl url = HttpUrl.parse("http://host" + request);
            if (url.encodedPath().equals(path)) {
                // A second match fails the test, so each path may be requested at most once after
                // from; with no match the method returns null.
                assertNull("one request to " + path, query);
                query = new HashMap<>();
                for (String name : url.queryParameterNames()) {
                    // queryParameter returns the first value, so a repeated name keeps only its
                    // first occurrence.
                    query.put(name, url.queryParameter(name));
                }
            }
        }
        return query;
    }

    @Test
    public void trackGettersReadBothShapesAndSortByPlays() {
        // Flat: an id of "0" falls back to the stream URL's id.
        Track flat = track("{'id':'0','stream_url':'http://h/media/soundcloud:tracks:77/stream','user':{'username':'ashfall'},"
                + "'playback_count':12,'artwork_url':'http://h/artwork/77-large.jpg'}");
        // The id "0" is not used; the 77 from "soundcloud:tracks:77" in the stream URL is used
        // instead.
        assertEquals("77", flat.getId());
        assertEquals("ashfall", flat.getArtist());
        assertEquals(12, flat.getPlaybackCount());
        assertEquals("http://h/artwork/77-large.jpg", flat.getArtworkUrlSmall());
        // The player artwork is the small URL with "-large" replaced by "-t300x300".
        assertEquals("http://h/artwork/77-t300x300.jpg", flat.getArtworkUrlPlayer());
        // The stream URL gets the configured client id and skip_logging appended as query
        // parameters.
        assertEquals("http://h/media/soundcloud:tracks:77/stream?client_id=api-client&skip_logging=true", flat.getStreamUrl());
        // A numeric id other than 0 wins over the stream URL and comes back as the string "5".
        assertEquals("5", track("{'id':5,'stream_url':'http://h/media/soundcloud:tracks:77/stream'}").getId());

        // Embedded: id from urn, artist and plays from _embedded (over the flat ones), built artwork URLs.
        Track embedded = track("{'urn':'soundcloud:tracks:9','uri':'http://h/tracks/9','user':{'username':'flat'},"
                + "'_embedded':{'user':{'username':'delta_june'},'stats':{'playback_count':40}}}");
        assertEquals("9", embedded.getId());
        assertEquals("delta_june", embedded.getArtist());
        assertEquals(40, embedded.getPlaybackCount());
        // With no artwork_url, both artwork URLs are built from the urn's id 9 with the art client
        // id.
        assertTrue(embedded.getArtworkUrlSmall().endsWith(":9/large?client_id=art-client"));
        assertTrue(embedded.getArtworkUrlPlayer().endsWith(":9/t300x300?client_id=art-client"));
        // The stream URL is the uri plus "/stream", carrying the related-stream client id.
        assertEquals("http://h/tracks/9/stream?client_id=related-stream-client", embedded.getStreamUrl());
        // Embedded stats without a user: the flat user.
        assertEquals("flat", track("{'user':{'username':'flat'},'_embedded':{'stats':{'playback_count':3}}}").getArtist());

        // An empty object gives nulls and a play count of 0 rather than throwing.
        Track bare = track("{}");
        assertNull(bare.getId());
        assertNull(bare.getArtist());
        assertEquals(0, bare.getPlaybackCount());
        assertNull(bare.getStreamUrl());

        List<Track> tracks = new ArrayList<>(Arrays.asList(bare, flat, embedded));
        Collections.sort(tracks);
        // Sorting orders tracks by plays, highest first: 40, 12, 0.
        assertEquals(Arrays.asList(embedded, flat, bare), tracks);
    }

    @Test
    public void nextUrlPrefersNextHrefThenLinks() {
        // next_href wins when both forms are present; "_links" is used only without it, and null
        // comes back when neither is given.
        assertEquals("a", BaseModel.create("{'next_href':'a','_links':{'next':{'href':'b'}}}", TracksResponse.class).getNextUrl());
        assertEquals("b", BaseModel.create("{'_links':{'next':{'href':'b'}}}", TracksResponse.class).getNextUrl());
        assertNull(BaseModel.create("{'_links':{}}", TracksResponse.class).getNextUrl());
        assertNull(BaseModel.create("{}", TracksResponse.class).getNextUrl());
    }

    @Test
    public void trackApiRoutesChartsRelatedAndFallsBackToDefaultTracks() throws Exception {
        // Requests made before this point belong to earlier tests; query only looks after from.
        int from = ApiServer.start().requests().size();
        Genre trending = AppSettings.getInstance().genres.get(0);
        Genre rock = AppSettings.getInstance().genres.get(1);

        RelatedAndShareTest.config("useTopCharts", true);
        TrackApi.loadGenre(trending, null, null, keep);
        awaitAnswers(1);
        // With useTopCharts on, the first genre goes to /charts with genre all-music, and the stub
        // answers with 20 tracks.
        assertEquals("all-music", query(from, "/charts").get("genre"));
        assertEquals(20, answers.get(0).collection.size());
        TrackApi.loadGenre(rock, null, null, keep);
        awaitAnswers(2);
        // Other genres still go to their category suggestions with limit 20, even with top charts
        // on.
        assertEquals("20", query(from, "/suggestions/tracks/categories/rock").get("limit"));

        // relatedEndpointMethod 0: the station; 1: the web API's related tracks.
        RelatedAndShareTest.config("relatedEndpointMethod", 0);
        TrackApi.loadRelated(track("{'id':'1006'}"), null, null, null, keep);
        awaitAnswers(3);
        // The station answer here begins with the seed track itself, 1006.
        assertEquals("1006", answers.get(2).collection.get(0).getId());
        RelatedAndShareTest.config("relatedEndpointMethod", 1);
        TrackApi.loadRelated(track("{'id':'1007'}"), null, null, null, keep);
        awaitAnswers(4);
        assertNotNull(query(from, "/tracks/1007/related"));

        // An unknown station (404) gives the first genre's tracks: fetched, then from the cache as a copy.
        RelatedAndShareTest.config("relatedEndpointMethod", 0);
        RelatedAndShareTest.config("useTopCharts", false);
        TrackApi.loadRelated(track("{'id':'4242'}"), null, null, null, keep);
        awaitAnswers(5);
        // Station 4242 answers 404, so the first genre is loaded; with top charts off, that is the
        // popular-music suggestions at limit 20.
        assertEquals("20", query(from, "/suggestions/tracks/popular/music").get("limit"));
        TracksResponse cached = new TracksResponse();
        cached.collection.add(track("{'id':'1001'}"));
        AppSettings.getInstance().trackResponseCache.put(trending.cacheKey, cached);
        TrackApi.loadRelated(track("{'id':'4243'}"), null, null, null, keep);
        awaitAnswers(6);
        // Once the first genre's tracks are cached, the fallback serves them from the cache
        // without a request, using equal contents in a new list.
        assertEquals(cached.collection, answers.get(5).collection);
        // A separate list means changes made by whoever gets the answer do not reach the cached
        // response.
        assertNotSame(cached.collection, answers.get(5).collection);
    }

    @Test
    public void webApiRelatedQueryFollowsRelatedQueryParams() throws Exception {
        int from = ApiServer.start().requests().size();
        // With anon_user_id set to true in relatedQueryParams, this session id becomes the
        // parameter's value.
        String session = AppSettings.getInstance().sessionId;

        WebApi.loadRelated(track("{'id':'1010'}"), null, null, null, keep);
        awaitAnswers(1);
        Map<String, String> query = query(from, "/tracks/1010/related");
        assertEquals("20", query.get("limit"));
        assertEquals("0", query.get("offset"));
        assertEquals("1", query.get("linked_partitioning"));
        assertEquals("web-client", query.get("client_id"));
        // With the default config, neither anon_user_id nor app_version is sent.
        assertTrue(!query.containsKey("anon_user_id") && !query.containsKey("app_version"));

        // Config keys override the defaults: limit 7; anon_user_id true sends the session id;
        // app_version is sent as given.
        RelatedAndShareTest.config("relatedQueryParams", "{'limit':7,'anon_user_id':true,'app_version':'3.1'}");
        WebApi.loadRelated(track("{'id':'1011'}"), null, null, null, keep);
        // Explicit limit, offset and query urn arguments win over the configured limit: 3 instead
        // of 7.
        WebApi.loadRelated(track("{'id':'1012'}"), "3", "6", "urn:ad", keep);
        awaitAnswers(3);
        query = query(from, "/tracks/1011/related");
        assertEquals("7", query.get("limit"));
        assertEquals(session, query.get("anon_user_id"));
        assertEquals("3.1", query.get("app_version"));
        query = query(from, "/tracks/1012/related");
        assertEquals("3", query.get("limit"));
        assertEquals("6", query.get("offset"));
        assertEquals("urn:ad", query.get("query_urn"));

        // A bad key drops only itself.
        RelatedAndShareTest.config("relatedQueryParams", "{'limit':'many','anon_user_id':true,'app_version':'3.1'}");
        WebApi.loadRelated(track("{'id':'1013'}"), null, null, null, keep);
        awaitAnswers(4);
        query = query(from, "/tracks/1013/related");
        // With the bad limit dropped, the request carries limit 30, while anon_user_id and
        // app_version from the same config still apply.
        assertEquals("30", query.get("limit"));
        assertEquals(session, query.get("anon_user_id"));
        assertEquals("3.1", query.get("app_version"));
    }

    @Test
    public void headerInterceptorsAddConfiguredHeaders() throws Exception {
        MockWebServer server = new MockWebServer();
        // Bound to loopback on a free port; this server is separate from the stub server and its
        // recorded requests.
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        try {
            // One queued answer for each of the four requests below; each takeRequest reads them
            // in order.
            for (int i = 0; i < 4; i++) {
                server.enqueue(new MockResponse().setBody("{\"collection\":[]}"));
            }
            // Each pair in scHeaders becomes a request header on TrackApi requests; scWebHeaders
            // does the same for WebApi.
            RelatedAndShareTest.config("scHeaders", "{'X-Api-Key':'k1','Accept':'x/json'}");
            TrackApi.loadUrlTracks(server.url("/api").toString(), keep);
            RecordedRequest request = server.takeRequest(10, TimeUnit.SECONDS);
            assertEquals("k1", request.getHeader("X-Api-Key"));
            assertEquals("x/json", request.getHeader("Accept"));

            RelatedAndShareTest.config("scWebHeaders", "{'X-Web-Key':'w1'}");
            WebApi.loadUrlTracks(server.url("/web").toString(), keep);
            assertEquals("w1", server.takeRequest(10, TimeUnit.SECONDS).getHeader("X-Web-Key"));

            // An empty object sends the request unchanged.
            RelatedAndShareTest.config("scHeaders", "{}");
            RelatedAndShareTest.config("scWebHeaders", "{}");
            TrackApi.loadUrlTracks(server.url("/api2").toString(), keep);
            request = server.takeRequest(10, TimeUnit.SECONDS);
            // TrackApi adds its query parameters to the given URL (path "/api2?..."), while WebApi
            // sends "/web2" with no query.
            assertTrue(request.getPath().startsWith("/api2?") && request.getHeader("X-Api-Key") == null);
            WebApi.loadUrlTracks(server.url("/web2").toString(), keep);
            request = server.takeRequest(10, TimeUnit.SECONDS);
            assertTrue(request.getPath().equals("/web2") && request.getHeader("X-Web-Key") == null);
        } finally {
            // Runs in finally so the server stops even when an assertion fails.
            server.shutdown();
        }
    }
}
