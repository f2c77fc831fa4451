/*
 * Sends the app's track queries through one Retrofit client whose base URL, headers and client_id
 * come from remote config, and hands each parsed response asynchronously to a Command. Every
 * public loader starts from defaultParams, adds its own query keys and enqueues one call on the
 * shared service. loadGenre and loadGenrePreview can send the trending key to the charts endpoint,
 * and loadRelated picks the station endpoint or WebApi by config. When station loading fails or
 * comes back empty, loadDefaultTracks serves the first genre's tracks, from the cache or by
 * loading that genre.
 */
package io.caldelia.Util.api;

import io.caldelia.Model.CallbackWithCommand;
import io.caldelia.Model.Command;
import io.caldelia.Model.Genre;
import io.caldelia.Model.StationsResponse;
import io.caldelia.Model.Track;
import io.caldelia.Model.TracksResponse;
import io.caldelia.Util.AppSettings;

import java.util.HashMap;
import java.util.Map;

import okhttp3.OkHttpClient;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.QueryMap;
import retrofit2.http.Url;

/**
 * The static fields are built when the class is first used, so remote config must hold scApiUrl by
 * then; the URL and client stay fixed afterwards.
 */
public class TrackApi {

    // Current Retrofit Instance
    private static final Retrofit retrofit = new Retrofit.Builder()
        .baseUrl( AppSettings.getInstance().remoteConfig.getString("scApiUrl") )
        .addConverterFactory( GsonConverterFactory.create() )
        .client( createHttpClient() )
        .build();

    // Track service...
    private static final TrackService trackService = retrofit.create(TrackService.class);

    private static OkHttpClient createHttpClient() {
        OkHttpClient.Builder httpClientBuilder = new OkHttpClient.Builder();
        httpClientBuilder.addInterceptor(new ApiHeadersInterceptor()); // Add headers
        return httpClientBuilder.build();
    }

    public static TrackService getTrackService() {
        return trackService;
    }

    /**
     * Each path starts with a slash, so Retrofit resolves it from the host root of the base URL
     * and drops any path the base URL carries.
     */
    public interface TrackService {
        @GET("/search/tracks")
        Call<TracksResponse> searchTracks( @QueryMap Map<String, String> data );

        @GET("/suggestions/tracks/popular/music")
        Call<TracksResponse> getPopularTracks( @QueryMap Map<String, String> data );

        @GET("/stations/{urn}/station_and_tracks")
        Call<StationsResponse> getStationAndTracks( @Path("urn") String urn, @QueryMap Map<String, String> data );

        @GET("/suggestions/tracks/categories/{genre}")
        Call<TracksResponse> getCategoryTracks( @Path("genre") String genreKey, @QueryMap Map<String, String> data );

        @GET("/charts")
        Call<StationsResponse> getChartStations( @QueryMap Map<String, String> data );

        @GET
        Call<TracksResponse> getTracksByUrl( @Url String url, @QueryMap Map<String, String> data );
    }


    /**
     * Default query parameters for every API request.
     */
    public static HashMap<String, String> defaultParams() {
        // A new map on each call lets every caller add its own keys without touching another
        // request's parameters.
        HashMap<String, String> params = new HashMap<>();
        params.put("client_id", AppSettings.getInstance().remoteConfig.getString("scClientId") );

        return params;
    }

    /**
     * Perform a search request.
     */
    public static void search(String query, String limit, String offset, String adUrn, Command<TracksResponse> command) {
        HashMap<String, String> params = defaultParams();
        params.put("q", query);

        // Add the limit
        if (limit == null) {
            // A null limit takes the configured default, e.g. a config value of 20 becomes the
            // string "20".
            limit = Long.toString( AppSettings.getInstance().remoteConfig.getLong("scSearchResultsLimit") );
        }
        params.put("limit", limit);

        // offset and query_urn are sent only when given; null leaves them out of the query.
        if (offset != null) { params.put("offset", offset); }
        if (adUrn != null) { params.put("query_urn", adUrn); }
        getTrackService().searchTracks(params).enqueue( new CallbackWithCommand<>(command) );
    }

    /**
     * Fetch tracks for a category.
     */
    public static void loadGenre(Genre genre, String limit, String nextUrl, Command<TracksResponse> command) {
        // With top charts enabled, the trending key ignores limit and nextUrl and loads the chart
        // station tracks instead.
        if ( AppSettings.getInstance().remoteConfig.getBoolean("useTopCharts")
         && genre.genreKey.equals("sctrending") ) {
            loadTopCharts(command);
        }
        else {
            HashMap<String, String> params = defaultParams();

            // Set the limit
            if (limit == null) {
                limit = Long.toString( AppSettings.getInstance().remoteConfig.getLong("scGenreResultsLimit") );
            }
            params.put("limit", limit);
            params.put("tracking_tag", AppSettings.getInstance().remoteConfig.getString("scTrackingTag") );

            // nextUrl travels as a query parameter named next, not as the request URL. Below, the
            // trending key goes to the popular endpoint and every other key becomes the path
            // segment of the category endpoint.
            if (nextUrl != null) { params.put("next", nextUrl); }

            (genre.genreKey.equals("sctrending")
                ? getTrackService().getPopularTracks(params)
                : getTrackService().getCategoryTracks(genre.genreKey, params)
            ).enqueue( new CallbackWithCommand<>(command) );
        }
    }


