// Stand-in for ExoPlayer r1: the Uri data source; it reads http(s) Uris only, through its http data source.
package com.google.android.exoplayer.upstream;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Passes on only http and https Uris and throws IOException for any other scheme, whereas
 * ExoPlayer's source also reads file, asset and content Uris. The transfer listener is never
 * notified, and the userAgent constructor reads through a plain URLConnection.
 */
public final class DefaultUriDataSource implements UriDataSource {

    private final UriDataSource httpDataSource;

    public DefaultUriDataSource(Context context, TransferListener listener, UriDataSource httpDataSource) {
        this.httpDataSource = httpDataSource;
    }

    public DefaultUriDataSource(Context context, TransferListener listener, String userAgent) {
        this(context, listener, new UrlDataSource(userAgent));
    }

    @Override
    public long open(DataSpec dataSpec) throws IOException {
        String scheme = dataSpec.uri.getScheme();
        if (!"http".equals(scheme) && !"https".equals(scheme)) {
            throw new IOException("Not an http(s) Uri: " + dataSpec.uri);
        }
        return httpDataSource.open(dataSpec);
    }

    @Override
    public int read(byte[] buffer, int offset, int readLength) throws IOException {
        return httpDataSource.read(buffer, offset, readLength);
    }

    @Override
    public String getUri() {
        return httpDataSource.getUri();
    }

    @Override
    public void close() throws IOException {
        httpDataSource.close();
    }

    /**
     * The plain http route of the userAgent constructor, by java.net.URL.
     */
    private static final class UrlDataSource implements UriDataSource {

        private final String userAgent;
        private URLConnection connection;
        private InputStream inputStream;

        UrlDataSource(String userAgent) {
            this.userAgent = userAgent;
        }

        @Override
        public long open(DataSpec dataSpec) throws IOException {
            connection = new URL(dataSpec.uri.toString()).openConnection();
            connection.setRequestProperty("User-Agent", userAgent);
            inputStream = connection.getInputStream();
            return connection.getContentLength();
        }

        @Override
        public int read(byte[] buffer, int offset, int readLength) throws IOException {
            return inputStream.read(buffer, offset, readLength);
        }

        @Override
        public String getUri() {
            return connection == null ? null : connection.getURL().toString();
        }

        @Override
        public void close() throws IOException {
            if (inputStream != null) {
                inputStream.close();
            }
            inputStream = null;
            connection = null;
        }
    }
}
