// Stand-in for MoPub's MoPubStaticNativeAdRenderer: takes its ViewBinder and renders nothing.
package com.mopub.nativeads;

public class MoPubStaticNativeAdRenderer {

    public MoPubStaticNativeAdRenderer(ViewBinder viewBinder) {
    }
}
