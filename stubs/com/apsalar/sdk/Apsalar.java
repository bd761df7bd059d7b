/* Stand-in for the Apsalar SDK (an analytics service, not to be had here): logs the session and
 * the events it is given. */
package com.apsalar.sdk;

import android.content.Context;
import android.util.Log;

import java.util.Arrays;

public class Apsalar {
    private static final String TAG = "Apsalar";

    public static void setFBAppId(String fbAppId) {
        Log.i(TAG, "fb app id " + fbAppId);
    }

    public static void startSession(Context context, String apiKey, String secret) {
        Log.i(TAG, "session started for " + apiKey);
    }

    public static void unregisterApsalarReceiver() {
        Log.i(TAG, "receiver unregistered");
    }

    public static void event(String name, Object... args) {
        Log.i(TAG, "event " + name + " " + Arrays.toString(args));
    }
}
