package io.caldelia.Util.api;

import android.content.Context;

import b.b.f;
import b.b.s;
import b.b.u;
import b.m;

import com.crashlytics.android.Crashlytics;

import io.caldelia.AppController;
import io.caldelia.Model.CallbackWithCommand;
import io.caldelia.Model.Command;
import io.caldelia.Model.Track;
import io.caldelia.Model.TracksResponse;
import io.caldelia.Util.AppSettings;

import java.util.HashMap;
import java.util.Map;

import okhttp3.w;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Like TrackApi, the base URL and client are fixed from remote config when the class is first
 * loaded.
 */
public class WebApi {

    // This is the Retrofit Instance....
    private static final m retrofit = new m.a_2()
        .a( AppSettings.getInstance().remoteConfig.getString("scWebApiUrl") )
        .a( b.a.a.a_2.a() )
        .a( createHttpClient() )
        .a();

    // This is the service...
    private static final RelatedService webService = retrofit.a(RelatedService.class);

    /**
     * Create HTTP Client
     */
    private static w createHttpClient() {
        w.a_2 httpClientBuilder = new w.a_2();
        httpClientBuilder.a(new WebHeadersInterceptor()); // Add headers

        return httpClientBuilder.a();
    }


    public static RelatedService getWebService() {
        return webService;
    }

    public interface RelatedService {
        Context appContext = AppController.getInstance().getApplicationContext();

        @f(a = "/tracks/{track_id}/related")
        b.b_2<TracksResponse> getRelatedTracks(@s(a = "track_id") String trackId, @u Map<String, String> queries );

        @f
        b.b_2<TracksResponse> getByUrl( @b.b.w String url );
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
        // A track without an id skips the request and gets the default tracks instead.
        if (track.getId() != null) {
            HashMap<String, String> params = defaultParams();

            String appVersion = null;
            String anonUserId = null;
            // Used when neither the limit argument nor the config supplies one.
            String trackLimit = "30";

            JSONObject settings = AppSettings.parseJsonObject( AppSettings.getInstance().remoteConfig.getString("relatedQueryParams") );
            // Each key is read in its own try. A missing or mistyped key is logged and only that
            // key falls back, while the others still apply.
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
                params.put("anon_user_id", AppSettings.getInstance().sessionId);
            }
            // An explicit limit argument wins over the config limit. A missing offset is sent as
            // "0".
            params.put("limit", (limit == null ? trackLimit : limit) );
            params.put("offset", (offset == null ? "0" : offset) );
            params.put("linked_partitioning", "1");
            if (appVersion != null) {
                params.put("app_version", appVersion);
            }
            if (adUrn != null) {
                params.put("query_urn", adUrn);
            }

            getWebService().getRelatedTracks(track.getId(), params).a( new CallbackWithCommand<>(command) );
        }
        else {
            TrackApi.loadDefaultTracks(command);
        }
    }

    /**
     * Load tracks by a url.
     */
    public static void loadUrlTracks(String url, Command<TracksResponse> command) {
        getWebService().getByUrl(url).a( new CallbackWithCommand<>(command) );
    }


}
