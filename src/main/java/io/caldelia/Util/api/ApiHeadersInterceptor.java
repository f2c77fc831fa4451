/*
 * Copies every name/value pair of the JSON object under remote config key scHeaders onto each
 * outgoing request, then passes the request on down the OkHttp chain. The config is read and
 * parsed again on every request.
 */
package io.caldelia.Util.api;

import io.caldelia.Util.AppSettings;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

public class ApiHeadersInterceptor implements Interceptor {

    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException {
        Request.Builder requestBuilder = chain.request().newBuilder();
        JSONObject headers = AppSettings.parseJsonObject( AppSettings.getInstance().remoteConfig.getString("scHeaders") );

        // Add the headers
        try {
            for ( int i = 0; i < headers.names().length(); i++ ) {
                String name = headers.names().getString(i);
                // Removing first makes the configured value replace any existing header of that
                // name rather than add a second one.
                requestBuilder.removeHeader(name);
                requestBuilder.addHeader(name, headers.getString(name) );
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return chain.proceed(requestBuilder.build());
    }
}
