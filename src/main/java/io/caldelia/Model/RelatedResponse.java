package io.caldelia.Model;

/**
 * The last page of related tracks together with the track they were asked for.
 */
public class RelatedResponse {

    public Track track;
    public TracksResponse response;

    public RelatedResponse(Track track, TracksResponse response) {
        this.track = track;
        this.response = response;
    }
}
