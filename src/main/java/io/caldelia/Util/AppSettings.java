package io.caldelia.Util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.gson.Gson;
import com.mopub.nativeads.RequestParameters;
import com.mopub.nativeads.ViewBinder;

import io.caldelia.AppController;
import io.caldelia.Model.Genre;
import io.caldelia.Model.GenreList;
import io.caldelia.Model.Playlist;
import io.caldelia.Model.Playlists;
import io.caldelia.Model.RelatedResponse;
import io.caldelia.Model.Track;
import io.caldelia.Model.TracksResponse;
import io.caldelia.R;

import java.io.IOException;
import java.io.InputStreamReader;
import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's one holder of state, one per Application (AppController). Playlists, the playlist and
 * track indexes, repeat, shuffle, the play count and the timestamps live in the default prefs, so
 * they survive a restart; the lists and caches live only as long as the process.
 */
public class AppSettings {

    private static final String DEFAULT_PLAYLIST_TITLE = "My Playlist";

    private static AppSettings instance;

    private final Context context;
    public SharedPreferences prefs;
    public SharedPreferences.Editor editor;
    public FirebaseRemoteConfig remoteConfig;

    /**
     * Shipped in assets/genres.json; the first genre is the default source of tracks.
     */
    public List<Genre> genres = new ArrayList<>();
    public HashMap<String, TracksResponse> trackResponseCache = new HashMap<>();
    public HashMap<String, TracksResponse> relatedResponseCache = new HashMap<>();
    public RelatedResponse relatedResponse;
    public List<Track> recentTracks = new ArrayList<>();
    public List<Track> queuedTracks = new ArrayList<>();
    public List<Track> upNextTracks = new ArrayList<>();

    public List<Playlist> playlists = new ArrayList<>();
    public int playlistIndex;
    public int playlistTrackIndex;
    /**
     * The ids of the current playlist's tracks, read from that playlist on every use, so it is in
     * step with it however the playlist changed.
     */
    public Collection<String> playlistTrackIds = new AbstractCollection<String>() {
        @Override
        public Iterator<String> iterator() {
            final Iterator<Track> tracks = getCurrentPlaylist().tracks.iterator();
            return new Iterator<String>() {
                @Override
                public boolean hasNext() {
                    return tracks.hasNext();
                }

                @Override
                public String next() {
                    return tracks.next().getId();
                }
            };
        }

        @Override
        public int size() {
            return getCurrentPlaylist().tracks.size();
        }
    };

    public Track currentTrack;
    /**
     * 0 a list (genre or search), 1 the current playlist, 2 the related tracks.
     */
    private int trackSource;
    public boolean repeat;
    public boolean shuffle;
    public String sessionId = UUID.randomUUID().toString();
    public boolean pendingFlag;
    public String cacheKey;

    private AppSettings(Context context) {
        this.context = context;
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        editor = prefs.edit();
        remoteConfig = FirebaseRemoteConfig.getInstance();
        remoteConfig.setDefaults(R.xml.remote_config_defaults);

        try {
            GenreList genreList = new Gson().fromJson(new InputStreamReader(context.getAssets().open("genres.json")), GenreList.class);
            genres.addAll(genreList.genres);
        } catch (IOException e) {
            e.printStackTrace();
        }

        Playlists saved = Playlists.create(prefs.getString("playlists", null), Playlists.class);
        if (saved != null) {
            playlists.addAll(saved.playlists);
        }
        playlistIndex = prefs.getInt("playlist_index", 0);
        playlistTrackIndex = prefs.getInt("playlist_track_index", 0);
        keepCurrentPlaylist();

        repeat = prefs.getBoolean("repeat", false);
        shuffle = prefs.getBoolean("shuffle", false);
    }

    /**
     * A new Application (a new process, or a new Robolectric test) gets fresh settings.
     */
    public static synchronized AppSettings getInstance() {
        if (instance == null || instance.context != AppController.getInstance()) {
            instance = new AppSettings(AppController.getInstance());
        }
        return instance;
    }

