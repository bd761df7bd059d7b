/* Stand-in for the Wearable data layer of Google Play services (not to be had here): a stored item,
 * addressed by a wear:// URI that carries its path. */
package com.google.android.gms.wearable;

import android.net.Uri;

public class DataItem {
    final String path;
    final DataMap dataMap;

    DataItem(String path, DataMap dataMap) {
        this.path = path;
        this.dataMap = dataMap;
    }

    public Uri getUri() {
        return Uri.parse("wear://" + DataLayer.LOCAL_NODE + path);
    }
}
