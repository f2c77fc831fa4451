/*
 * Handles one loaded page of a genre's tracks: it adds the new tracks to the shared recent list,
 * folds the earlier pages into the cached response, refreshes the list and clears the paging
 * listener's loading flag.
 */
package io.caldelia.Fragment;

import io.caldelia.Model.Command;
import io.caldelia.Model.Genre;
import io.caldelia.Model.TracksResponse;
import io.caldelia.Util.AppSettings;

class GenrePageCommand implements Command {
  final GenrePagingListener pagingListener;
  final TracksResponse previousResponse;
  final Genre genre;

  GenrePageCommand(GenrePagingListener pagingListener, TracksResponse previousResponse, Genre genre) {
    this.pagingListener = pagingListener;
    this.previousResponse = previousResponse;
    this.genre = genre;
  }

  @Override public void execute(Object concreteResponse) {
    onPageLoaded((TracksResponse) concreteResponse);
  }

  public void onPageLoaded(TracksResponse response) {
    if (response.collection != null) {
      AppSettings.getInstance().recentTracks.addAll(response.collection);

      // This runs after the addAll above, so recentTracks gets only the new page while the cached
      // response grows to hold every page loaded so far.
      response.collection.addAll(0, previousResponse.collection);
      AppSettings.getInstance().trackResponseCache.put(genre.cacheKey, response);

      pagingListener.fragment.adapter.notifyDataSetChanged();
    }
    pagingListener.loading = false;
  }
}
