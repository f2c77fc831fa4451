// Stand-in for the tracks web API server: serves catalogue.json on loopback, each answer computed from the request.
package stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;
import okio.Okio;

/**
 * Every path is served also under "/api-v2". Tracks come in two shapes: flat (id, user,
 * playback_count, stream_url) from search, suggestions, charts and stations; embedded (uri, urn,
 * _embedded.user, _embedded.stats) from related.
 */
public class ApiServer extends Dispatcher {

    public static final int PORT = Integer.getInteger("stubserver.port", 18431);
    // Stream length per second of a track's duration (128 kbps).
    public static final int BYTES_PER_SECOND = 16000;
    static final int DEFAULT_LIMIT = 20;

    private static ApiServer instance;

    static class Entry { int id; String title; String artist; int plays; String genre; int duration; }
    static class Catalogue { List<String> genres; List<Entry> tracks; }

    private final MockWebServer server = new MockWebServer();
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    private final Catalogue catalogue;
    private final byte[] artwork;

    private ApiServer() throws IOException {
        catalogue = new Gson().fromJson(new String(resource("/catalogue.json"), "UTF-8"), Catalogue.class);
        // Most played first, so every list comes out by popularity.
        Collections.sort(catalogue.tracks, (a, b) -> b.plays - a.plays);
        artwork = resource("/artwork.png");
        server.setDispatcher(this);
        server.start(InetAddress.getByName("127.0.0.1"), PORT);
    }

