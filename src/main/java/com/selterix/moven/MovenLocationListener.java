/*
 * Gets a location fix for a transaction notification, puts its coordinates into the notification's
 * extras, and then has the notifier post the notification and store the location under the
 * transaction id. Updates are removed on the first fix, or when the provider is turned off, and in
 * both cases the notification goes out through sendTxnNotification.
 */
package com.selterix.moven;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class MovenLocationListener implements LocationListener {

    private final static Logger logger = Logger.getLogger(MovenPushNotificationIntentService.class.getName());


    Bundle extras;
    MovenNotifierInterface movenNotifierInterface;
    LocationManager locationManager;

    public MovenLocationListener(Bundle extras, MovenNotifierInterface movenNotifierInterface, LocationManager locationManager) {
        this.extras = extras;
        this.movenNotifierInterface = movenNotifierInterface;
        this.locationManager = locationManager;
    }

    @Override
    public void onLocationChanged(Location location) {
        Double latitude = location.getLatitude();
        Double longitude = location.getLongitude();

        // Stays empty when the txn extra is not valid JSON or has no i, and saveLocation then gets
        // that empty id.
        String txnId = "";

        try {
            JSONObject dataTxn = new JSONObject(extras.getString("txn"));

            txnId = dataTxn.getString("i");

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The coordinates go into the same bundle that sendTxnNotification receives below.
        extras.putDouble("latitude", latitude);
        extras.putDouble("longitude", longitude);

        logger.info("MOVEN: location- latitude:" + latitude + " longitude:" + longitude);

        try {
            locationManager.removeUpdates(this);
        } catch (SecurityException ex) {
            // This return does not skip the finally block, so a SecurityException from
            // removeUpdates still sends the notification and saves the location.
            return;
        } finally {
            movenNotifierInterface.sendTxnNotification(extras);
            movenNotifierInterface.saveLocation(txnId, latitude, longitude);
        }
    }

    @Override
    public void onProviderDisabled(String provider) {
        // With the provider off no fix will arrive, so updates stop and the notification goes out
        // without coordinates.
        locationManager.removeUpdates(this);
        movenNotifierInterface.sendTxnNotification(extras);
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }
}
