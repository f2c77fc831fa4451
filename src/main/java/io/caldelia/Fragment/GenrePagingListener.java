package io.caldelia.Fragment;

import com.crashlytics.android.Crashlytics;
import com.paginate.Paginate;

import io.caldelia.Model.Genre;
import io.caldelia.Model.TracksResponse;
import io.caldelia.Util.AppSettings;
import io.caldelia.Util.api.TrackApi;

/**
 * Requests the next page for the fragment's genre from the cached response's next URL.
 */
class GenrePagingListener implements Paginate.Callbacks {

  boolean loading;
  final GenreResultsFragment fragment;

  GenrePagingListener(GenreResultsFragment fragment) {
    this.fragment = fragment;
  }

  // Loads the next page of the genre's tracks
  @Override public void onLoadMore() {
    try {
      final Genre genre = fragment.genre;
      // If nothing is cached yet this is null and the next line throws; the catch below resets
      // loading.
      TracksResponse response = AppSettings.getInstance().trackResponseCache.get(genre.cacheKey);
      String nextUrl = response.getNextUrl();
      if (nextUrl != null) {
        // Stays true until GenrePageCommand clears it, and isLoading() reports this flag.
        loading = true;
        TrackApi.loadUrlTracks(nextUrl, new GenrePageCommand(this, response, genre));
      }
    } catch (Exception e) {
      e.printStackTrace();
      loading = false;
      Crashlytics.logException(e);
    }
  }

  // Whether a page is being loaded
  @Override public boolean isLoading() {
    return loading;
  }

  // Whether all pages have been loaded
  @Override public boolean hasLoadedAllItems() {
    // Always false; a null next URL just makes onLoadMore() do nothing.
    return false;
  }
}
