// Stand-in for ExoPlayer r1: the default bandwidth meter (a plain holder; it measures nothing).
package com.google.android.exoplayer.upstream;

import android.os.Handler;

public final class DefaultBandwidthMeter implements BandwidthMeter {

    public DefaultBandwidthMeter(Handler eventHandler, EventListener eventListener) {
    }

    @Override
    public void onTransferStart() {
    }

    @Override
    public void onBytesTransferred(int bytesTransferred) {
    }

    @Override
    public void onTransferEnd() {
    }
}
