/*
 * Runs OkHttpDataSource against a MockWebServer. Each open() consumes one queued answer, and the
 * recorded request shows the headers the source sent. Reads are checked against slices of a known
 * 10000-byte body. The body's period of 251 means any shift not a multiple of 251 changes the
 * compared bytes.
 */
package io.caldelia.Util.player;

import android.net.Uri;

import com.google.android.exoplayer.upstream.DataSpec;
import com.google.android.exoplayer.upstream.HttpDataSource;
import com.google.android.exoplayer.util.Predicate;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.lang.reflect.Field;
import java.util.Arrays;

import okhttp3.OkHttpClient;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

/**
 * OkHttpDataSource against a local server: the request it builds, skipping and the lengths it
 * reads, and the answers it refuses.
 */
@RunWith(RobolectricTestRunner.class)
public class OkHttpDataSourceTest {

    /**
     * JUnit makes a new instance for each test, so every test gets its own server, shut down in
     * tearDown.
     */
    private final MockWebServer server = new MockWebServer();
    private final byte[] body = new byte[10000];

    public OkHttpDataSourceTest() {
        for (int i = 0; i < body.length; i++) {
            body[i] = (byte) (i % 251);
        }
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    @Test
    public void rangeHeader() throws Exception {
        OkHttpDataSource source = source(null);
        // The range end is inclusive: position 100 with length 50 gives 100+50-1 = 149. A length
        // of -1 leaves the end open, and position 0 with no length sends no Range header at all.
        assertEquals("bytes=100-149", request(source, spec(100, 50)).getHeader("Range"));
        assertEquals("bytes=100-", request(source, spec(100, -1)).getHeader("Range"));
        RecordedRequest whole = request(source, spec(0, -1));
        assertNull(whole.getHeader("Range"));
        // The User-Agent is the one passed to the constructor in source().
        assertEquals("Caldelia", whole.getHeader("User-Agent"));
        assertEquals("identity", whole.getHeader("Accept-Encoding"));
    }

    @Test
    public void skipsAndClampsReads() throws Exception {
        OkHttpDataSource source = source(null);

        // A 200 answer to a range request carries the whole stream: the first 5000 bytes (more
        // than one skip buffer) are dropped.
        server.enqueue(audio().setBody(new Buffer().write(body)));
        // open() returns the bytes left to read: 10000 - 5000 = 5000.
        assertEquals(5000, source.open(spec(5000, -1)));
        assertArrayEquals(Arrays.copyOfRange(body, 5000, 10000), readAll(source));

        // A 206 answer starts at the position; reads stop at the asked length.
        server.enqueue(audio().setResponseCode(206).setBody(new Buffer().write(body, 5000, 100)));
        // The answer holds 100 bytes, but the spec asks for 10, so open() gives 10 and the read
        // ends at byte 5010.
        assertEquals(10, source.open(spec(5000, 10)));
        assertArrayEquals(Arrays.copyOfRange(body, 5000, 5010), readAll(source));

        // With no content length (nor content type) the stream is read to its end.
        server.enqueue(new MockResponse().setChunkedBody(new Buffer().write(body), 1000));
        // -1 here stands for an unknown length.
        assertEquals(-1, source.open(spec(0, -1)));
        assertArrayEquals(body, readAll(source));
    }

    @Test
    public void refusedAnswers() throws Exception {
        server.enqueue(new MockResponse().setResponseCode(404));
        OkHttpDataSource source = source(null);
        try {
            source.open(spec(0, -1));
            fail();
        } catch (HttpDataSource.InvalidResponseCodeException e) {
            assertEquals(404, e.responseCode);
        }
        // After a refused open, the source reports no URI.
        assertNull(source.getUri());

        server.enqueue(new MockResponse().setHeader("Content-Type", "text/html").setBody("<html>"));
        // The predicate accepts only audio types, so text/html is refused.
        source = source(type -> type.startsWith("audio/"));
        try {
            source.open(spec(0, -1));
            fail();
        } catch (HttpDataSource.InvalidContentTypeException e) {
            assertEquals("text/html", e.contentType);
        }

        // A stream that ends before its known length.
        server.enqueue(audio().setBody(new Buffer().write(body, 0, 10)));
        // The known length is 20, but only 10 bytes arrive. The read after those hits the end
        // early, and the EOFException comes wrapped as the cause.
        source.open(spec(0, 20));
        source.read(new byte[20], 0, 20);
        try {
            source.read(new byte[20], 0, 20);
            fail();
        } catch (HttpDataSource.HttpDataSourceException e) {
            assertEquals(EOFException.class, e.getCause().getClass());
        }
    }

    private static OkHttpDataSource source(Predicate<String> contentType) {
        // No content-type predicate is passed when contentType is null, as in most tests here.
        return new OkHttpDataSource(new OkHttpClient(), "Caldelia", contentType, null);
    }

    /** Reads until the source answers -1, then closes it. */
    private static byte[] readAll(OkHttpDataSource source) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int read; (read = source.read(buffer, 0, buffer.length)) != -1; ) {
            out.write(buffer, 0, read);
        }
        source.close();
        return out.toByteArray();
    }

    private static MockResponse audio() {
        return new MockResponse().setHeader("Content-Type", "audio/mpeg");
    }

    private RecordedRequest request(OkHttpDataSource source, DataSpec spec) throws Exception {
        // Each call queues exactly one answer, so takeRequest returns the request made by this
        // open().
        server.enqueue(audio().setBody("x"));
        source.open(spec);
        source.close();
        return server.takeRequest();
    }

    /** The stand-in DataSpec has only the app's constructor, so position and length are set here. */
    private DataSpec spec(long position, long length) throws Exception {
        DataSpec spec = new DataSpec(Uri.parse(server.url("/stream").toString()));
        for (String name : new String[] {"position", "length"}) {
            Field field = DataSpec.class.getDeclaredField(name);
            field.setAccessible(true);
            // Both fields are set in turn, each from the argument that matches its name.
            field.setLong(spec, name.equals("position") ? position : length);
        }
        return spec;
    }
}
