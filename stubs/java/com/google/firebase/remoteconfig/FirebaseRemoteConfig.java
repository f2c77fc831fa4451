// Stand-in for Firebase Remote Config's FirebaseRemoteConfig: values come from the defaults; fetch completes at once with them.
package com.google.firebase.remoteconfig;

import android.content.res.XmlResourceParser;

import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;

import org.xmlpull.v1.XmlPullParser;

import java.util.HashMap;
import java.util.Map;

/**
 * Serves only the defaults: fetch contacts no server and completes at once, and activateFetched
 * only reports whether a fetch came since its last call. getBoolean treats only "true", in any
 * case, as true, whereas Remote Config also accepts values such as "1", "yes" and "on".
 */
public class FirebaseRemoteConfig {

    private static FirebaseRemoteConfig instance;

    private final Map<String, String> values = new HashMap<>();
    private boolean fetched;

    public static FirebaseRemoteConfig getInstance() {
        if (instance == null) {
            instance = new FirebaseRemoteConfig();
        }
        return instance;
    }

    public String getString(String key) {
        String value = values.get(key);
        return value == null ? "" : value;
    }

    public long getLong(String key) {
        try {
            return Long.parseLong(getString(key).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public double getDouble(String key) {
        try {
            return Double.parseDouble(getString(key).trim());
        } catch (NumberFormatException e) {
            return 0.0;
        }
    }

    public boolean getBoolean(String key) {
        return Boolean.parseBoolean(getString(key).trim());
    }

    public void setDefaults(Map<String, Object> defaults) {
        for (Map.Entry<String, Object> entry : defaults.entrySet()) {
            values.put(entry.getKey(), String.valueOf(entry.getValue()));
        }
    }

    /**
     * Reads a defaults XML resource: defaultsMap / entry / key, value.
     */
    public void setDefaults(int resourceId) {
        XmlResourceParser parser = FirebaseApp.getInstance().getApplicationContext().getResources().getXml(resourceId);
        try {
            String tag = null;
            String key = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    tag = parser.getName();
                    if ("value".equals(tag)) {
                        values.put(key, "");
                    }
                } else if (event == XmlPullParser.TEXT && "key".equals(tag)) {
                    key = parser.getText();
                } else if (event == XmlPullParser.TEXT && "value".equals(tag)) {
                    values.put(key, parser.getText());
                } else if (event == XmlPullParser.END_TAG) {
                    tag = null;
                }
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            parser.close();
        }
    }

    public Task<Void> fetch(long cacheExpirationSeconds) {
        fetched = true;
        return new Task<Void>(null, null);
    }

    /**
     * True when a fetch since the last call has been activated; the fetched values are the defaults.
     */
    public boolean activateFetched() {
        boolean activated = fetched;
        fetched = false;
        return activated;
    }
}
