// Stand-in for ExoPlayer r1: the DRM session manager (the app passes none).
package com.google.android.exoplayer.drm;

public interface DrmSessionManager {
}
