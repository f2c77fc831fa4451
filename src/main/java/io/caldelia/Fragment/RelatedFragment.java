/*
 * Shows a now-playing header for AppSettings.currentTrack above a ListView of related tracks taken
 * from AppSettings.upNextTracks. MoPub native ads are mixed into the list at server-chosen
 * positions, and further pages are fetched through RelatedPaginationCallback. Tracks are fetched
 * in onResume and on RelatedTracksUpdate events, but only while the host's getCurrentIndex()
 * returns 3. A response cached under the current track id is reused; otherwise
 * TrackApi.loadRelated is called with a RelatedResponseCallback. The RelatedQueryStarted and
 * RelatedQueryDone events this class posts swap between the spinner and the list, and Done also
 * tries to load ads.
 */
package io.caldelia.Fragment;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.bumptech.glide.Glide;
import com.crashlytics.android.Crashlytics;
import com.mopub.nativeads.MoPubAdAdapter;
import com.mopub.nativeads.MoPubNativeAdLoadedListener;
import com.mopub.nativeads.MoPubNativeAdPositioning;
import com.mopub.nativeads.MoPubStaticNativeAdRenderer;
import com.mopub.nativeads.ViewBinder;
import com.paginate.Paginate;

import io.caldelia.Adapter.TracksAdapter;
import io.caldelia.Model.Command;
import io.caldelia.Model.MessageEvent;
import io.caldelia.Model.MessageEventType;
import io.caldelia.Model.RelatedResponse;
import io.caldelia.Model.Track;
import io.caldelia.Model.TracksResponse;
import io.caldelia.R;
import io.caldelia.Util.AnalyticsTracker;
import io.caldelia.Util.AppSettings;
import io.caldelia.Util.api.TrackApi;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class RelatedFragment extends Fragment
     implements TracksAdapter.OnTrackAddListener {

  @BindView(R.id.relatedListView)
  ListView mTracksListView;

  @BindView(R.id.progressBarContainer)
  LinearLayout mProgressBarContainer;

  @BindView(R.id.nowPlayingLabel)
  TextView mNowPlayingLabel;

  @BindView(R.id.trackImage)
  ImageView mTrackImage;

  @BindView(R.id.trackTitle)
  TextView mTrackTitle;

  @BindView(R.id.trackArtist)
  TextView mTrackArtist;

  @BindView(R.id.addButton)
  ImageView mAddButton;

  /**
   * Set from the host activity in onAttach; after onDetach, defaultListener takes over.
   */
  private RelatedListener listener;
  /**
   * Its getCurrentIndex returns 0, so after detach every index-3 check fails and no fetch or ad
   * load starts.
   */
  private static RelatedListener defaultListener = new RelatedListener() {

    @Override
    public void onTrackPlay(Track track) {

    }

    @Override
    public void onTrackQueued(Track track) {

    }

    @Override
    public int getCurrentIndex() {
      return 0;
    }
  };

  /**
   * Wraps AppSettings.upNextTracks, so tracks added to that list appear after
   * notifyDataSetChanged.
   */
  TracksAdapter adapter;
  /**
   * Wraps adapter and is the adapter the ListView actually uses, so list positions count ad rows
   * as well as the header.
   */
  private MoPubAdAdapter adAdapter;

  Paginate.Callbacks paginationCallback = new RelatedPaginationCallback(this);

  /**
   * The timestamp is written only while ads count as stale. The first ad loaded in a stale period
   * therefore starts a new period, and later ads in that period do not move it.
   */
  MoPubNativeAdLoadedListener adLoadedListener = new MoPubNativeAdLoadedListener() {
    @Override
    public void onAdLoaded(int position) {
      if (AppSettings.getInstance().isNativeAdStale("related_ads_last_loaded")) {
        AppSettings.getInstance().markTimestamp("related_ads_last_loaded");
      }
    }

    @Override
    public void onAdRemoved(int position) {

    }
  };

  /**
   * The item is read through the list's own adapter, so position already accounts for the header
   * and ad rows. Any exception, such as an item that is not a Track, is logged and the tap is
   * ignored.
   */
  AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
      try {
        Track track = (Track) parent.getAdapter().getItem(position);
        // Source 2 is set before playback. fetchRelatedTracks then skips refetching while the list
        // is non-empty, so playing from this list keeps the list in place.
        AppSettings.getInstance().setTrackSource(2);
        listener.onTrackPlay(track);
        adapter.notifyDataSetChanged();
        updateNowPlayingView();
        AnalyticsTracker.trackEvent("Related", "Play Track", track.title);
        AnalyticsTracker.trackEvent("Play Track", "From Related");
      } catch (Exception e) {
        Crashlytics.logException(e);
        e.printStackTrace();
      }
    }
  };

  public interface RelatedListener {
    void onTrackPlay(Track track);
    void onTrackQueued(Track track);
    int getCurrentIndex();
  }

  public RelatedFragment() {
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_related, container, false);
    ButterKnife.bind(this, view);
    mNowPlayingLabel.setTypeface(Typeface.createFromAsset(getContext().getAssets(), getContext().getString(R.string.FuturaStdCondensedMedium)));
    mTrackTitle.setTypeface(Typeface.createFromAsset(getContext().getAssets(), getContext().getString(R.string.FuturaStdCondensedLight)));
    mTrackArtist.setTypeface(Typeface.createFromAsset(getContext().getAssets(), getContext().getString(R.string.FuturaStdCondensedLight)));
    mTrackTitle.setSelected(true);
    // Header and footer are inflated against the list for their layout params but not attached,
    // then added as non-selectable rows. Both are added before setupAds sets the adapter, which
    // older Android versions require.
    ViewGroup fillerView = (ViewGroup) inflater.inflate(R.layout.player_header_filler_view, mTracksListView, false);
    TextView header = (TextView) fillerView.findViewById(R.id.related_tracks_label);
    header.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), getString(R.string.FuturaStdCondensedMedium)));
    mTracksListView.addHeaderView(fillerView, null, false);
    fillerView = (ViewGroup) inflater.inflate(R.layout.footer_filler_view, mTracksListView, false);
    mTracksListView.addFooterView(fillerView, null, false);
    adapter = new TracksAdapter(getActivity(), AppSettings.getInstance().upNextTracks, this);
    adapter.setTrackAddListener(this);
    setupAds();
    mTracksListView.setOnItemClickListener(itemClickListener);
    // Paginate calls onLoadMore when the last visible row comes within 4 items of the end, unless
    // the callback reports a load in progress.
    Paginate.with(
        mTracksListView,
        paginationCallback)
        .setLoadingTriggerThreshold(4)
        .build();
    updateNowPlayingView();
    return view;
  }

  /**
   * Renders ads with the app's view binder at positions supplied by the MoPub server. Setting the
   * new ad adapter on the list replaces any earlier one, and FBConfigRefresh destroys the old one
   * first.
   */
  private void setupAds() {
    ViewBinder viewBinder = AppSettings.getInstance().buildAdViewBinder();
    MoPubStaticNativeAdRenderer renderer =
        new MoPubStaticNativeAdRenderer(
            viewBinder);
    MoPubNativeAdPositioning.MoPubServerPositioning positioning =
        new MoPubNativeAdPositioning.MoPubServerPositioning();
    adAdapter = new MoPubAdAdapter(getActivity(), adapter, positioning);
    adAdapter.registerAdRenderer(renderer);
    adAdapter.setAdLoadedListener(adLoadedListener);
    mTracksListView.setAdapter(adAdapter);
  }

  @Override
  public void onAddClicked(Track track) {
    listener.onTrackQueued(track);
  }

  /**
   * Loads ads only when there are tracks, the last load is stale and the host reports index 3.
   * Remote config picks the ad unit: the main-image unit replaces the icon unit when useMainImage
   * is true.
   */
  private void loadNativeAds() {
    if (adAdapter != null) {
      if (adapter.getCount() > 0 && AppSettings.getInstance().isNativeAdStale("related_ads_last_loaded") && listener.getCurrentIndex() == 3) {
        String relatedTracksAdUnit = AppSettings.getInstance().remoteConfig.getString("mopubNativeIdIcon");
        if (AppSettings.getInstance().remoteConfig.getBoolean("useMainImage")) {
          relatedTracksAdUnit = AppSettings.getInstance().remoteConfig.getString("mopubNativeIdMainImage");
        }
        adAdapter.loadAds(relatedTracksAdUnit, AppSettings.getInstance().buildNativeAdRequest());
        Log.i("RELATED FRAGMENT", "LOAD NATIVE ADS");
      }
    }
  }

  /**
   * Needs a current track with a station urn, and host index 3. Because && binds tighter than ||,
   * it then fetches when the source is not 2, or when the adapter exists and is empty. For
   * example, source 2 with 10 tracks listed skips the fetch, while source 2 with none fetches.
   */
  private void fetchRelatedTracks() {
    if (AppSettings.getInstance().currentTrack != null && AppSettings.getInstance().currentTrack.getStationUrn() != null && listener.getCurrentIndex() == 3) {
      if (AppSettings.getInstance().getTrackSource() != 2 || adapter != null && adapter.isEmpty()) {
        // Started is posted before the cache lookup, so a cache hit shows the spinner and the Done
        // posted just after hides it again.
        EventBus.getDefault().post(new MessageEvent(MessageEventType.RelatedQueryStarted));
        TracksResponse response = AppSettings.getInstance().relatedResponseCache.get(AppSettings.getInstance().currentTrack.getId());
        if (response != null) {
          AppSettings.getInstance().relatedResponse = new RelatedResponse(AppSettings.getInstance().currentTrack, response);
          AppSettings.getInstance().setUpNextTracks(response.collection);
          mTracksListView.smoothScrollToPosition(0);
          EventBus.getDefault().post(new MessageEvent(MessageEventType.RelatedQueryDone));
        } else {
          // The callback holds the track that was current at request time, so the result is cached
          // under that track's id even if the current track has changed by the time it arrives.
          TrackApi.loadRelated(AppSettings.getInstance().currentTrack, null, null, null, new RelatedResponseCallback(AppSettings.getInstance().currentTrack));
        }
      }
    }
  }

  /**
   * Pro users get the placeholder image and a fixed title and artist instead of the track's own.
   * The add button shows the done icon when the track id is in playlistTrackIds, and the add icon
   * otherwise. Nothing is updated while the fragment has no activity, except that a null current
   * track hides the button.
   */
  private void updateNowPlayingView() {
    if (AppSettings.getInstance().currentTrack != null) {
      if (getActivity() != null) {
        // Glide errors are logged and swallowed, so the labels and the button below are still
        // updated.
        try {
          if (!AppSettings.getInstance().isProUser()) {
            Glide.with(getActivity())
                .load(AppSettings.getInstance().currentTrack.getArtworkUrlSmall())
                .placeholder(R.drawable.placeholder_icon)
                .fitCenter()
                .into(mTrackImage);
          } else {
            Glide.with(getActivity())
                .load(R.drawable.placeholder_icon)
                .into(mTrackImage);
          }
        } catch (Exception e) {
          Crashlytics.logException(e);
          e.printStackTrace();
        }
        if (!AppSettings.getInstance().isProUser()) {
          mTrackTitle.setText(AppSettings.getInstance().currentTrack.title);
          mTrackArtist.setText(AppSettings.getInstance().currentTrack.getArtist());
        } else {
          mTrackTitle.setText("The Greatest Song Ever");
          mTrackArtist.setText("Infamous Troupe");
        }
        mAddButton.setColorFilter(ContextCompat.getColor(getActivity(), R.color.playlistAddColor));
        mAddButton.setVisibility(View.VISIBLE);
        if (AppSettings.getInstance().playlistTrackIds.contains(AppSettings.getInstance().currentTrack.getId())) {
          mAddButton.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_done));
        } else {
          mAddButton.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.add_button));
        }
      }
    } else {
      mAddButton.setVisibility(View.GONE);
    }
  }

  /**
   * Toggles the current track's membership in the playlist, then redraws the header and the rows
   * so both show the new state. Does nothing when there is no current track.
   */
  @OnClick({R.id.addButton})
  public void onClick(View view) {
    if (AppSettings.getInstance().currentTrack != null) {
      switch (view.getId()) {
        case R.id.addButton:
          if (AppSettings.getInstance().playlistTrackIds.contains(AppSettings.getInstance().currentTrack.getId())) {
            AppSettings.getInstance().removeTrack(AppSettings.getInstance().currentTrack);
            AnalyticsTracker.trackEvent("Related", "Remove Current Track From Playlist");
          } else {
            AppSettings.getInstance().addTrack(AppSettings.getInstance().currentTrack);
            AnalyticsTracker.trackEvent("Related", "Add Current Track To Playlist");
          }
          updateNowPlayingView();
          adapter.notifyDataSetChanged();
          break;
      }
    }
  }

  /**
   * Started and Done run on the posting thread and touch views directly. RelatedTracksUpdate is
   * moved to the UI thread and acted on only while the fragment is visible and the host index is
   * 3.
   */
  @Subscribe
  public void onEvent(MessageEvent event) {
    switch (event.eventType) {
      case RelatedQueryStarted:
        mProgressBarContainer.setVisibility(View.VISIBLE);
        mTracksListView.setVisibility(View.GONE);
        break;
      case RelatedQueryDone:
        mProgressBarContainer.setVisibility(View.GONE);
        mTracksListView.setVisibility(View.VISIBLE);
        adapter.notifyDataSetChanged();
        loadNativeAds();
        break;
      case RelatedTracksUpdate:
        if (getActivity() != null && isVisible() && listener.getCurrentIndex() == 3) {
          getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
              updateNowPlayingView();
              fetchRelatedTracks();
            }
          });
        }
        break;
      case FBConfigRefresh:
        // The old ad adapter is destroyed before setupAds builds a new one from the refreshed
        // config.
        destroyAds();
        setupAds();
        break;
    }
  }

  private void destroyAds() {
    if (adAdapter != null) {
      adAdapter.destroy();
    }
  }

  @Override
  public void onDestroyView() {
    // Ads are destroyed before the view, and with it the list that shows them, is torn down.
    destroyAds();
    super.onDestroyView();
  }

  @Override
  public void onResume() {
    super.onResume();
    // The fetch runs first, so a cache hit has already filled upNextTracks before the rows are
    // redrawn.
    fetchRelatedTracks();
    updateNowPlayingView();
    if (adapter != null) {
      adapter.notifyDataSetChanged();
    }
  }

  @Override
  public void onStart() {
    super.onStart();
    // Registered only between onStart and onStop, so events posted while the fragment is stopped
    // do not reach it.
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
    // The host must implement RelatedListener, otherwise attaching throws a RuntimeException.
    if (context instanceof RelatedListener) {
      listener = (RelatedListener) context;
    } else {
      throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
    }
  }

  @Override
  public void onDetach() {
    super.onDetach();
    listener = defaultListener;
  }

  /**
   * An inner class so it can reach mTracksListView; execute casts the result to TracksResponse and
   * passes it to onResponse.
   */
  public class RelatedResponseCallback implements Command {
    Track track;

    @Override
    public void execute(Object result) {
      onResponse((TracksResponse) result);
    }

    public RelatedResponseCallback(Track track) {
      this.track = track;
    }

    public void onResponse(TracksResponse response) {
      // A null response or collection leaves the cache and list untouched; Done still hides the
      // spinner from Started.
      if (response != null && response.collection != null) {
        AppSettings.getInstance().relatedResponse = new RelatedResponse(track, response);
        // Cached by track id, so a later fetch for the same track is served without a request.
        AppSettings.getInstance().relatedResponseCache.put(track.getId(), response);
        AppSettings.getInstance().setUpNextTracks(response.collection);
      }
      EventBus.getDefault().post(new MessageEvent(MessageEventType.RelatedQueryDone));
      // Scrolls to the top so the new list is seen from its first row.
      mTracksListView.smoothScrollToPosition(0);
    }
  }
}
