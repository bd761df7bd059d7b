/* Stand-in for the Wearable data layer of Google Play services (not to be had here): a message
 * delivered to a listener. */
package com.google.android.gms.wearable;

public class MessageEvent {
    private final String sourceNodeId;
    private final String path;
    private final byte[] data;

    MessageEvent(String sourceNodeId, String path, byte[] data) {
        this.sourceNodeId = sourceNodeId;
        this.path = path;
        this.data = data;
    }

    public String getSourceNodeId() {
        return sourceNodeId;
    }

    public String getPath() {
        return path;
    }

    public byte[] getData() {
        return data;
    }
}
