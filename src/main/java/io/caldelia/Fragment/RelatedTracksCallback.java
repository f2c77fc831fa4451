/*
 * Takes one page of related tracks requested by RelatedPaginationCallback. It may sort the page,
 * appends it to upNextTracks and makes it the current relatedResponse, so the page's next url
 * drives the following request. The cache entry for the track becomes this page with the previous
 * collection placed in front; for example, 20 earlier and 20 new tracks give 40. The owner's
 * loading flag is cleared even when the page has no collection, so paging can ask again.
 */
package io.caldelia.Fragment;

import android.util.Log;

import io.caldelia.Model.Command;
import io.caldelia.Model.RelatedResponse;
import io.caldelia.Model.TracksResponse;
import io.caldelia.Util.AppSettings;

import java.util.Collections;

import org.json.JSONException;
import org.json.JSONObject;

class RelatedTracksCallback implements Command {
  final RelatedPaginationCallback owner;
  final RelatedResponse previousResponse;

  RelatedTracksCallback(RelatedPaginationCallback owner,
                        RelatedResponse previousResponse) {
    this.owner = owner;
    this.previousResponse = previousResponse;
  }

  @Override
  public void execute(Object result) {
    handleRelatedTracks((TracksResponse) result);
  }

  public void handleRelatedTracks(TracksResponse response) {
    if (response.collection != null) {
      JSONObject jsonObject = AppSettings.parseJsonObject(AppSettings.getInstance().remoteConfig.getString("relatedQueryParams"));
      if (jsonObject.length() > 0) {
        try {
          // getBoolean throws JSONException when the key is missing or not a boolean; the sort is
          // then skipped and the page keeps its server order.
          if (jsonObject.getBoolean("sortByPlayCount")) {
            // Sorts only this page, by Track's natural ordering, before it is appended.
            Collections.sort(response.collection);
            Log.i("RELATED", "SORT BY PLAY COUNT");
          }
        } catch (JSONException e) {
          e.printStackTrace();
        }
      }
      AppSettings.getInstance().upNextTracks.addAll(response.collection);
      //update relatedResponse's next url
      AppSettings.getInstance().relatedResponse = new RelatedResponse(previousResponse.track, response);
      response.collection.addAll(0, previousResponse.response.collection);
      AppSettings.getInstance().relatedResponseCache.put(previousResponse.track.getId(), response);
      owner.fragment.adapter.notifyDataSetChanged();
    }
    owner.loading = false;
  }
}
