// Stand-in for ExoPlayer r1: the description of one read of a Uri.
package com.google.android.exoplayer.upstream;

import android.net.Uri;

public final class DataSpec {

    public final Uri uri;
    public final byte[] postBody;
    public final long position;
    // -1: to the end of the stream
    public final long length;
    public final int flags;

    public DataSpec(Uri uri) {
        this.uri = uri;
        this.postBody = null;
        this.position = 0;
        this.length = -1;
        this.flags = 0;
    }
}
