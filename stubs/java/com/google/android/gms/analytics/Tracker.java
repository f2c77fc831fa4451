// Stand-in for Google Analytics' Tracker: keeps the last hits in a list and logs them; sends nothing.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Sends no hits, unlike Google Analytics; it logs each one with its tracking id and screen name
 * and keeps the latest 50.
 */
public class Tracker {

    private static final int MAX_HITS = 50;

    public final List<Map<String, String>> hits = new ArrayList<>();

    private final String trackingId;
    private String screenName;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void send(Map<String, String> params) {
        Map<String, String> hit = new HashMap<>(params);
        hit.put("&tid", trackingId);
        if (screenName != null) {
            hit.put("&cd", screenName);
        }
        if (hits.size() == MAX_HITS) {
            hits.remove(0);
        }
        hits.add(hit);
        Log.i("Tracker", "send " + hit);
    }
}
