/*
 * Serves ExoPlayer's byte reads from an HTTP response fetched with OkHttp. open sends one blocking
 * request, adding a Range header when a position or length is set, and rejects non-2xx codes and,
 * if a predicate is given, unwanted content types. It then works out how many bytes remain. read
 * first discards leading bytes when the server ignored the range, then reads no more than the
 * remaining count. close ends the transfer and closes the body; calls run open, any number of
 * reads, then close.
 */
package io.caldelia.Util.player;

import com.google.android.exoplayer.upstream.DataSpec;
import com.google.android.exoplayer.upstream.HttpDataSource;
import com.google.android.exoplayer.upstream.TransferListener;
import com.google.android.exoplayer.util.Assertions;
import com.google.android.exoplayer.util.Predicate;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.CacheControl;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class OkHttpDataSource implements HttpDataSource {
    private final OkHttpClient client;
    private final String userAgent;
    private final Predicate<String> contentTypePredicate;
    private final TransferListener listener;
    private final CacheControl cacheControl;
    private final HashMap<String, String> requestProperties;
    private DataSpec dataSpec;
    private Response response;
    private InputStream inputStream;
    private boolean opened;
    private long bytesToSkip;
    private long bytesSkipped;
    private long bytesRemaining;
    private long bytesRead;

    /**
     * A single 4096-byte scratch buffer for skipping, shared by all instances. getAndSet(null)
     * hands it to one caller at a time, and any other caller allocates its own.
     */
    private static final AtomicReference<byte[]> bufferPool = new AtomicReference<>();

    public OkHttpDataSource(OkHttpClient client, String userAgent, Predicate< String> contentTypePredicate, TransferListener listener) {
        this(client, userAgent, contentTypePredicate, listener, null);
    }

    public OkHttpDataSource(OkHttpClient client, String userAgent, Predicate< String> contentTypePredicate, TransferListener listener, CacheControl cacheControl) {
        this.client = Assertions.checkNotNull(client);
        this.userAgent = Assertions.checkNotNull(userAgent);
        this.contentTypePredicate = contentTypePredicate;
        this.listener = listener;
        this.cacheControl = cacheControl;
        this.requestProperties = new HashMap<>();
    }

    @Override
    public String getUri() {
        // OkHttp's response request holds the URL after redirects, so this can differ from the
        // requested URI; it is null when no response is held.
        return this.response == null ? null : this.response.request().url().toString();
    }

    @Override
    public long open(DataSpec dataSpec) throws HttpDataSourceException {
        this.dataSpec = dataSpec;
        this.bytesRead = 0L;
        this.bytesSkipped = 0L;
        Request request = this.buildRequest(this.dataSpec);

        try {
            // execute blocks the calling thread until the response arrives.
            this.response = this.client.newCall(request).execute();
            this.inputStream = this.response.body().byteStream();
        } catch (IOException e) {
            throw new HttpDataSource.HttpDataSourceException("Unable to connect to " + dataSpec.uri.toString(), e, dataSpec);
        }

        int responseCode = this.response.code();
        if (!this.response.isSuccessful()) {
            // Headers are copied before closing so the exception can carry them.
            Map<String, List<String>> headers = this.response.headers().toMultimap();
            this.closeConnection();
            throw new HttpDataSource.InvalidResponseCodeException(responseCode, headers, dataSpec);
        } else {
            // A reply without a Content-Type header gives null.
            MediaType mediaType = this.response.body().contentType();
            String contentType = mediaType == null ? null : mediaType.toString();
            if (this.contentTypePredicate != null && !this.contentTypePredicate.evaluate(contentType)) {
                this.closeConnection();
                throw new HttpDataSource.InvalidContentTypeException(contentType, dataSpec);
            } else {
                // A 200 to a request with a position means the server sent the whole resource, so
                // the first position bytes must be discarded. Position 1000 gives 1000 bytes to
                // skip, while a 206 gives 0.
                this.bytesToSkip = responseCode == 200 && dataSpec.position != 0L ? dataSpec.position : 0L;
                long contentLength = this.response.body().contentLength();
                // A set length wins; otherwise the body length minus the skip is used, e.g. 5000 -
                // 1000 = 4000. An unknown body length stays -1.
                this.bytesRemaining = dataSpec.length != -1L ? dataSpec.length : (contentLength != -1L ? contentLength - this.bytesToSkip : -1L);
                this.opened = true;
                if(this.listener != null) {
                    this.listener.onTransferStart();
                }
                return this.bytesRemaining;
            }
        }
    }

    @Override
    public int read(byte[] buffer, int offset, int readLength) throws HttpDataSourceException {
        try {
            this.skipToTarget();
            return this.readInternal(buffer, offset, readLength);
        } catch (IOException e) {
            throw new HttpDataSourceException(e, this.dataSpec);
        }
    }

    @Override
    public void close() throws HttpDataSourceException {
        // Guarded by opened, so onTransferEnd fires and the body closes only once per open.
        if(this.opened) {
            this.opened = false;
            if(this.listener != null) {
                this.listener.onTransferEnd();
            }
            this.closeConnection();
        }
    }

    private Request buildRequest(DataSpec dataSpec) {
        long position = dataSpec.position;
        long length = dataSpec.length;
        // Bit 1 of flags allows gzip. Without it, Accept-Encoding identity below keeps the body
        // uncompressed, so byte counts and ranges match the resource.
        boolean allowGzip = (dataSpec.flags & 1) != 0;
        HttpUrl url = HttpUrl.parse(dataSpec.uri.toString());
        Request.Builder builder = new Request.Builder().url(url);
        if(this.cacheControl != null) {
            builder.cacheControl(this.cacheControl);
        }

        synchronized(this.requestProperties) {
            for (Map.Entry<String, String> next : this.requestProperties.entrySet()) {
                builder.addHeader( next.getKey(), next.getValue() );
            }
        }

        if(position != 0L || length != -1L) {
            // Example: position 100 and length 50 give bytes=100-149, while length -1 gives the
            // open range bytes=100-.
            String rangeValue = "bytes=" + position + "-";
            if(length != -1L) {
                rangeValue = rangeValue + (position + length - 1L);
            }

            builder.addHeader("Range", rangeValue);
        }

        builder.addHeader("User-Agent", this.userAgent);
        if(!allowGzip) {
            builder.addHeader("Accept-Encoding", "identity");
        }

        if(dataSpec.postBody != null) {
            // A post body turns the request into a POST, sent with no content type.
            builder.post(RequestBody.create(null, dataSpec.postBody));
        }

        return builder.build();
    }

    private void skipToTarget() throws IOException {
        // Runs only until bytesToSkip is reached, so later reads pass straight through.
        if(this.bytesSkipped != this.bytesToSkip) {
            byte[] buffer = bufferPool.getAndSet(null);
            if(buffer == null) {
                buffer = new byte[4096];
            }

            while(this.bytesSkipped != this.bytesToSkip) {
                // Each pass reads at most the remaining skip or the buffer size, whichever is
                // smaller.
                int read = (int)Math.min(this.bytesToSkip - this.bytesSkipped, buffer.length);
                read = this.inputStream.read(buffer, 0, read);
                // An interrupted thread stops the skip with InterruptedIOException; an early end
                // of stream is an EOFException.
                if(Thread.interrupted()) {
                    throw new InterruptedIOException();
                }

                if(read == -1) {
                    throw new EOFException();
                }

                this.bytesSkipped += read;
                if(this.listener != null) {
                    this.listener.onBytesTransferred(read);
                }
            }

            // The buffer goes back to the pool only after a complete skip; after an exception it
            // is left to be collected.
            bufferPool.set(buffer);
        }

    }

    private int readInternal(byte[] buffer, int offset, int readLength) throws IOException {
        // bytesRemaining is fixed at open while bytesRead counts up, so their difference is what
        // is left: e.g. 4000 and 3900 cap a 4096-byte request at 100.
        if(this.bytesRemaining != -1L) {
            long bytesRemaining = this.bytesRemaining - this.bytesRead;
            readLength = (int)Math.min(readLength, bytesRemaining);
        }
        // Nothing left, or a zero-length request, reports end of input as -1.
        if(readLength == 0) {
            return -1;
        }

        int read = this.inputStream.read(buffer, offset, readLength);
        if(read == -1) {
            // A stream that ends before a known length is reached throws EOFException; with an
            // unknown length, -1 is a normal end.
            if(this.bytesRemaining != -1L && this.bytesRemaining != this.bytesRead) {
                throw new EOFException();
            } else {
                return -1;
            }
        } else {
            this.bytesRead += read;
            if(this.listener != null) {
                this.listener.onBytesTransferred(read);
            }

            return read;
        }
    }

    private void closeConnection() {
        // Only valid while a response is held. Clearing the fields makes getUri() return null
        // afterwards.
        this.response.body().close();
        this.response = null;
        this.inputStream = null;
    }
}
