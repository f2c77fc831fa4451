// Stand-in for MoPub's MoPubNativeAdLoadedListener: the stand-in adapter places no ads, so it is never called.
package com.mopub.nativeads;

public interface MoPubNativeAdLoadedListener {
    void onAdLoaded(int position);
    void onAdRemoved(int position);
}
