// Stand-in for ExoPlayer r1: a caption cue (a plain holder).
package com.google.android.exoplayer.text;

public class Cue {
}
