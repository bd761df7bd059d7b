/*
 * Contract through which the push service and MovenLocationListener reach the notifier: dispatch
 * an incoming bundle, wait for a location fix if needed, then post the notification.
 */
package com.selterix.moven;

import android.os.Bundle;

public interface MovenNotifierInterface {

    void executeLooper();

    void processLocationAndNotification(Bundle extras);

    void saveLocation(String transactionId, Double latitude, Double longitude);

    void sendTxnNotification(Bundle extras);

    /**
     * The service passes isPartnerBranchEnabled() as the second argument.
     */
    void sendNotification(Bundle extras, Boolean isRequestLocation);

    void sendGenericNotification(Bundle extras);

    void sendRightTimeNotification(Bundle extras);

    void sendAggregationNotification(Bundle extras);

    void sendPushNotification(Bundle extras, int iconId, int sound);

    Boolean isPartnerBranchEnabled();
}
