/* Stand-in for Google Analytics v3 (an analytics service, not to be had here): logs each hit with
 * the fields set on the tracker. */
package com.google.analytics.tracking.android;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class Tracker {
    private final Map<String, String> fields = new HashMap<String, String>();

    Tracker(String trackingId) {
        fields.put(Fields.TRACKING_ID, trackingId);
    }

    public void set(String key, String value) {
        fields.put(key, value);
    }

    public void send(Map<String, String> hit) {
        Map<String, String> all = new HashMap<String, String>(fields);
        all.putAll(hit);
        Log.i("GoogleAnalytics", "hit " + all);
    }
}
