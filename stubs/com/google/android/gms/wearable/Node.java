/* Stand-in for the Wearable data layer of Google Play services (not to be had here): a device on the
 * data layer. */
package com.google.android.gms.wearable;

public class Node {
    private final String id;
    private final String displayName;

    Node(String id, String displayName) {
        this.id = id;
        this.displayName = displayName;
    }

    public String getId() {
        return id;
    }

    public String getDisplayName() {
        return displayName;
    }
}
