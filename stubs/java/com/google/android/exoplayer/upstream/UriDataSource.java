// Stand-in for ExoPlayer r1: a source of bytes read from a Uri.
package com.google.android.exoplayer.upstream;

public interface UriDataSource extends DataSource {
    String getUri();
}