    /**
     * An empty JSONObject for null, empty or malformed input.
     */
    public static JSONObject parseJsonObject(String json) {
        if (json == null || json.isEmpty()) {
            return new JSONObject();
        }
        try {
            return new JSONObject(json);
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    public static int dpToPx(int dp) {
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }

    // PLAYLISTS

    /**
     * There is always one: an empty list gets a default playlist and an index past the end goes
     * back to 0.
     */
    public Playlist getCurrentPlaylist() {
        keepCurrentPlaylist();
        return playlists.get(playlistIndex);
    }

    private void keepCurrentPlaylist() {
        if (playlists.isEmpty()) {
            playlists.add(new Playlist(DEFAULT_PLAYLIST_TITLE));
        }
        if (playlistIndex >= playlists.size()) {
            playlistIndex = 0;
        }
    }

    public void createPlaylist(String title) {
        playlists.add(new Playlist(title));
        savePlaylists();
    }

    /**
     * Callers move playlistIndex first; this only keeps it inside the list.
     */
    public void deletePlaylist(int position) {
        playlists.remove(position);
        keepCurrentPlaylist();
        savePlaylists();
    }

    public void addTrack(Track track) {
        getCurrentPlaylist().tracks.add(track);
        savePlaylists();
    }

    /**
     * Removes the current playlist's first track with the same id; playlistTrackIndex is the
     * caller's to move.
     */
    public void removeTrack(Track track) {
        Iterator<Track> tracks = getCurrentPlaylist().tracks.iterator();
        while (tracks.hasNext()) {
            if (tracks.next().getId().equals(track.getId())) {
                tracks.remove();
                break;
            }
        }
        savePlaylists();
    }

    public void setPlaylistIndex(int playlistIndex) {
        this.playlistIndex = playlistIndex;
        savePlaylists();
    }

    public void setPlaylistTrackIndex(int playlistTrackIndex) {
        this.playlistTrackIndex = playlistTrackIndex;
        savePlaylists();
    }

    /**
     * Writes the playlists and both indexes to prefs. Callers that change the lists directly
     * (reorder, rename, restore) are saved by the next call here, at the latest when MainActivity
     * stops.
     */
    public void savePlaylists() {
        Playlists saved = new Playlists();
        saved.playlists.addAll(playlists);
        editor.putString("playlists", saved.serialize());
        editor.putInt("playlist_index", playlistIndex);
        editor.putInt("playlist_track_index", playlistTrackIndex);
        editor.apply();
    }

    // PLAYBACK

    public void onTrackPlayed(Track track) {
        currentTrack = track;
        editor.putInt("total_tracks_played", getTotalTracksPlayed() + 1);
        editor.apply();
    }

    public int getTotalTracksPlayed() {
        return prefs.getInt("total_tracks_played", 0);
    }

    /**
     * Set in prefs under "hasSharedOrReviewed" once the user picks an option of the share dialog.
     */
    public boolean hasSharedOrReviewed() {
        return prefs.getBoolean("hasSharedOrReviewed", false);
    }

    public void setTrackSource(int trackSource) {
        this.trackSource = trackSource;
    }

    public int getTrackSource() {
        return trackSource;
    }

    public boolean isLocalTrackSource() {
        return trackSource == 1;
    }

    public void setRepeat(boolean repeat) {
        this.repeat = repeat;
        editor.putBoolean("repeat", repeat);
        editor.apply();
    }

    public void setShuffle(boolean shuffle) {
        this.shuffle = shuffle;
        editor.putBoolean("shuffle", shuffle);
        editor.apply();
    }

    /**
     * Replaces the contents, not the list: adapters hold upNextTracks itself.
     */
    public void setUpNextTracks(List<Track> tracks) {
        upNextTracks.clear();
        upNextTracks.addAll(tracks);
    }

    public Uri getPlayableUri(String streamUrl) {
        return Uri.parse(streamUrl);
    }

    public boolean shouldProxyMedia() {
        return remoteConfig.getBoolean("shouldProxyMedia");
    }

    // TIMESTAMPS

    public void markTimestamp(String key) {
        editor.putLong(key, System.currentTimeMillis());
        editor.apply();
    }

    /**
     * Stale when the stamp is older than intervalKey's seconds; a key never marked is stale.
     */
    private boolean isStale(String key, String intervalKey) {
        return System.currentTimeMillis() - prefs.getLong(key, 0) > remoteConfig.getLong(intervalKey) * 1000;
    }

    public boolean isNativeAdStale(String key) {
        return isStale(key, "nativeAdRefreshInterval");
    }

    public boolean shouldRefreshMrectAd() {
        return isStale("mrect_ad_last_loaded", "mrectAdRefreshInterval");
    }

    public Date getArtworkCacheTime() {
        return new Date(prefs.getLong("artwork_cache_time", 0));
    }

    public void markArtworkCacheTime() {
        markTimestamp("artwork_cache_time");
    }

    // ADS

    public ViewBinder buildAdViewBinder() {
        return new ViewBinder.Builder(R.layout.native_ad_row)
                .titleId(R.id.native_ad_title)
                .textId(R.id.native_ad_text)
                .iconImageId(R.id.native_ad_icon_image)
                .mainImageId(R.id.native_ad_main_image)
                .build();
    }

    public RequestParameters buildNativeAdRequest() {
        return new RequestParameters.Builder().build();
    }

    public boolean isProUser() {
        return remoteConfig.getBoolean("isProUser");
    }

    public boolean isAdsHidden() {
        return remoteConfig.getBoolean("isAdsHidden");
    }
}
