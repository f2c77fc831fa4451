// Stand-in for MoPub's MoPubNativeAdPositioning: the server positioning as a plain holder.
package com.mopub.nativeads;

public class MoPubNativeAdPositioning {

    public static class MoPubServerPositioning {
    }
}
