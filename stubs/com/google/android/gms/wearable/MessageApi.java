/* Stand-in for the Wearable data layer of Google Play services (not to be had here): sends messages
 * and registers message listeners. */
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;

public class MessageApi {
    public interface MessageListener {
        void onMessageReceived(MessageEvent messageEvent);
    }

    public interface SendMessageResult extends Result {
    }

    public PendingResult<SendMessageResult> sendMessage(GoogleApiClient client, String nodeId, String path, byte[] data) {
        return new PendingResult<SendMessageResult>(DataLayer.send(nodeId, path, data));
    }

    public void addListener(GoogleApiClient client, MessageListener listener) {
        DataLayer.addListener(listener);
    }

    public void removeListener(GoogleApiClient client, MessageListener listener) {
        DataLayer.removeListener(listener);
    }
}
