/* Stand-in for the Wearable data layer of Google Play services (not to be had here): an item read
 * as a map. */
package com.google.android.gms.wearable;

public class DataMapItem {
    private final DataMap dataMap;

    private DataMapItem(DataMap dataMap) {
        this.dataMap = dataMap;
    }

    public static DataMapItem fromDataItem(DataItem item) {
        return new DataMapItem(item.dataMap);
    }

    public DataMap getDataMap() {
        return dataMap;
    }
}
