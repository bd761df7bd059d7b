/* Stand-in for the Wearable data layer of Google Play services (not to be had here): the events
 * delivered together. */
package com.google.android.gms.wearable;

import java.util.Iterator;
import java.util.List;

public class DataEventBuffer implements Iterable<DataEvent> {
    private final List<DataEvent> events;

    DataEventBuffer(List<DataEvent> events) {
        this.events = events;
    }

    @Override
    public Iterator<DataEvent> iterator() {
        return events.iterator();
    }
}
