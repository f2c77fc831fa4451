// Stand-in for MoPub's MoPubView: a plain FrameLayout whose loadAd() never fills.
package com.mopub.mobileads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Never loads an ad, unlike MoPub's view: loadAd posts NO_FILL to the listener on the main looper,
 * and the ad unit id and autorefresh setting are ignored.
 */
public class MoPubView extends FrameLayout {

    public interface BannerAdListener {
        void onBannerLoaded(MoPubView banner);
        void onBannerFailed(MoPubView banner, MoPubErrorCode errorCode);
        void onBannerClicked(MoPubView banner);
        void onBannerExpanded(MoPubView banner);
        void onBannerCollapsed(MoPubView banner);
    }

    private BannerAdListener bannerAdListener;

    public MoPubView(Context context) {
        super(context);
    }

    public MoPubView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setBannerAdListener(BannerAdListener listener) {
        bannerAdListener = listener;
    }

    public void setAutorefreshEnabled(boolean enabled) {
    }

    /**
     * No ad is ever served: the listener hears NO_FILL on the main looper.
     */
    public void loadAd() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (bannerAdListener != null) {
                    bannerAdListener.onBannerFailed(MoPubView.this, MoPubErrorCode.NO_FILL);
                }
            }
        });
    }

    public void destroy() {
        bannerAdListener = null;
        removeAllViews();
    }
}
