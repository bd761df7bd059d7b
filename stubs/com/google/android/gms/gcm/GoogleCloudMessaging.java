/* Stand-in for Google Cloud Messaging (not to be had here): registering hands out a new token. */
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {
    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging();
    }

    public String register(String... senderIds) throws IOException {
        if (senderIds.length == 0 || senderIds[0].isEmpty()) {
            throw new IOException("MISSING_SENDER");
        }
        return "gcm-" + senderIds[0] + "-" + UUID.randomUUID();
    }
}
