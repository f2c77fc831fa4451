// Stand-in for ExoPlayer r1: the unsupported-DRM error (a plain holder).
package com.google.android.exoplayer.drm;

public final class UnsupportedDrmException extends Exception {
}
