/*
 * Runs related-track and by-URL lookups through a second Retrofit client whose base URL, headers
 * and client_id come from separate remote config keys. loadRelated builds its query from the
 * caller's arguments and the relatedQueryParams JSON, and each setting falls back on its own when
 * missing. A track without an id goes to TrackApi's default list instead.
 */
package io.caldelia.Util.api;

import android.content.Context;

import com.crashlytics.android.Crashlytics;

import io.caldelia.AppController;
import io.caldelia.Model.CallbackWithCommand;
import io.caldelia.Model.Command;
import io.caldelia.Model.Track;
import io.caldelia.Model.TracksResponse;
import io.caldelia.Util.AppSettings;

import java.util.HashMap;
import java.util.Map;

import okhttp3.OkHttpClient;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.QueryMap;
import retrofit2.http.Url;

/**
 * Built on first use of the class from scWebApiUrl, with WebHeadersInterceptor as its only
 * interceptor.
 */
public class WebApi {

    // This is the Retrofit Instance....
    private static final Retrofit retrofit = new Retrofit.Builder()
        .baseUrl( AppSettings.getInstance().remoteConfig.getString("scWebApiUrl") )
        .addConverterFactory( GsonConverterFactory.create() )
        .client( createHttpClient() )
        .build();

    // This is the service...
    private static final RelatedService webService = retrofit.create(RelatedService.class);

    /**
     * Create HTTP Client
     */
    private static OkHttpClient createHttpClient() {
        OkHttpClient.Builder httpClientBuilder = new OkHttpClient.Builder();
        httpClientBuilder.addInterceptor(new WebHeadersInterceptor()); // Add headers

        return httpClientBuilder.build();
    }


    public static RelatedService getWebService() {
        return webService;
    }

    public interface RelatedService {
        /**
         * A field in an interface is static and final, so this context is fetched once, when the
         * interface is first initialised.
         */
        Context appContext = AppController.getInstance().getApplicationContext();

        @GET("/tracks/{track_id}/related")
        Call<TracksResponse> getRelatedTracks(@Path("track_id") String trackId, @QueryMap Map<String, String> queries );

        /**
         * No query map here, so no client_id is added to this URL.
         */
        @GET
        Call<TracksResponse> getByUrl( @Url String url );
    }




    /**
     * Default query parameters for every web API request.
     */
    public static HashMap<String, String> defaultParams() {
        HashMap<String, String> params = new HashMap<>();
        params.put("client_id", AppSettings.getInstance().remoteConfig.getString("scWebClientId") );

        return params;
    }


    /**
     * Load the related tracks of a track.
     */
    public static void loadRelated(Track track, String limit, String offset, String adUrn, final Command<TracksResponse> command) {
        if (track.getId() != null) {
            HashMap<String, String> params = defaultParams();

            String appVersion = null;
            String anonUserId = null;
            // These defaults apply when the config lacks a setting: no anon_user_id, no
            // app_version and a limit of 30.
            String trackLimit = "30";

            JSONObject settings = AppSettings.parseJsonObject( AppSettings.getInstance().remoteConfig.getString("relatedQueryParams") );
            // Each setting is read in its own try block, so a missing or mistyped key skips only
            // that setting; its JSONException is logged to Crashlytics.
            if (settings.length() > 0) {
                // If anon_user_id enabled
                try { anonUserId = settings.getBoolean("anon_user_id") ? AppSettings.getInstance().sessionId : null; }
                catch(JSONException e) { Crashlytics.logException(e); e.printStackTrace(); }

                // if app_version inserted...
                try {
                    if ( settings.getString("app_version").length() > 0) {
                        appVersion = settings.getString("app_version");
                        params.put( "app_version", settings.getString("app_version") );
                    }
                }
                catch (JSONException e) { Crashlytics.logException(e); e.printStackTrace(); }

                // Default track limit
                try { trackLimit = Integer.toString( settings.getInt("limit") ); }
                catch (JSONException e) { Crashlytics.logException(e); e.printStackTrace(); }
            }

            // Insert anonymous tracking
            if (anonUserId != null) {
                // anonUserId only acts as a switch; the value sent is the current sessionId.
                params.put("anon_user_id", AppSettings.getInstance().sessionId);
            }
            // A caller's limit overrides the config, e.g. a null limit with config limit 50 sends
            // "50". A null offset sends "0".
            params.put("limit", (limit == null ? trackLimit : limit) );
            params.put("offset", (offset == null ? "0" : offset) );
            params.put("linked_partitioning", "1");
            if (appVersion != null) {
                params.put("app_version", appVersion);
            }
            if (adUrn != null) {
                params.put("query_urn", adUrn);
            }

            getWebService().getRelatedTracks(track.getId(), params).enqueue( new CallbackWithCommand<>(command) );
        }
        else {
            // Without a track id there is nothing to relate to, so the default track list loads
            // instead.
            TrackApi.loadDefaultTracks(command);
        }
    }

    /**
     * Load tracks by a url.
     */
    public static void loadUrlTracks(String url, Command<TracksResponse> command) {
        getWebService().getByUrl(url).enqueue( new CallbackWithCommand<>(command) );
    }


}
