// Stand-in for ExoPlayer r1: an http data source and its exceptions.
package com.google.android.exoplayer.upstream;

import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * Declares only the exception types. The response-code exception drops the header fields it is
 * given, whereas ExoPlayer's keeps them in a headerFields field.
 */
public interface HttpDataSource extends UriDataSource {

    class HttpDataSourceException extends IOException {

        public final DataSpec dataSpec;

        public HttpDataSourceException(String message, IOException cause, DataSpec dataSpec) {
            super(message, cause);
            this.dataSpec = dataSpec;
        }

        public HttpDataSourceException(IOException cause, DataSpec dataSpec) {
            super(cause);
            this.dataSpec = dataSpec;
        }
    }

    final class InvalidContentTypeException extends HttpDataSourceException {

        public final String contentType;

        public InvalidContentTypeException(String contentType, DataSpec dataSpec) {
            super("Invalid content type: " + contentType, null, dataSpec);
            this.contentType = contentType;
        }
    }

    final class InvalidResponseCodeException extends HttpDataSourceException {

        public final int responseCode;

        public InvalidResponseCodeException(int responseCode, Map<String, List<String>> headerFields, DataSpec dataSpec) {
            super("Response code: " + responseCode, null, dataSpec);
            this.responseCode = responseCode;
        }
    }
}