    /**
     * Fetch tracks from a url with the default params.
     */
    public static void loadUrlTracks(String url, Command<TracksResponse> command) {
        getTrackService().getTracksByUrl(url, defaultParams() ).enqueue( new CallbackWithCommand<>(command) );
    }


    /**
     * Load a preview of the genre.
     */
    public static void loadGenrePreview(String genreKey, Command<TracksResponse> command) {
        if ( AppSettings.getInstance().remoteConfig.getBoolean("useTopCharts")
         && genreKey.equals("sctrending") ) {
            loadTopCharts(command);
        }
        else {
            HashMap<String, String> params = defaultParams();
            // A preview asks for two tracks and takes no limit or paging from the caller.
            params.put("limit", "2");
            params.put("tracking_tag", AppSettings.getInstance().remoteConfig.getString("scTrackingTag") );

            (genreKey.equals("sctrending")
                ? getTrackService().getPopularTracks(params)
                : getTrackService().getCategoryTracks(genreKey, params)
            ).enqueue( new CallbackWithCommand<>(command) );
        }
    }

    /**
     * Fetch the top music charts from the API.
     */
    private static void loadTopCharts(Command<TracksResponse> command) {
        HashMap<String, String> params = defaultParams();
        params.put("type", "top");
        params.put("genre", "all-music");

        // command runs only for a response with a non-null body; onFailure is empty.
        getTrackService().getChartStations(params).enqueue( new Callback<StationsResponse>() {
            @Override
            public void onResponse(Call<StationsResponse> call, Response<StationsResponse> response) {
                if (command != null && response != null && response.body() != null) {
                    command.execute( response.body().tracks );
                }
            }

            @Override
            public void onFailure(Call<StationsResponse> call, Throwable t) {
            }
        });
    }

    /**
     * Handle the Loading of related tracks.
     * Based on the remote config's related endpoint method, we load from the station api or
     * from the web api.
     */
    public static void loadRelated(Track track, String limit, String offset, String adUrn, Command<TracksResponse> command) {
        // The config value is cast to int: 0 loads the station tracks, while 1 and every other
        // value go to WebApi, e.g. 2 also uses the web API.
        switch( (int) AppSettings.getInstance().remoteConfig.getLong("relatedEndpointMethod") ) {
            case 0:
                loadStationTracks(track, command);
                break;

            case 1: default:
                WebApi.loadRelated(track, limit, offset, adUrn, command);
                break;
        }
    }

    /**
     * Load the track's stations tracks.
     */
    private static void loadStationTracks(Track track, final Command<TracksResponse> command) {
        HashMap<String, String> params = defaultParams();

        // The track's station URN is the path segment; only the default parameters are sent.
        getTrackService().getStationAndTracks(track.getStationUrn(), params).enqueue( new Callback<StationsResponse>() {
            @Override
            public void onResponse(Call<StationsResponse> call, Response<StationsResponse> response) {
                // Any exception in this block, from reading the body or from command itself, also
                // ends in the default list.
                try {
                    // Fall back to the default tracks when the response is empty
                    if (response.body() == null
                    || response.body().tracks == null
                    || response.body().tracks.collection == null
                    || response.body().tracks.collection.isEmpty() ) {
                        loadDefaultTracks(command);
                    }
                    else if (command != null) {
                        // Handle Response
                        command.execute( response.body().tracks );
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                    loadDefaultTracks(command);
                }
            }

            @Override
            public void onFailure(Call<StationsResponse> call, Throwable t) {
                // A failed station call falls back the same way as an empty one.
                loadDefaultTracks(command);
            }
        });
    }

    /**
     * Handle loading the default track list.
     * Falls back to the first genre's tracks, taken from the cache when available.
     */
    public static void loadDefaultTracks(final Command<TracksResponse> command) {
        // The first entry of genres decides the default list, so genres must not be empty here.
        Genre genre = AppSettings.getInstance().genres.get(0);
        if ( AppSettings.getInstance().trackResponseCache.containsKey(genre.cacheKey) ) {
            // The cached tracks are added to a fresh response instead of handing the cached object
            // itself to the caller.
            TracksResponse response = new TracksResponse();
            response.collection.addAll( AppSettings.getInstance().trackResponseCache.get(genre.cacheKey).collection );
            if (command != null) command.execute(response);
        }
        else {
            // On a cache miss the genre loads with its default limit and no paging; with top
            // charts enabled and a trending first genre, this goes to the charts endpoint. The
            // wrapper only guards against a null command.
            loadGenre(genre, null, null, new Command<TracksResponse>() {
                @Override
                public void execute(TracksResponse response) {
                    if (command != null) command.execute(response);
                }
            });
        }
    }



}
