/* Stand-in for Google Analytics v3 (an analytics service, not to be had here): builds a hit. */
package com.google.analytics.tracking.android;

import java.util.HashMap;
import java.util.Map;

public class MapBuilder {
    private final Map<String, String> hit = new HashMap<String, String>();

    public static MapBuilder createEvent(String category, String action, String label, Long value) {
        MapBuilder builder = new MapBuilder();
        builder.hit.put(Fields.HIT_TYPE, "event");
        builder.hit.put(Fields.EVENT_CATEGORY, category);
        builder.hit.put(Fields.EVENT_ACTION, action);
        builder.hit.put(Fields.EVENT_LABEL, label);
        builder.hit.put(Fields.EVENT_VALUE, value == null ? null : value.toString());
        return builder;
    }

    public Map<String, String> build() {
        return hit;
    }
}
