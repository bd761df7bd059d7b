/* Stand-in for the Wearable data layer of Google Play services (not to be had here): a service that
 * joins the data layer while it runs and hears every item change and message. */
package com.google.android.gms.wearable;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class WearableListenerService extends Service
        implements DataApi.DataListener, MessageApi.MessageListener {

    @Override
    public void onCreate() {
        super.onCreate();
        DataLayer.addListener(this);
    }

    @Override
    public void onDestroy() {
        DataLayer.removeListener(this);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onDataChanged(DataEventBuffer dataEvents) {
    }

    public void onMessageReceived(MessageEvent messageEvent) {
    }

    public void onPeerConnected(Node peer) {
    }

    public void onPeerDisconnected(Node peer) {
    }
}
