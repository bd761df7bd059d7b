/*
 * Runs as a Wearable listener service that reacts to data layer events and messages. Any changed
 * data item causes the values stored in the "com.selterix.moven.prefs" SharedPreferences to be
 * published as a "/setPulse" data item: the full set of values when the "deviceTrust" flag is
 * true, just that flag otherwise. A message on "/changeCat" starts ChangeCategoryActivity with the
 * message body as the transaction id. One GoogleApiClient is built and connected in onCreate,
 * rebuilt lazily in updateDataMap if missing, and disconnected in onDestroy.
 */
package com.selterix.moven;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;
import com.google.android.gms.wearable.WearableListenerService;

import java.text.SimpleDateFormat;
import java.util.Date;

public class MovenWearService extends WearableListenerService {
    private final String TAG = "MovenWearService";
    private GoogleApiClient googleApiClient;
    /**
     * Only messages on this exact path open the category picker; messages on other paths are only
     * logged.
     */
    private static final String MESSAGE_PATH = "/changeCat";

    public MovenWearService(){
        super();
    }

    @Override
    public void onCreate(){
        super.onCreate();
        Log.v(TAG, "Created");
        //Create google api client
        if(googleApiClient == null){
            // Built from the application context so the client does not hold a reference to the
            // service instance.
            googleApiClient = new GoogleApiClient.Builder(getApplicationContext())
                    .addApi(Wearable.API)
                    .build();
            Log.v(TAG, "GoogleApiClient created");
        }
        //connect to google api client
        if(!googleApiClient.isConnected()){
            googleApiClient.connect();
            Log.v(TAG, "Connecting to GoogleApiClient...");
        }
    }

    @Override
    public void onDestroy(){
        Log.v(TAG, "Destroyed");
        //Disconnect Google Api client
        if(googleApiClient!=null || googleApiClient.isConnected()){
            googleApiClient.disconnect();
            Log.v(TAG, "GoogleApiClient disconnected");
        }
        super.onDestroy();
    }

    @Override
    public void onPeerConnected(Node node){
        super.onPeerConnected(node);
        Log.v(TAG, "Peer Connected "+node.getDisplayName());
    }

    @Override
    public void onPeerDisconnected(Node node){
        super.onPeerDisconnected(node);
        Log.v(TAG, "Peer Disconnected "+node.getDisplayName());
    }

    @Override
    public void onDataChanged(DataEventBuffer dataEventBuffer) {
        Log.v(TAG, "Data Changed");
        for(DataEvent event : dataEventBuffer){
            // Each changed item triggers a full republish, so a buffer with three TYPE_CHANGED
            // events sends three "/setPulse" writes; deletion events are ignored.
            if(event.getType() == DataEvent.TYPE_CHANGED){
                event.getDataItem();
                updateDataMap(getApplicationContext());
            }
        }
    }

    private void updateDataMap(Context context){
        Log.v(TAG, "updateDataMap called");
        SharedPreferences sharedPref =
                context.getSharedPreferences("com.selterix.moven.prefs",Context.MODE_PRIVATE);
        // Keys that were never stored read as 0, so an empty preferences file publishes zeros
        // rather than failing.
        float total = sharedPref.getFloat("total", 0);
        float difference = sharedPref.getFloat("difference", 0);
        float velocity = sharedPref.getFloat("velocity", 0);
        float balance = sharedPref.getFloat("balance", 0);
        // The default is derived from the other two values, e.g. total 500 and difference 120 give
        // a typical of 380 when no "typical" was saved.
        float typical = sharedPref.getFloat("typical", total - difference);
        String transactions = sharedPref.getString("transactions", "");
        Boolean deviceTrustEnabled = sharedPref.getBoolean("deviceTrust", false);
        //Creating our DataMap request
        PutDataMapRequest putDataMapRequest = PutDataMapRequest.create("/setPulse");
        //Create google api client if missing
        if(googleApiClient == null){
            googleApiClient = new GoogleApiClient.Builder(context)
                    .addApi(Wearable.API)
                    .build();
            Log.v(TAG, "GoogleApiClient created");
        }

        // When trust is off only the flag is written, so the watch receives no amounts or
        // transaction list.
        if(deviceTrustEnabled) {
            Log.v(TAG, "Device trust enabled");
            // Update dataMap with all values
            putDataMapRequest.getDataMap().putFloat("total", total);
            putDataMapRequest.getDataMap().putFloat("difference", difference);
            putDataMapRequest.getDataMap().putFloat("velocity", velocity);
            putDataMapRequest.getDataMap().putFloat("balance", balance);
            putDataMapRequest.getDataMap().putFloat("typical", typical);
            putDataMapRequest.getDataMap().putString("transactions", transactions);
            putDataMapRequest.getDataMap().putBoolean("deviceTrust", deviceTrustEnabled);
            putDataMapRequest.getDataMap().putBoolean("hasTrend", sharedPref.getBoolean("hasTrend", false));

            //Formatting the timestamp
            SimpleDateFormat sdf = new SimpleDateFormat("MM-dd-yyyy HH:mm:ss a");
            String dateString = sdf.format(new Date());
            putDataMapRequest.getDataMap().putString("timestamp", dateString);

            PutDataRequest putDataRequest = putDataMapRequest.asPutDataRequest();
            Log.v(TAG, "Sending payload - device trust enabled");
            // await() blocks the calling thread; WearableListenerService delivers its callbacks on
            // a background thread, so this does not stall the UI.
            DataApi.DataItemResult dataItemResult = Wearable.DataApi.putDataItem(googleApiClient, putDataRequest).await();
            if (dataItemResult.getStatus().isSuccess()) {
                Log.v(TAG, "Data sent successfully");
            } else {
                //Error
                int statuscode = dataItemResult.getStatus().getStatusCode();
                String message = dataItemResult.getStatus().getStatusMessage();
                Log.v(TAG, "Data error with code: " + statuscode + " and message: " + message);
            }

            Log.v(TAG, "timestamp: " + dateString);
        }
        else{
            Log.v(TAG, "Device trust disabled");
            // Update dataMap with only the device trust flag
            putDataMapRequest.getDataMap().putBoolean("deviceTrust", deviceTrustEnabled);

            PutDataRequest putDataRequest = putDataMapRequest.asPutDataRequest();
            Log.v(TAG, "Sending payload - device trust disabled");
            // Unlike the trusted branch, this write is fire-and-forget: the result is neither
            // awaited nor checked.
            Wearable.DataApi.putDataItem(googleApiClient, putDataRequest);
        }
    }

    @Override
    public void onMessageReceived(MessageEvent messageEvent) {

        Log.v(TAG, "message received at path: "+messageEvent.getPath()+" with msg: "+new String(messageEvent.getData()));

        //If message path is change transaction category, start ChangeCategoryActivity on watch
        if(messageEvent.getPath().equals(MESSAGE_PATH)){
            Intent intent = new Intent();
            // The message payload is decoded with the platform default charset (UTF-8 on Android)
            // and passed on as the transaction id string.
            String transId = new String(messageEvent.getData());
            intent.putExtra("transactionId", transId);
            // NEW_TASK is required because the activity is started from a service context, which
            // has no existing task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setClass(this.getApplicationContext(), ChangeCategoryActivity.class);
            startActivity(intent);
            Log.v(TAG, "transactionId: "+transId+" received");
        }

        // The base class is called after handling, whether or not the path matched.
        super.onMessageReceived(messageEvent);
    }


    public void onConnected(Bundle bundle) {
        Log.v(TAG, "GoogleApiClient connected");
        updateDataMap(getApplicationContext());
    }

}
