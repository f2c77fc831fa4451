package io.caldelia.Util.player;

import com.google.android.exoplayer.upstream.HttpDataSource;
import com.google.android.exoplayer.upstream.f;
import com.google.android.exoplayer.upstream.k;
import com.google.android.exoplayer.util.n;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.aa;
import okhttp3.ab;
import okhttp3.d;
import okhttp3.s;
import okhttp3.w;
import okhttp3.z;

public class OkHttpDataSource implements HttpDataSource {
    private final w client;
    private final String userAgent;
    private final n<String> contentTypePredicate;
    private final k listener;
    private final d cacheControl;
    private final HashMap<String, String> requestProperties;
    private f dataSpec;
    private ab response;
    private InputStream inputStream;
    private boolean opened;
    private long bytesToSkip;
    private long bytesSkipped;
    private long bytesRemaining;
    private long bytesRead;

    /**
     * A single buffer shared by all instances. getAndSet(null) gives it to one caller at a time.
     * If a skip throws, the buffer is not put back and the next skip allocates a new one.
     */
    private static final AtomicReference<byte[]> bufferPool = new AtomicReference<>();

    public OkHttpDataSource(w client, String userAgent, n< String> contentTypePredicate, k listener) {
        this(client, userAgent, contentTypePredicate, listener, null);
    }

    public OkHttpDataSource(w client, String userAgent, n< String> contentTypePredicate, k listener, d cacheControl) {
        this.client = com.google.android.exoplayer.util.b_2.a(client);
        this.userAgent = com.google.android.exoplayer.util.b_2.a(userAgent);
        this.contentTypePredicate = contentTypePredicate;
        this.listener = listener;
        this.cacheControl = cacheControl;
        this.requestProperties = new HashMap<>();
    }

    @Override
    public String a() {
        return this.response == null ? null : this.response.a().a().toString();
    }

    @Override
    public long open(f dataSpec) throws HttpDataSourceException {
        this.dataSpec = dataSpec;
        this.bytesRead = 0L;
        this.bytesSkipped = 0L;
        z request = this.buildRequest(this.dataSpec);

        try {
            this.response = this.client.a(request).a();
            this.inputStream = this.response.f().c();
        } catch (IOException e) {
            throw new HttpDataSource.HttpDataSourceException("Unable to connect to " + dataSpec.a.toString(), e, dataSpec);
        }

        int responseCode = this.response.b();
        // When this check fails, the connection is closed before throwing so it is not left open.
        if (!this.response.c()) {
            Map<String, List<String>> headers = request.c().c();
            this.closeConnection();
            throw new HttpDataSource.InvalidResponseCodeException(responseCode, headers, dataSpec);
        } else {
            String contentType = this.response.f().a().toString();
            // A null predicate accepts any content type.
            if (this.contentTypePredicate != null && !this.contentTypePredicate.a(contentType)) {
                this.closeConnection();
                throw new HttpDataSource.InvalidContentTypeException(contentType, dataSpec);
            } else {
                // A 200 reply to a request with a non-zero position carries the whole resource, so
                // the leading bytes are discarded on the first read. Example: position 1000 and
                // status 200 skip 1000 bytes. Other statuses skip nothing.
                this.bytesToSkip = responseCode == 200 && dataSpec.d != 0L ? dataSpec.d : 0L;
                long contentLength = this.response.f().b();
                // A spec length wins. Otherwise the content length minus skipped bytes is used,
                // and -1 means unknown. Example: content length 5000 with 1000 to skip gives 4000.
                this.bytesRemaining = dataSpec.e != -1L ? dataSpec.e : (contentLength != -1L ? contentLength - this.bytesToSkip : -1L);
                this.opened = true;
                if(this.listener != null) {
                    this.listener.a();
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
        if(this.opened) {
            this.opened = false;
            if(this.listener != null) {
                this.listener.b();
            }
            this.closeConnection();
        }
    }

    private z buildRequest(f dataSpec) {
        long position = dataSpec.d;
        long length = dataSpec.e;
        boolean allowGzip = (dataSpec.g & 1) != 0;
        s url = s.e(dataSpec.a.toString());
        z.a_2 builder = new z.a_2().a(url);
        if(this.cacheControl != null) {
            builder.a(this.cacheControl);
        }

        // Iterates under the map's lock, so any writer must hold the same lock.
        synchronized(this.requestProperties) {
            for (Map.Entry<String, String> next : this.requestProperties.entrySet()) {
                builder.b( next.getKey(), next.getValue() );
            }
        }

        // Example: position 100 and length 50 give "bytes=100-149". Position 100 with length -1
        // gives the open range "bytes=100-".
        if(position != 0L || length != -1L) {
            String rangeValue = "bytes=" + position + "-";
            if(length != -1L) {
                rangeValue = rangeValue + (position + length - 1L);
            }

            builder.b("Range", rangeValue);
        }

        builder.b("User-Agent", this.userAgent);
        // When bit 1 is clear, identity encoding is asked for so the byte counts here match the
        // bytes in the stream.
        if(!allowGzip) {
            builder.b("Accept-Encoding", "identity");
        }

        if(dataSpec.b != null) {
            builder.a(aa.a(null, dataSpec.b));
        }

        return builder.a();
    }

    private void skipToTarget() throws IOException {
        if(this.bytesSkipped != this.bytesToSkip) {
            byte[] buffer = bufferPool.getAndSet(null);
            if(buffer == null) {
                buffer = new byte[4096];
            }

            // Reads in chunks of at most the buffer size, so a skip longer than 4096 bytes loops.
            // The stream ending early is reported as EOFException.
            while(this.bytesSkipped != this.bytesToSkip) {
                int read = (int)Math.min(this.bytesToSkip - this.bytesSkipped, (long)buffer.length);
                read = this.inputStream.read(buffer, 0, read);
                // Thread.interrupted() also clears the flag, so a cancelled load stops between
                // chunks with InterruptedIOException.
                if(Thread.interrupted()) {
                    throw new InterruptedIOException();
                }

                if(read == -1) {
                    throw new EOFException();
                }

                this.bytesSkipped += read;
                if(this.listener != null) {
                    this.listener.a(read);
                }
            }

            bufferPool.set(buffer);
        }

    }

    private int readInternal(byte[] buffer, int offset, int readLength) throws IOException {
        if(this.bytesRemaining != -1L) {
            long bytesRemaining = this.bytesRemaining - this.bytesRead;
            // Clamps to what is left of a known length. Example: 10 remaining and 4096 requested
            // gives 10.
            readLength = (int)Math.min((long)readLength, bytesRemaining);
        }
        // A zero length after clamping means the known length has been fully read, and is reported
        // as end of input.
        if(readLength == 0) {
            return -1;
        }

        int read = this.inputStream.read(buffer, offset, readLength);
        if(read == -1) {
            // The stream ending before a known length is reached is an error. With an unknown
            // length it is a normal end.
            if(this.bytesRemaining != -1L && this.bytesRemaining != this.bytesRead) {
                throw new EOFException();
            } else {
                return -1;
            }
        } else {
            this.bytesRead += read;
            if(this.listener != null) {
                this.listener.a(read);
            }

            return read;
        }
    }

    private void closeConnection() {
        // Only valid while a response is held. Clearing the fields makes a() return null
        // afterwards.
        this.response.f().close();
        this.response = null;
        this.inputStream = null;
    }
}
