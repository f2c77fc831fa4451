package io.caldelia.Fragment;

import com.paginate.Paginate;

import io.caldelia.Model.RelatedResponse;
import io.caldelia.Util.AppSettings;
import io.caldelia.Util.api.WebApi;

/**
 * Feeds the list's paging. isLoading() reports an in-flight request so no second page is asked
 * for meanwhile, and hasLoadedAllItems() always reports false.
 */
class RelatedPaginationCallback implements Paginate.Callbacks {

  final RelatedFragment fragment;
  boolean loading;

  RelatedPaginationCallback(RelatedFragment fragment) {
    this.fragment = fragment;
  }

  // Requests the next page of related tracks, if the last response has one.
  @Override
  public void onLoadMore() {
    RelatedResponse relResponse = AppSettings.getInstance().relatedResponse;
    if (relResponse != null) {
      String nextUrl = relResponse.response.getNextUrl();
      // Only api-v2 next URLs are followed. Otherwise nothing is requested and loading stays
      // false.
      if (nextUrl != null && nextUrl.contains("api-v2")) {
        loading = true;
        WebApi.loadUrlTracks(nextUrl, new RelatedTracksCallback(this, relResponse));
      }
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
}
