/*
 * Adds each name/value pair of the remote config JSON under scWebHeaders to every outgoing
 * request, replacing headers of the same name, then continues the chain. Errors are logged to
 * Crashlytics and the request goes on with the headers set so far.
 */
package io.caldelia.Util.api;

import com.crashlytics.android.Crashlytics;

import io.caldelia.Util.AppSettings;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

public class WebHeadersInterceptor implements Interceptor {

    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException {
        Request.Builder requestBuilder = chain.request().newBuilder();
        JSONObject headers = AppSettings.parseJsonObject( AppSettings.getInstance().remoteConfig.getString("scWebHeaders") );

        // Add the headers
        try {
            for ( int i = 0; i < headers.names().length(); i++ ) {
                String name = headers.names().getString(i);
                // Remove then add, so the configured value replaces an existing header rather than
                // duplicating it.
                requestBuilder.removeHeader(name);
                requestBuilder.addHeader(name, headers.getString(name) );
            }
        }
        catch (Exception e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        }

        return chain.proceed(requestBuilder.build());
    }
}
