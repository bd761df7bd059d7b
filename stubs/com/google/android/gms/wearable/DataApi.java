/* Stand-in for the Wearable data layer of Google Play services (not to be had here): puts items and
 * registers item listeners. As with the real client, a put needs a connected client. */
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;

public class DataApi {
    public interface DataListener {
        void onDataChanged(DataEventBuffer dataEvents);
    }

    public interface DataItemResult extends Result {
        DataItem getDataItem();
    }

    public PendingResult<DataItemResult> putDataItem(GoogleApiClient client, PutDataRequest request) {
        if (!client.isConnected()) {
            throw new IllegalStateException("GoogleApiClient is not connected yet.");
        }
        return new PendingResult<DataItemResult>(DataLayer.put(request));
    }

    public void addListener(GoogleApiClient client, DataListener listener) {
        DataLayer.addListener(listener);
    }

    public void removeListener(GoogleApiClient client, DataListener listener) {
        DataLayer.removeListener(listener);
    }
}