    /** Starts the server once per JVM; later calls return the running one. */
    public static synchronized ApiServer start() {
        if (instance == null) {
            try {
                instance = new ApiServer();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return instance;
    }

    public String url() {
        return "http://127.0.0.1:" + server.getPort() + "/";
    }

    /** Path and query of every request so far, oldest first. */
    public List<String> requests() {
        return new ArrayList<>(requests);
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        requests.add(request.getPath());
        HttpUrl url = request.getRequestUrl();
        String host = request.getHeader("Host");
        HttpUrl base = HttpUrl.parse("http://" + (host != null ? host : "127.0.0.1:" + PORT) + "/");
        List<String> seg = new ArrayList<>(url.pathSegments());
        if (seg.get(0).equals("api-v2")) {
            seg.remove(0);
        }
        String path = String.join("/", seg);
        int limit = intParam(url, "limit", DEFAULT_LIMIT);

        if (path.equals("search/tracks")) {
            String q = url.queryParameter("q") == null ? "" : url.queryParameter("q").toLowerCase(Locale.US);
            List<Entry> found = new ArrayList<>();
            for (Entry t : catalogue.tracks) {
                if (t.title.toLowerCase(Locale.US).contains(q) || t.artist.toLowerCase(Locale.US).contains(q)) {
                    found.add(t);
                }
            }
            return json(page(found, intParam(url, "offset", 0), limit, url, base, "offset", false));
        }
        if (path.equals("suggestions/tracks/popular/music")
         || seg.size() == 4 && path.startsWith("suggestions/tracks/categories/") && catalogue.genres.contains(seg.get(3))) {
            // "next" is the offset, or a next URL ending in "next=<offset>".
            String next = url.queryParameter("next");
            int offset = next == null ? 0 : Integer.parseInt(next.substring(next.lastIndexOf('=') + 1));
            JsonObject body = page(genre(path.startsWith("suggestions/tracks/popular") ? "sctrending" : seg.get(3)), offset, limit, url, base, "next", false);
            // These pages carry their next URL as _links.next.href.
            if (body.has("next_href")) {
                JsonObject links = new JsonObject(), nextLink = new JsonObject();
                nextLink.add("href", body.remove("next_href"));
                links.add("next", nextLink);
                body.add("_links", links);
            }
            return json(body);
        }
        if (path.equals("charts")) {
            // genre is "all-music", a genre key, or "soundcloud:genres:<key>".
            String genre = String.valueOf(url.queryParameter("genre"));
            return json(station(genre(genre.substring(genre.lastIndexOf(':') + 1)), limit, base));
        }
        if (seg.size() == 3 && seg.get(0).equals("stations") && seg.get(2).equals("station_and_tracks")) {
            // "soundcloud:track-stations:<id>": the track itself, then the others of its genre.
            Entry seed = find(seg.get(1).substring(seg.get(1).lastIndexOf(':') + 1));
            if (seed == null) {
                return notFound();
            }
            List<Entry> near = genre(seed.genre);
            near.remove(seed);
            near.add(0, seed);
            return json(station(near, limit, base));
        }
        if (seg.size() == 3 && seg.get(0).equals("tracks")) {
            Entry t = find(seg.get(1));
            if (t != null && seg.get(2).equals("related")) {
                List<Entry> related = genre(t.genre);
                related.remove(t);
                HttpUrl v2 = url.newBuilder().encodedPath("/api-v2/tracks/" + t.id + "/related").build();
                return json(page(related, intParam(url, "offset", 0), limit, v2, base, "offset", true));
            }
            if (t != null && seg.get(2).equals("stream")) {
                return stream(t, request.getHeader("Range"));
            }
        }
        if (seg.size() == 3 && seg.get(0).equals("media") && seg.get(1).startsWith("soundcloud:tracks:") && seg.get(2).equals("stream")) {
            Entry t = find(seg.get(1).substring("soundcloud:tracks:".length()));
            if (t != null) {
                return stream(t, request.getHeader("Range"));
            }
        }
        if (seg.size() == 2 && seg.get(0).equals("artwork") && seg.get(1).matches("\\d+-(large|t300x300)\\.jpg")
         && find(seg.get(1).substring(0, seg.get(1).indexOf('-'))) != null) {
            // Every track that exists gets the same bundled artwork.png bytes, sent as image/png
            // under a .jpg name, where the real server gives each track its own image.
            return new MockResponse().setHeader("Content-Type", "image/png").setBody(new Buffer().write(artwork));
        }
        return notFound();
    }

    // A genre's tracks; "sctrending" and unknown keys ("all-music") give every track.
    private List<Entry> genre(String key) {
        List<Entry> list = new ArrayList<>();
        for (Entry t : catalogue.tracks) {
            if (!catalogue.genres.contains(key) || key.equals("sctrending") || t.genre.equals(key)) {
                list.add(t);
            }
        }
        return list;
    }

    private Entry find(String id) {
        for (Entry t : catalogue.tracks) {
            if (Integer.toString(t.id).equals(id)) {
                return t;
            }
        }
        return null;
    }

    // One page from offset, with next_href (the request's URL with param advanced) while more remain.
    private static JsonObject page(List<Entry> list, int offset, int limit, HttpUrl url, HttpUrl base, String param, boolean embedded) {
        JsonArray collection = new JsonArray();
        for (int i = offset; i < Math.min(list.size(), offset + limit); i++) {
            collection.add(track(list.get(i), base, embedded));
        }
        JsonObject body = new JsonObject();
        body.add("collection", collection);
        if (offset + limit < list.size()) {
            body.addProperty("next_href", url.newBuilder().host(base.host()).port(base.port())
                .removeAllQueryParameters("client_id").removeAllQueryParameters(param)
                .addQueryParameter(param, Integer.toString(offset + limit)).build().toString());
        }
        return body;
    }

    // A StationsResponse body: {"tracks": {"collection": [...]}}.
    private static JsonObject station(List<Entry> list, int limit, HttpUrl base) {
        JsonObject body = new JsonObject();
        body.add("tracks", page(list, 0, limit, base, base, "offset", false));
        body.getAsJsonObject("tracks").remove("next_href");
        return body;
    }

    private static JsonObject track(Entry t, HttpUrl base, boolean embedded) {
        JsonObject json = new JsonObject();
        JsonObject user = new JsonObject();
        user.addProperty("username", t.artist);
        json.addProperty("title", t.title);
        json.addProperty("duration", t.duration);
        json.addProperty("genre", t.genre);
        json.addProperty("artwork_url", base + "artwork/" + t.id + "-large.jpg");
        if (embedded) {
            JsonObject inner = new JsonObject(), stats = new JsonObject();
            stats.addProperty("playback_count", t.plays);
            inner.add("user", user);
            inner.add("stats", stats);
            json.add("_embedded", inner);
            json.addProperty("uri", base + "tracks/" + t.id);
            json.addProperty("urn", "soundcloud:tracks:" + t.id);
        } else {
            // Every fourth track leaves out its id, so the app takes it from stream_url.
            if (t.id % 4 != 0) {
                json.addProperty("id", t.id);
            }
            json.add("user", user);
            json.addProperty("playback_count", t.plays);
            json.addProperty("stream_url", base + "media/soundcloud:tracks:" + t.id + "/stream");
            JsonArray stations = new JsonArray();
            stations.add("soundcloud:track-stations:" + t.id);
            json.add("station_urns", stations);
        }
        return json;
    }

    // Silence as long as the track, whole or the asked "bytes=a-b" / "bytes=a-" range.
    private static MockResponse stream(Entry t, String range) {
        long size = (long) t.duration * BYTES_PER_SECOND / 1000;
        long from = 0, to = size - 1;
        MockResponse response = new MockResponse().setHeader("Content-Type", "audio/mpeg").setHeader("Accept-Ranges", "bytes");
        if (range != null && range.startsWith("bytes=")) {
            String[] r = range.substring(6).split("-", -1);
            from = Long.parseLong(r[0]);
            if (!r[1].isEmpty()) {
                to = Math.min(to, Long.parseLong(r[1]));
            }
            if (from > to) {
                return new MockResponse().setResponseCode(416).setHeader("Content-Range", "bytes */" + size);
            }
            response.setResponseCode(206).setHeader("Content-Range", "bytes " + from + "-" + to + "/" + size);
        }
        // The body is only zero bytes of the computed length, with no audio frames, although the
        // type says audio/mpeg; the real stream sends encoded audio. For example, a duration of
        // 3000 gives 3000 * 16000 / 1000 = 48000 bytes.
        return response.setBody(new Buffer().write(new byte[(int) (to - from + 1)]));
    }

    private static MockResponse json(JsonObject body) {
        return new MockResponse().setHeader("Content-Type", "application/json").setBody(body.toString());
    }

    private static MockResponse notFound() {
        return new MockResponse().setResponseCode(404);
    }

    private static int intParam(HttpUrl url, String name, int otherwise) {
        String value = url.queryParameter(name);
        return value == null ? otherwise : Integer.parseInt(value);
    }

    private static byte[] resource(String name) throws IOException {
        try (InputStream in = ApiServer.class.getResourceAsStream(name)) {
            return Okio.buffer(Okio.source(in)).readByteArray();
        }
    }
}
