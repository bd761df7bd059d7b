/* Stand-in for the Wearable data layer of Google Play services (not to be had here): a message
 * delivered to a listener. */
package com.google.android.gms.wearable;

public class MessageEvent {
    private final String path;
    private final byte[] data;

    MessageEvent(String path, byte[] data) {
        this.path = path;
        this.data = data;
    }

    public String getPath() {
        return path;
    }

    public byte[] getData() {
        return data;
    }
}
