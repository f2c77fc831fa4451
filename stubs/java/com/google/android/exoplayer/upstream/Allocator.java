// Stand-in for ExoPlayer r1: the buffer allocator interface.
package com.google.android.exoplayer.upstream;

public interface Allocator {
}
