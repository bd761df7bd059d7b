package com.selterix.moven;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * This {@code MovenPushNotificationReceiver} receives the push notification.
 * Sets proper flags before forwarding to {@code MovenPushNotificationIntentService}
 */
public class MovenPushNotificationReceiver extends WakefulBroadcastReceiver {

    public MovenPushNotificationReceiver() {

    }

    @Override
    public void onReceive(Context context, Intent intent) {

        // Lets the broadcast reach the app even while it is in the stopped state.
        intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);

        // Start the service, keeping the device awake while it is launching.
        ComponentName comp =
                new ComponentName(context.getPackageName(),
                        MovenPushNotificationIntentService.class.getName());

        // The incoming intent, extras included, is retargeted at the intent service in this
        // package and started with it.
        startWakefulService(context, intent.setComponent(comp));
        // Reports the broadcast as handled.
        setResultCode(Activity.RESULT_OK);
    }

}
