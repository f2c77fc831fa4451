// Stand-in for ExoPlayer r1: the default buffer allocator (a plain holder).
package com.google.android.exoplayer.upstream;

public final class DefaultAllocator implements Allocator {

    public DefaultAllocator(int individualAllocationSize) {
    }
}
