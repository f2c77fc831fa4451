// Stand-in for MoPub's MoPubAdAdapter: shows the wrapped adapter's rows unchanged and places no ads.
package com.mopub.nativeads;

import android.app.Activity;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.BaseAdapter;

/**
 * Places no ads, unlike MoPub's adapter: it passes every row and change notice straight through
 * from the wrapped adapter, and registerAdRenderer, setAdLoadedListener, loadAds and destroy do
 * nothing.
 */
public class MoPubAdAdapter extends BaseAdapter {

    private final Adapter originalAdapter;

    public MoPubAdAdapter(Activity activity, Adapter originalAdapter,
                          MoPubNativeAdPositioning.MoPubServerPositioning adPositioning) {
        this.originalAdapter = originalAdapter;
        originalAdapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }

            @Override
            public void onInvalidated() {
                notifyDataSetInvalidated();
            }
        });
    }

    public void registerAdRenderer(MoPubStaticNativeAdRenderer adRenderer) {
    }

    public void setAdLoadedListener(MoPubNativeAdLoadedListener listener) {
    }

    public void loadAds(String adUnitId, RequestParameters requestParameters) {
    }

    public void destroy() {
    }

    @Override
    public int getCount() {
        return originalAdapter.getCount();
    }

    @Override
    public Object getItem(int position) {
        return originalAdapter.getItem(position);
    }

    @Override
    public long getItemId(int position) {
        return originalAdapter.getItemId(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return originalAdapter.getView(position, convertView, parent);
    }
}
