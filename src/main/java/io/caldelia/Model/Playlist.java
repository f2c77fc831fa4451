package io.caldelia.Model;

import java.util.ArrayList;
import java.util.List;

public class Playlist {

    public String title;
    public List<Track> tracks = new ArrayList<>();

    public Playlist(String title) {
        this.title = title;
    }

    /**
     * The first track's artwork; null for an empty playlist.
     */
    public String getArtworkUrl() {
        return tracks.isEmpty() ? null : tracks.get(0).getArtworkUrlSmall();
    }
}
