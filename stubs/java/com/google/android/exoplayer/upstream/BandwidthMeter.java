// Stand-in for ExoPlayer r1: the bandwidth meter interface and its listener.
package com.google.android.exoplayer.upstream;

public interface BandwidthMeter extends TransferListener {

    interface EventListener {
        void onBandwidthSample(int elapsedMs, long bytes, long bitrate);
    }
}
