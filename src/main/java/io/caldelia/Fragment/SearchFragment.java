/*
 * Searches tracks as the user types and shows them in a list mixed with native ads, with a banner
 * ad shown when the list is empty. Edits to the search box schedule a delayed search on a shared
 * single-thread executor. performSearch replaces the shared AppSettings queuedTracks list with the
 * first page, and the Paginate callbacks append later pages by following nextUrl.
 * refreshSearchState keeps the clear button and the banner in step with the text and the list. The
 * host must implement OnFragmentInteractionListener, which receives play and queue requests and
 * panel visibility and supplies the mode that gates banner refresh.
 */
package io.caldelia.Fragment;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.crashlytics.android.Crashlytics;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubView;
import com.mopub.nativeads.MoPubAdAdapter;
import com.mopub.nativeads.MoPubNativeAdLoadedListener;
import com.mopub.nativeads.MoPubNativeAdPositioning;
import com.mopub.nativeads.MoPubStaticNativeAdRenderer;
import com.mopub.nativeads.ViewBinder;
import com.paginate.Paginate;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import io.caldelia.Adapter.TracksAdapter;
import io.caldelia.Model.Command;
import io.caldelia.Model.MessageEvent;
import io.caldelia.Model.Track;
import io.caldelia.Model.TracksResponse;
import io.caldelia.R;
import io.caldelia.Util.AnalyticsTracker;
import io.caldelia.Util.AppSettings;
import io.caldelia.Util.api.TrackApi;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class SearchFragment extends Fragment implements TracksAdapter.OnTrackAddListener {

    /**
     * Static, so every instance shares one worker thread, and scheduled searches run one at a time
     * on it.
     */
    private static final ScheduledExecutorService scheduledExecutor = Executors.newSingleThreadScheduledExecutor();
    /**
     * Takes the host's place after onDetach so late callbacks still have a listener; its mode 0
     * keeps banner autorefresh off in refreshBannerAd.
     */
    private static OnFragmentInteractionListener noOpListener = new OnFragmentInteractionListener() {
        @Override public void setPanelVisibility(int visibility) {}
        @Override public void onTrackPlay(Track track) { }
        @Override public void onTrackQueued(Track track) { }
        @Override public int getMode() { return 0; }
    };

    /**
     * Futures of searches scheduled by the text watcher; cancelPendingSearches cancels each entry.
     */
    private List<ScheduledFuture<?>> pendingSearches = new ArrayList<>();
    @BindView(R.id.searchEditText) EditText mSearchEditText;
    @BindView(R.id.tracksListView) ListView mTracksListView;
    @BindView(R.id.clearSearchButton) ImageView mClearSearchButton;
    @BindView(R.id.mopubView) MoPubView mMoPubView;

    /**
     * URL of the next result page from the latest response; while it is null, onLoadMore fetches
     * nothing.
     */
    private String nextUrl;
    private TracksAdapter tracksAdapter;
    private MoPubAdAdapter adAdapter;
    /**
     * Set to the host in onAttach and replaced by noOpListener in onDetach.
     */
    private OnFragmentInteractionListener listener;

    /**
     * refreshBannerAd enables banner autorefresh only when getMode returns 1.
     */
    public interface OnFragmentInteractionListener {
        void onTrackPlay(Track track);
        void onTrackQueued(Track track);
        void setPanelVisibility(int visibility);
        int getMode();
    }

    public SearchFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) { }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_search, container, false);
        // Fills the @BindView fields, so every view use below must come after it.
        ButterKnife.bind(this, view);

        mSearchEditText.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), getString(R.string.FuturaStdCondensedMedium)));
        mSearchEditText.addTextChangedListener(searchTextWatcher);
        mSearchEditText.setOnKeyListener(keyListener);
        mSearchEditText.setOnEditorActionListener(editorActionListener);
        mSearchEditText.setOnFocusChangeListener(focusChangeListener);
        mClearSearchButton.setColorFilter(ContextCompat.getColor(getActivity(), R.color.clearSearchButton));

        // The footer is added as not selectable, so it takes no item clicks, and it is added
        // before initAdAdapter sets the list's adapter, as ListView before API 19 requires.
        ViewGroup footer = (ViewGroup) inflater.inflate(R.layout.footer_filler_view, mTracksListView, false);
        mTracksListView.addFooterView(footer, null, false);
        // The adapter is built on the shared queuedTracks list, so searches and pages that change
        // that list appear after notifyDataSetChanged.
        tracksAdapter = new TracksAdapter(getActivity(), AppSettings.getInstance().queuedTracks, this);
        tracksAdapter.setTrackAddListener(this);
        // initAdAdapter wraps tracksAdapter, so it must run after tracksAdapter is built.
        initAdAdapter();
        mTracksListView.setOnTouchListener(touchListener);
        mTracksListView.setOnItemClickListener(itemClickListener);
        // Paginate calls loadMoreListener as the list nears its end, using a trigger threshold of
        // 4 items.
        Paginate.with(mTracksListView, loadMoreListener).setLoadingTriggerThreshold(4).build();

        // Native ads load here only if the list already holds tracks; refreshSearchState then
        // shows or hides the banner based on that same count.
        loadNativeAds();
        setupBannerAd();
        refreshSearchState();
        refreshBannerAd();

        return view;
    }

    /**
     * Wraps tracksAdapter in a MoPub adapter that inserts ads at server-chosen positions and sets
     * it on the list. It runs again on FBConfigRefresh, so it also replaces an earlier ad adapter.
     */
    private void initAdAdapter() {
        ViewBinder viewBinder = AppSettings.getInstance().buildAdViewBinder();
        MoPubStaticNativeAdRenderer adRenderer = new MoPubStaticNativeAdRenderer(viewBinder);
        MoPubNativeAdPositioning.MoPubServerPositioning positioning = new MoPubNativeAdPositioning.MoPubServerPositioning();
        adAdapter = new MoPubAdAdapter(getActivity(), tracksAdapter, positioning);
        adAdapter.registerAdRenderer(adRenderer);
        adAdapter.setAdLoadedListener(nativeAdLoadedListener);
        mTracksListView.setAdapter(adAdapter);
    }

    private void setupBannerAd() {
        // The banner's ad unit ID comes from the remote config key mopub300x250BannerId.
        mMoPubView.setAdUnitId(AppSettings.getInstance().remoteConfig.getString("mopub300x250BannerId"));
        mMoPubView.setBannerAdListener(bannerAdListener);
    }

    private void hideBannerAd() {
        if (mMoPubView != null) {
            mMoPubView.setVisibility(View.GONE);
            refreshBannerAd();
        }
    }

    private void showBannerAd() {
        if (mMoPubView != null) {
            mMoPubView.setVisibility(View.VISIBLE);
            refreshBannerAd();
        }
    }

    /**
     * Autorefresh is on only while the banner is visible and the host's mode is 1, and a new load
     * starts only if shouldRefreshMrectAd allows it. Any other case turns autorefresh off. Once
     * onDestroyView has set mMoPubView to null, the method does nothing.
     */
    private void refreshBannerAd() {
        if (mMoPubView != null) {
            if (mMoPubView.getVisibility() == View.VISIBLE && listener.getMode() == 1) {
                mMoPubView.setAutorefreshEnabled(true);
                if (AppSettings.getInstance().shouldRefreshMrectAd()) {
                    mMoPubView.loadAd();
                }
            } else {
                mMoPubView.setAutorefreshEnabled(false);
            }
        }
    }

    MoPubView.BannerAdListener bannerAdListener = new MoPubView.BannerAdListener() {
        @Override
        public void onBannerLoaded(MoPubView banner) {
            // Records the load time under mrect_ad_last_loaded.
            AppSettings.getInstance().markTimestamp("mrect_ad_last_loaded");
        }

        @Override
        public void onBannerFailed(MoPubView banner, MoPubErrorCode errorCode) {}
        @Override
        public void onBannerClicked(MoPubView banner) {}
        @Override
        public void onBannerExpanded(MoPubView banner) {}
        @Override
        public void onBannerCollapsed(MoPubView banner) {}
    };

    MoPubNativeAdLoadedListener nativeAdLoadedListener = new MoPubNativeAdLoadedListener() {
        @Override
        public void onAdLoaded(int position) {
            // Only a load that finds search_ads_last_loaded stale marks it; loadNativeAds checks
            // the same key before requesting ads.
            if (AppSettings.getInstance().isNativeAdStale("search_ads_last_loaded"))
                AppSettings.getInstance().markTimestamp("search_ads_last_loaded");
        }

        @Override
        public void onAdRemoved(int position) {}
    };

    /**
     * onLoadMore() fetches the page at nextUrl and appends it to the shared list. isLoading()
     * reports whether that fetch is still in flight, and hasLoadedAllItems() always returns false.
     */
    Paginate.Callbacks loadMoreListener = new Paginate.Callbacks() {
        boolean loading;
        @Override
        public void onLoadMore() {
            if (nextUrl != null) {
                // Stays true until the response arrives, so Paginate does not request the same
                // page twice.
                loading = true;
                TrackApi.loadUrlTracks(nextUrl, new Command() {

                    @Override
                    public void execute(Object response) {
                        handleResponse((TracksResponse) response);
                    }

                    public void handleResponse(TracksResponse response) {
                        // A response without a collection leaves nextUrl and the list as they
                        // were, but still clears loading so Paginate can try again.
                        if (response.collection != null) {
                            nextUrl = response.getNextUrl();
                            AppSettings.getInstance().queuedTracks.addAll(response.collection);
                            tracksAdapter.notifyDataSetChanged();
                        }

                        loading = false;
                    }
                });
            }
        }

        @Override
        public boolean isLoading() {
            return loading;
        }

        @Override
        public boolean hasLoadedAllItems() {
            return false;
        }
    };

    View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            // Any touch on the list hides the keyboard and shows the panel; returning false leaves
            // the touch to the list for scrolling and clicks.
            hideKeyboard();
            return false;
        }
    };

    View.OnKeyListener keyListener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View view, int keyCode, KeyEvent event) {
            // Only the key-down of Enter searches, so one press starts one search; returning false
            // lets the EditText still process the key.
            if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                performSearch();
                AnalyticsTracker.trackEvent("Search", "Perform Search", "Enter Key Pressed");
            }
            return false;
        }
    };

    View.OnFocusChangeListener focusChangeListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            // The panel is hidden while the box has focus and shown once focus leaves it.
            updatePanelVisibility(hasFocus ? View.GONE : View.VISIBLE);
        }
    };

    TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            boolean handled = false;
            // Only the IME search action is consumed; any other action returns false and gets its
            // default handling.
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                performSearch();
                AnalyticsTracker.trackEvent("Search", "Perform Search", "Enter Key Pressed");
                handled = true;
            }
            return handled;
        }
    };

    TextWatcher searchTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // Hides the panel before every edit, including the clearing done by clearSearch.
            updatePanelVisibility(View.GONE);
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {  }

        @Override
        public void afterTextChanged(Editable s) {
            // Every edit cancels the pending searches, and text of 3 or more chars starts a new one
            // 600 ms later, so typing "roc" then "k" quickly yields a single search for "rock".
            cancelPendingSearches();
            if (s.toString().length() >= 3) {
                Runnable searchTask = new Runnable() {
                    @Override
                    public void run() {
                        performSearch();
                        AnalyticsTracker.trackEvent("Search", "Perform Search", "Auto Search");
                    }
                };
                pendingSearches.add(scheduledExecutor.schedule(searchTask, 600, TimeUnit.MILLISECONDS));
            }
            refreshSearchState();
            // The raw text is stored as the cache key after every edit, including an empty string.
            AppSettings.getInstance().cacheKey = s.toString();
        }
    };

    AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            try {
                // Rows come from the list's adapter; a row whose item is not a Track throws
                // ClassCastException, which is logged, and nothing is played.
                Track track = (Track)parent.getAdapter().getItem(position);
                AppSettings.getInstance().setTrackSource(0);
                listener.onTrackPlay(track);
                adAdapter.notifyDataSetChanged();
                AnalyticsTracker.trackEvent("Search", "Play Track", track.title);
                AnalyticsTracker.trackEvent("Play Track", "From Search");
            } catch (ClassCastException e) {
                Crashlytics.logException(e);
                e.printStackTrace();
            }
        }
    };

    @Override
    public void onAddClicked(Track track) {
        listener.onTrackQueued(track);
    }

    private void refreshSearchState() {
        // The clear button is visible only while the box holds text. For example, a search with 0
        // results makes getCount() 0, so the banner is shown and refreshed; with 20 results the
        // banner is hidden and its autorefresh turned off.
        mClearSearchButton.setVisibility(mSearchEditText.getText().toString().length() > 0 ? View.VISIBLE : View.GONE);
        if (tracksAdapter != null) {
            tracksAdapter.notifyDataSetChanged();
            if (tracksAdapter.getCount() > 0) {
                hideBannerAd();
            } else {
                showBannerAd();
            }
        }
    }

    private void loadNativeAds()  {
        // Ads are requested only when the ad adapter exists, the list is non-empty and the search
        // ad timestamp is stale. The unit ID is the main-image ID when the remote config key
        // useMainImage is true, and the icon ID otherwise.
        if (adAdapter != null && tracksAdapter.getCount() > 0 && AppSettings.getInstance().isNativeAdStale("search_ads_last_loaded")) {
            String iconAdUnitId = AppSettings.getInstance().remoteConfig.getString("mopubNativeIdIcon");
            String adUnitId = AppSettings.getInstance().remoteConfig.getBoolean("useMainImage") ? AppSettings.getInstance().remoteConfig.getString("mopubNativeIdMainImage") : iconAdUnitId;

            adAdapter.loadAds(adUnitId, AppSettings.getInstance().buildNativeAdRequest());
            Log.i("SEARCH FRAGMENT", "LOAD NATIVE ADS");
        }
    }

    @OnClick(R.id.clearSearchButton)
    public void clearSearch() {
        if (mSearchEditText != null) {
            // When the box is already empty, or before the adapter exists, nothing changes.
            // setText("") fires searchTextWatcher, which cancels pending searches before the
            // shared list is cleared, so refreshSearchState runs again afterwards to reflect the
            // empty list. The analytics event is sent on every click.
            if (mSearchEditText.getText().toString().length() > 0 && tracksAdapter != null) {
                mSearchEditText.setText("");
                AppSettings.getInstance().queuedTracks.clear();
                refreshSearchState();
            }
        }

        AnalyticsTracker.trackEvent("Search", "Clear Search");
    }

    private void updatePanelVisibility(int visibility) {
        listener.setPanelVisibility(visibility);
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mSearchEditText.getWindowToken(), 0);
        updatePanelVisibility(View.VISIBLE);
    }

    private void cancelPendingSearches() {
        for (ScheduledFuture<?> search : pendingSearches)
            search.cancel(true);
    }

    private void performSearch() {
        String query = mSearchEditText.getText().toString();

        // Empty text sends no request.
        if (query.length() != 0) {
            TrackApi.search(query, null, null, null, new Command() {

                @Override
                public void execute(Object response) {
                    handleResponse((TracksResponse) response);
                }

                public void handleResponse(TracksResponse response) {
                    try {
                        // A new search resets nextUrl so paging follows the new query, and it
                        // empties the shared list before filling it. Any exception while handling
                        // the response is logged and dropped.
                        nextUrl = response.getNextUrl();
                        AppSettings.getInstance().queuedTracks.clear();
                        // An answer without a collection leaves the list empty.
                        if (response.collection != null)
                            AppSettings.getInstance().queuedTracks.addAll(response.collection);
                        refreshSearchState();
                        // Runs after the list is filled so its non-empty check sees the new
                        // results.
                        loadNativeAds();
                    } catch (Exception e) {
                        e.printStackTrace();
                        Crashlytics.logException(e);
                    }
                }
            });
        }
    }

    private void refreshAds() {
        if (adAdapter != null)
            adAdapter.notifyDataSetChanged();
    }

    @Subscribe
    public void onEvent(MessageEvent messageEvent) {
        // UpdateMRectRefresh runs on whatever thread EventBus posts from, while
        // SearchResultsRefresh is moved to the UI thread and skipped once detached.
        // FBConfigRefresh destroys the current ad adapter and builds a new one.
        switch (messageEvent.eventType) {
            case UpdateMRectRefresh:
                refreshBannerAd();
                break;
            case SearchResultsRefresh:
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            refreshAds();
                        }
                    });
                }
                break;
            case FBConfigRefresh:
                destroyAds();
                initAdAdapter();
                break;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Events reach onEvent only between onStart and onStop.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement the interface makes attaching fail with a
        // RuntimeException.
        if (context instanceof OnFragmentInteractionListener) {
            listener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = noOpListener;
    }

    @Override
    public void onDestroyView() {
        // The ads are destroyed before super.onDestroyView. Setting mMoPubView to null makes later
        // hideBannerAd, showBannerAd and refreshBannerAd calls do nothing.
        destroyAds();
        if (mMoPubView != null) {
            mMoPubView.destroy();
            mMoPubView = null;
        }

        super.onDestroyView();
    }

    private void destroyAds() {
        if (adAdapter != null) {
            adAdapter.destroy();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The focus listener fires only on a change, so the panel state is set again from the
        // current focus on every resume.
        updatePanelVisibility(mSearchEditText.hasFocus() ? View.GONE : View.VISIBLE);
        Log.i("SEARCH FRAGMENT", "ON RESUME");
    }
}
