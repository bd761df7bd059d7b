/* Stand-in for the Wearable data layer of Google Play services (not to be had here): one layer per
 * process, shared by every client. A put whose content differs from the stored item stores it and
 * delivers one changed event to each listener; an unchanged put delivers nothing. Deliveries run on
 * the calling thread. */
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class DataLayer {
    static final String LOCAL_NODE = "local";
    static final Node PEER = new Node("peer", "Moven peer");

    private static final Map<String, DataMap> items = new HashMap<String, DataMap>();
    private static final List<Object> listeners = new ArrayList<Object>();

    private DataLayer() {
    }

    static synchronized void addListener(Object listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    static synchronized void removeListener(Object listener) {
        listeners.remove(listener);
    }

    private static synchronized List<Object> listeners() {
        return new ArrayList<Object>(listeners);
    }

    static DataApi.DataItemResult put(PutDataRequest request) {
        final DataItem item = new DataItem(request.path, request.dataMap);
        boolean changed;
        synchronized (DataLayer.class) {
            changed = !request.dataMap.equals(items.put(request.path, request.dataMap));
        }
        if (changed) {
            for (Object listener : listeners()) {
                if (listener instanceof DataApi.DataListener) {
                    ((DataApi.DataListener) listener).onDataChanged(new DataEventBuffer(
                            Collections.singletonList(new DataEvent(DataEvent.TYPE_CHANGED, item))));
                }
            }
        }
        return new DataApi.DataItemResult() {
            public DataItem getDataItem() {
                return item;
            }

            public Status getStatus() {
                return Status.SUCCESS;
            }
        };
    }

    static MessageApi.SendMessageResult send(String nodeId, String path, byte[] data) {
        MessageEvent event = new MessageEvent(path, data);
        for (Object listener : listeners()) {
            if (listener instanceof MessageApi.MessageListener) {
                ((MessageApi.MessageListener) listener).onMessageReceived(event);
            }
        }
        return new MessageApi.SendMessageResult() {
            public Status getStatus() {
                return Status.SUCCESS;
            }
        };
    }
}
