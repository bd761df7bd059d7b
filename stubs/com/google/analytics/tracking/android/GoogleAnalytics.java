/* Stand-in for Google Analytics v3 (an analytics service, not to be had here): hands out trackers
 * that log the hits they are given. */
package com.google.analytics.tracking.android;

import android.content.Context;

public class GoogleAnalytics {
    private static final GoogleAnalytics instance = new GoogleAnalytics();

    public static GoogleAnalytics getInstance(Context context) {
        return instance;
    }

    public Tracker getTracker(String trackingId) {
        return new Tracker(trackingId);
    }
}
