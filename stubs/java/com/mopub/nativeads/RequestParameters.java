// Stand-in for MoPub's RequestParameters: the builder takes keywords and assets and drops them, as no ad is requested.
package com.mopub.nativeads;

import java.util.EnumSet;

public class RequestParameters {

    public enum NativeAdAsset {
        TITLE, TEXT, ICON_IMAGE, MAIN_IMAGE, CALL_TO_ACTION_TEXT, STAR_RATING
    }

    public static class Builder {
        public Builder keywords(String keywords) {
            return this;
        }

        public Builder desiredAssets(EnumSet<NativeAdAsset> desiredAssets) {
            return this;
        }

        public RequestParameters build() {
            return new RequestParameters();
        }
    }
}
