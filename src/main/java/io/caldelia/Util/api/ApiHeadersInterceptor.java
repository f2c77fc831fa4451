package io.caldelia.Util.api;

import io.caldelia.Util.AppSettings;

import java.io.IOException;

import okhttp3.ab;
import okhttp3.t;
import okhttp3.z;

import org.json.JSONObject;

public class ApiHeadersInterceptor implements t {

    @Override
    public ab a(t.a_2 chain) throws IOException {
        z.a_2 requestBuilder = chain.a().e();
        // Config is parsed on every request, so header changes apply without rebuilding the
        // client.
        JSONObject headers = AppSettings.parseJsonObject( AppSettings.getInstance().remoteConfig.getString("scHeaders") );

        // Add the headers
        try {
            // For an empty object, names() returns null. The catch below then sends the request
            // unchanged. Headers set before a failing entry are kept.
            for ( int i = 0; i < headers.names().length(); i++ ) {
                String name = headers.names().getString(i);
                requestBuilder.a(name);
                requestBuilder.b(name, headers.getString(name) );
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return chain.a(requestBuilder.a());
    }
}
