/*
 * Holds one track's fields as Gson parses them, where the same data may arrive flat or under
 * _embedded, and each getter returns the first source that is present. Artwork, stream and station
 * values fall back to URLs or URNs built from the id and client ids read from remote config.
 * compareTo orders tracks by playback count, highest first.
 */
package io.caldelia.Model;

import io.caldelia.Util.AppSettings;

import java.util.List;

public class Track extends BaseModel implements Comparable<Track> {

    public String id;
    public String title;
    public Embedded _embedded;
    public String duration;
    public String artwork_url;
    public String stream_url;
    public String uri;
    public User user;
    public String urn;
    public int playback_count;
    public List<String> station_urns;

    public static final String LARGE = "large";
    public static final String PLAYER = "t300x300";

    public String getId() {
        // An id of "0" counts as missing, so the id is then parsed from the stream URL and, after
        // that, from the URN.
        if (id != null && !id.equals("0")) {
            return id;
        } else if (stream_url != null) {
            // A stream_url containing "soundcloud:tracks:123/stream" yields "123". If the marker
            // is absent, split returns one element and index 1 throws.
            return stream_url.split("soundcloud:tracks:")[1].split("/")[0];
        } else if (urn != null) {
            // Takes the third colon-separated part, so "soundcloud:tracks:123" gives "123".
            return urn.split(":")[2];
        } else {
            return null;
        }
    }

    public int getPlaybackCount() {
        // A count of zero or below falls through to the embedded stats.
        if (playback_count > 0) {
            return playback_count;
        } else if (_embedded != null && _embedded.stats != null) {
            return _embedded.stats.playback_count;
        } else {
            return 0;
        }
    }

    public String getArtist() {
        // The embedded user wins over the flat user field when both are present.
        if (_embedded != null && _embedded.user != null) {
            return _embedded.user.username;
        } else if (user != null) {
            return user.username;
        } else {
            return null;
        }
    }

    public String getArtworkUrl(String image_size) {
        if (artwork_url != null) {
            return artwork_url;
        } else {
            // Without a stored artwork URL, one is built from getId and the size token. A null id
            // is written into the URL as the text null.
            return String.format("https://api-mobile.soundcloud.com/images/soundcloud:tracks:%s/%s?client_id=%s", getId(), image_size, AppSettings.getInstance().remoteConfig.getString("scArtClientId"));
        }
    }

    public String getArtworkUrlSmall() {
        return this.getArtworkUrl(LARGE);
    }

    public String getArtworkUrlPlayer() {
        if (artwork_url != null) {
            // A stored URL is switched to the t300x300 image by replacing its filename, and it is
            // returned unchanged if it has no "large.jpg".
            return artwork_url.replace("large.jpg", "t300x300.jpg");
        } else {
            return this.getArtworkUrl(PLAYER);
        }
    }

    public String getStreamUrl() {
        if (stream_url != null) {
            // A stream_url gets the scClientId key plus skip_logging. The uri form instead gets
            // "/stream" appended and uses a different remote-config key.
            return stream_url + "?client_id=" + AppSettings.getInstance().remoteConfig.getString("scClientId") + "&skip_logging=true";
        } else if (uri != null) {
            return uri + "/stream?client_id=" + AppSettings.getInstance().remoteConfig.getString("relatedStreamClientId");
        } else {
            return null;
        }
    }

    public String getStationUrn() {
        // The first listed station URN wins; otherwise a station URN is built from the track id.
        if (station_urns != null && !station_urns.isEmpty()) {
            return station_urns.get(0);
        } else if (getId() != null) {
            return "soundcloud:track-stations:" + getId();
        } else {
            return null;
        }
    }

    @Override
    public int compareTo(Track other) {
        // Subtracting this count from the other's sorts in descending order. With this at 50 and
        // other at 200 the result is 150, so the 200-play track sorts first.
        return other.getPlaybackCount() - this.getPlaybackCount();
    }
}
