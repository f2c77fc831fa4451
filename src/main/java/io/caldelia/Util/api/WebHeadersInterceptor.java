package io.caldelia.Util.api;

import com.crashlytics.android.Crashlytics;

import io.caldelia.Util.AppSettings;

import java.io.IOException;

import okhttp3.ab;
import okhttp3.t;
import okhttp3.z;

import org.json.JSONObject;

public class WebHeadersInterceptor implements t {

    @Override
    public ab a(t.a_2 chain) throws IOException {
        z.a_2 requestBuilder = chain.a().e();
        // Parsed per request, so "scWebHeaders" changes apply to the next call.
        JSONObject headers = AppSettings.parseJsonObject( AppSettings.getInstance().remoteConfig.getString("scWebHeaders") );

        // Add the headers
        try {
            // An empty object gives names() == null. The exception is logged to Crashlytics and
            // the request proceeds with whatever headers were already set.
            for ( int i = 0; i < headers.names().length(); i++ ) {
                String name = headers.names().getString(i);
                requestBuilder.a(name);
                requestBuilder.b(name, headers.getString(name) );
            }
        }
        catch (Exception e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        }

        return chain.a(requestBuilder.a());
    }
}
