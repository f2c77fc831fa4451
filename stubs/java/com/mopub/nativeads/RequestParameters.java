// Stand-in for MoPub's RequestParameters: its builder, as no ad is requested.
package com.mopub.nativeads;

public class RequestParameters {

    public static class Builder {
        public RequestParameters build() {
            return new RequestParameters();
        }
    }
}
