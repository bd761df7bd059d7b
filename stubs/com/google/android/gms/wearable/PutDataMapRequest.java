/* Stand-in for the Wearable data layer of Google Play services (not to be had here): a data item
 * being built. */
package com.google.android.gms.wearable;

public class PutDataMapRequest {
    private final String path;
    private final DataMap dataMap = new DataMap();

    private PutDataMapRequest(String path) {
        this.path = path;
    }

    public static PutDataMapRequest create(String path) {
        return new PutDataMapRequest(path);
    }

    public DataMap getDataMap() {
        return dataMap;
    }

    public PutDataRequest asPutDataRequest() {
        DataMap copy = new DataMap();
        copy.values.putAll(dataMap.values);
        return new PutDataRequest(path, copy);
    }
}
