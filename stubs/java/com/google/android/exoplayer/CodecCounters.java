// Stand-in for ExoPlayer r1: a renderer's decoder counters (a plain holder).
package com.google.android.exoplayer;

public final class CodecCounters {
}
