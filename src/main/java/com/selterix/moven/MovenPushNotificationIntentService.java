package com.selterix.moven;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;

/**
 * This {@code IntentService} does the actual handling of the push notification.
 * It passes the intent extras to {@code MovenNotifier}.
 */
public class MovenPushNotificationIntentService extends IntentService {
    /**
     * Id of the notification that will be displayed
     */
    public static final int NOTIFICATION_ID = 1;

    /**
     * The name passed to IntentService names its worker thread.
     */
    public MovenPushNotificationIntentService() {
        super("MovenPushNotificationIntentService");
    }


    @Override
    protected void onHandleIntent(Intent intent) {

        Bundle extras = intent.getExtras();
        // A new notifier is built for each intent, with this service as its Context.
        MovenNotifierInterface movenNotifierInterface = new MovenNotifier(this);
        // The partner-branch setting becomes the location-request flag. getExtras() returns null
        // when the intent carries no extras.
        movenNotifierInterface.sendNotification(extras, movenNotifierInterface.isPartnerBranchEnabled());
        // Releases the wake lock the receiver took in startWakefulService.
        MovenPushNotificationReceiver.completeWakefulIntent(intent);
    }


}
