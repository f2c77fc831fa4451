// Stand-in for MoPub's MoPubErrorCode: the one failure the stand-in banner reports.
package com.mopub.mobileads;

public enum MoPubErrorCode {
    NO_FILL
}
