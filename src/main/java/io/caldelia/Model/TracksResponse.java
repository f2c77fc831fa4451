/*
 * Holds one page of tracks and returns the URL of the next page, preferring next_href over the
 * nested _links value and returning null when neither is set.
 */
package io.caldelia.Model;

import java.util.ArrayList;
import java.util.List;

public class TracksResponse extends BaseModel {

    /**
     * Flat form of the next-page URL, checked before _links.
     */
    public String next_href;
    public Links _links;
    /**
     * Starts as an empty list, so a page without a collection still gives a list to iterate.
     */
    public List<Track> collection = new ArrayList<>();

    public String getNextUrl() {
        if (next_href != null) {
            return next_href;
        } else if (_links != null && _links.next != null && _links.next.href != null) {
            return _links.next.href;
        } else {
            return null;
        }
    }
}
