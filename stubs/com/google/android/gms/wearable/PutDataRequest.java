/* Stand-in for the Wearable data layer of Google Play services (not to be had here): a data item
 * ready to be put. */
package com.google.android.gms.wearable;

public class PutDataRequest {
    final String path;
    final DataMap dataMap;

    PutDataRequest(String path, DataMap dataMap) {
        this.path = path;
        this.dataMap = dataMap;
    }
}
