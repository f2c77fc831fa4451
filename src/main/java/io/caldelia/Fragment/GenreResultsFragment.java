/*
 * Shows the tracks of one genre, chosen by an index into AppSettings genres that is passed in the
 * fragment arguments. The list uses a TracksAdapter over the shared recentTracks list, wrapped by
 * a MoPub ad adapter. The first page comes from the response cache or from TrackApi, and
 * GenrePagingListener loads later pages through Paginate. Touches, plays and add taps go to the
 * host activity's TrackListener. EventBus refresh events re-notify the ad adapter between onStart
 * and onStop.
 */
package io.caldelia.Fragment;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.crashlytics.android.Crashlytics;
import com.mopub.nativeads.MoPubAdAdapter;
import com.mopub.nativeads.MoPubNativeAdPositioning;
import com.mopub.nativeads.MoPubStaticNativeAdRenderer;
import com.mopub.nativeads.ViewBinder;
import com.paginate.Paginate;

import io.caldelia.Adapter.TracksAdapter;
import io.caldelia.Model.Command;
import io.caldelia.Model.Genre;
import io.caldelia.Model.MessageEvent;
import io.caldelia.Model.Track;
import io.caldelia.Model.TracksResponse;
import io.caldelia.R;
import io.caldelia.Util.AnalyticsTracker;
import io.caldelia.Util.AppSettings;
import io.caldelia.Util.api.TrackApi;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class GenreResultsFragment extends Fragment
    implements TracksAdapter.OnTrackAddListener {

  /**
   * onDetach installs this no-op listener, so touches, clicks or add taps that arrive after
   * detaching call empty methods instead of reaching a detached activity.
   */
  private static TrackListener emptyListener = new TrackListener() {
    @Override public void onTrackSelected(Track track) {
    }

    @Override public void onTrackPlayed(Track track) {
    }

    @Override public void onListTouched(int position) {
    }
  };
  @BindView(R.id.tracksListView) ListView mListView;
  @BindView(R.id.toolbar) Toolbar mToolbar;
  @BindView(R.id.toolbar_title) TextView mToolbarTitle;
  private MoPubAdAdapter adAdapter;
  /**
   * Every touch is reported as position 0. Returning false leaves the touch unconsumed, so the
   * ListView still scrolls and handles clicks.
   */
  View.OnTouchListener touchListener = new View.OnTouchListener() {
    @Override public boolean onTouch(View view, MotionEvent motionEvent) {
      listener.onListTouched(0);
      return false;
    }
  };
  /**
   * Read from the arguments in onCreate. It also picks the genre title for the toolbar and the
   * analytics labels.
   */
  private int categoryIndex;
  private TrackListener listener;
  Genre genre;
  /**
   * Package-visible so GenrePageCommand can notify it after a page lands. It is built over
   * AppSettings.recentTracks, the list that both loading and paging change.
   */
  TracksAdapter adapter;
  AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
    @Override public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
      try {
        // Items come from the ad-wrapping adapter, so a row whose item is not a Track throws
        // ClassCastException. That exception is logged and the rest of the click is skipped.
        final Track selectedTrack = (Track) parent.getAdapter().getItem(index);
        AppSettings.getInstance().setTrackSource(0);
        listener.onTrackPlayed(selectedTrack);
        adAdapter.notifyDataSetChanged();

        AnalyticsTracker.trackEvent("Genre Results",
            String.format("%s Track Played",
                AppSettings.getInstance().genres.get(categoryIndex).genreTitle),
            selectedTrack.title);
        AnalyticsTracker.trackEvent("Play Track", "From Genre");
      } catch (ClassCastException e) {
        Crashlytics.logException(e);
        e.printStackTrace();
      }
    }
  };
  /**
   * Paginate gets this in onCreateView. It holds this fragment to reach genre and adapter.
   */
  Paginate.Callbacks pagingListener = new GenrePagingListener(this);

  /**
   * Create the fragment this way: onCreate sets genre only when these arguments exist, and
   * loadTracks needs genre.
   */
  public static GenreResultsFragment newInstance(int categoryIndex) {
    GenreResultsFragment fragment = new GenreResultsFragment();
    Bundle args = new Bundle();
    args.putInt("browser_category_index", categoryIndex);
    fragment.setArguments(args);
    return fragment;
  }

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (getArguments() != null) {
      categoryIndex = getArguments().getInt("browser_category_index");
      genre = AppSettings.getInstance().genres.get(categoryIndex);
    }
  }

  @Override
  public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Inflate the layout for this fragment
    final View layout = inflater.inflate(R.layout.fragment_genre_results, container, false);
    ButterKnife.bind(this, layout);

    ((AppCompatActivity) getActivity()).setSupportActionBar(mToolbar);
    ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(null);
    mToolbarTitle.setTypeface(
        Typeface.createFromAsset(getActivity().getAssets(), getString(R.string.BebasNeueBold)));
    mToolbarTitle.setText(AppSettings.getInstance().genres.get(categoryIndex).genreTitle);

    ViewGroup fillerView = (ViewGroup) inflater.inflate(R.layout.footer_filler_view, mListView, false);
    // Added before setAdapter, which ListView requires on older platform versions. The false flag
    // makes the filler row not selectable.
    mListView.addFooterView(fillerView, null, false);

    ViewBinder binder = AppSettings.getInstance().buildAdViewBinder();
    MoPubStaticNativeAdRenderer adRenderer = new MoPubStaticNativeAdRenderer(binder);
    // The ad server decides where ad rows go in the list.
    MoPubNativeAdPositioning.MoPubServerPositioning adSettings = new MoPubNativeAdPositioning.MoPubServerPositioning();
    adapter = new TracksAdapter(getActivity(), AppSettings.getInstance().recentTracks, this);
    adapter.setTrackAddListener(this);
    // The ListView sees the ad adapter, not the track adapter, so its positions count ad rows as
    // well as tracks.
    adAdapter = new MoPubAdAdapter(getActivity(), adapter, adSettings);
    adAdapter.registerAdRenderer(adRenderer);
    mListView.setAdapter(adAdapter);
    mListView.setOnItemClickListener(itemClickListener);
    mListView.setOnTouchListener(touchListener);
    // Loads further pages of tracks as the list is scrolled
    Paginate.with(mListView, pagingListener).setLoadingTriggerThreshold(4).build();

    loadAds();
    loadTracks();
    return layout;
  }

  private void loadAds() {
    // Skipped when ads are hidden or the ad adapter has not been built yet.
    if (adAdapter != null && !AppSettings.getInstance().isAdsHidden()) {
      String adUnitId = AppSettings.getInstance().remoteConfig.getString("mopubNativeIdIcon");
      // Remote config picks the ad unit: the main-image unit when useMainImage is true, otherwise
      // the icon unit.
      if (AppSettings.getInstance().remoteConfig.getBoolean("useMainImage")) {
        adUnitId = AppSettings.getInstance().remoteConfig.getString("mopubNativeIdMainImage");
      }
      adAdapter.loadAds(adUnitId, AppSettings.getInstance().buildNativeAdRequest());
    }
  }

  private void destroyAds() {
    if (adAdapter != null) {
      adAdapter.destroy();
    }
  }

  @Override public void onAddClicked(Track track) {
    listener.onTrackSelected(track);
  }

  /**
   * Releases the ad adapter together with the view it feeds. The next onCreateView builds a new
   * one.
   */
  @Override public void onDestroyView() {
    destroyAds();
    super.onDestroyView();
  }

  private void loadTracks() {
    // Clearing first keeps tracks from another genre from lingering. A cache hit then refills the
    // list with every page loaded so far for this genre, because GenrePageCommand merges each page
    // into the cached response.
    AppSettings.getInstance().recentTracks.clear();

    if (AppSettings.getInstance().trackResponseCache.containsKey(genre.cacheKey)) {
      AppSettings.getInstance().recentTracks.addAll(
          AppSettings.getInstance().trackResponseCache.get(genre.cacheKey).collection);
      adapter.notifyDataSetChanged();
    } else {
      // On a cache miss, the first page is requested and the response is cached under the genre
      // key, which is where GenrePagingListener later looks up the next URL.
      TrackApi.loadGenre(genre, null, null, new Command() {
        @Override public void execute(Object concreteResponse) {
          handleResponse((TracksResponse) concreteResponse);
        }

        public void handleResponse(final TracksResponse response) {
          // Cleared again because the shared list may have changed while the request was in
          // flight.
          AppSettings.getInstance().recentTracks.clear();
          AppSettings.getInstance().recentTracks.addAll(response.collection);
          AppSettings.getInstance().trackResponseCache.put(genre.cacheKey, response);
          adapter.notifyDataSetChanged();
        }
      });
    }
  }

  private void refreshAds() {
    if (adAdapter != null) {
      adAdapter.notifyDataSetChanged();
    }
  }

  @Override public void onAttach(Context context) {
    super.onAttach(context);
    if (context instanceof TrackListener) {
      listener = (TrackListener) context;
    } else {
      // The host activity must implement TrackListener; any other context fails here during
      // attach.
      throw new RuntimeException(context.toString()
          + " must implement OnFragmentInteractionListener");
    }
  }

  @Override public void onDetach() {
    super.onDetach();
    listener = emptyListener;
  }

  @Subscribe public void onEvent(MessageEvent event) {
    switch (event.eventType) {
      case GenreTracksRefresh:
        if (getActivity() != null) {
          // The adapter is notified on the UI thread whatever thread delivers the event. An event
          // that arrives with no activity attached is dropped.
          getActivity().runOnUiThread(new Runnable() {
            @Override public void run() {
              refreshAds();
            }
          });
        }
        break;
    }
  }

  @Override public void onStart() {
    super.onStart();
    // Registered only between onStart and onStop, so refresh events reach this fragment only while
    // it is started.
    EventBus.getDefault().register(this);
  }

  @Override public void onStop() {
    super.onStop();
    EventBus.getDefault().unregister(this);
  }

  /**
   * Implemented by the host activity and captured in onAttach.
   */
  public interface TrackListener {
    void onTrackSelected(Track track);
    void onTrackPlayed(Track track);
    void onListTouched(int position);
  }
}
