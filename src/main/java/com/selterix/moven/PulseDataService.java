/*
 * Connects a paired wearable to a remote HTTP API. Data items that the watch writes trigger
 * authenticated requests, the results are cached in one SharedPreferences file, and the cache is
 * pushed back to the watch as a single data item. A /getPulse item, a newly connected peer, or
 * onConnected starts verifyDeviceGuid. That method refreshes the auth token and balance, then
 * calls getPulseData and then getRecentTransactions, and each of those stores its result and calls
 * updateDataMap. A /changeCategory item first sends a tag update through changeCategory and then
 * runs the same refresh chain. Credentials are stored encrypted and go through KeyStoreManager on
 * every request, while googleApiClient is the only state the instance keeps between calls.
 */
package com.selterix.moven;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;
import com.google.android.gms.wearable.WearableListenerService;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * As a WearableListenerService, the platform creates this class to deliver data-layer, message and
 * peer events. Apart from googleApiClient, every value is re-read from preferences on each call,
 * so nothing is cached in fields between events.
 */
public class PulseDataService extends WearableListenerService
{
    /**
     * This path is only matched in onMessageReceived, and messages on it are only logged.
     */
    public static final String PULSE_PATH = "/pulse/data";

    private final String TAG = "PulseDataService";

    /**
     * Built in onCreate, or in updateDataMap if still null, and disconnected in onDestroy. Every
     * putDataItem call in this class goes through it.
     */
    private GoogleApiClient googleApiClient;

    @Override
    public void onCreate() {
        super.onCreate();
        Log.v(TAG, "Created");
        // The guard means one client is built per service instance, with only the Wearable API
        // added. connect() is asynchronous, so the client may still be connecting when the first
        // event arrives.
        if (googleApiClient == null) {
            googleApiClient = new GoogleApiClient.Builder(getApplicationContext())
                    .addApi(Wearable.API)
                    .build();
            Log.v(TAG, "GoogleApiClient created");
        }
        if (!googleApiClient.isConnected()) {
            googleApiClient.connect();
            Log.v(TAG, "Connecting to GoogleApiClient...");
        }
    }

    @Override
    public void onMessageReceived(MessageEvent msgEvent) {
        // The payload bytes are turned into text with the platform default charset for logging
        // only. Messages never start network work in this method.
        Log.v(TAG, "message received at path: " + msgEvent.getPath() + " with msg: " + new String(msgEvent.getData()));
        if (msgEvent.getPath().equals(PULSE_PATH)) {
            Log.v(TAG, new String(msgEvent.getData()));
        }
        super.onMessageReceived(msgEvent);
    }

    @Override
    public void onDestroy() {
        Log.v(TAG, "Destroyed");
        if (googleApiClient != null) {
            googleApiClient.disconnect();
        }
        super.onDestroy();
    }

    @Override
    public void onPeerConnected(Node peer) {
        super.onPeerConnected(peer);
        Log.v(TAG, "Peer Connected " + peer.getDisplayName());
        // Any newly connected peer starts a full refresh and push. Null is passed because the
        // refresh chain only hands the item along and never reads its contents.
        verifyDeviceGuid(getApplicationContext(), null);
    }

    @Override
    public void onPeerDisconnected(Node peer) {
        super.onPeerDisconnected(peer);
        Log.v(TAG, "Peer Disconnected " + peer.getDisplayName());
    }

    @Override
    public void onDataChanged(DataEventBuffer dataEvents) {
        Log.v(TAG, "Data Changed");
        // Each event is handled in turn, and any matching item blocks while its HTTP calls run, so
        // a buffer holding two /getPulse items causes two full refreshes. Other paths are ignored,
        // and the event type is not checked, so a deleted item on a matching path is handled like
        // a changed one.
        for (DataEvent event : dataEvents) {
            final DataItem item = event.getDataItem();

            if (item.getUri().getPath().equals("/getPulse")){
                DataMapItem dataMapItem = DataMapItem.fromDataItem(item);
                verifyDeviceGuid(getApplicationContext(), dataMapItem);
                continue;
            } else {
                // A /changeCategory item must carry the strings Category and transactionId in its
                // DataMap, because changeCategory reads both.
                if (item.getUri().getPath().equals("/changeCategory")){
                    DataMapItem dataMapItem = DataMapItem.fromDataItem(item);
                    changeCategory(getApplicationContext(), dataMapItem);
                }
            }
        }
    }

    /**
     * Sends the watch's category choice for one transaction as a form-encoded PUT, then runs
     * verifyDeviceGuid with the same item so the watch gets refreshed data. Nothing happens
     * without a connected active network. Every failure is printed and swallowed, including the
     * checked exceptions that KeyStoreManager must declare for these catch blocks to compile, so
     * the caller never learns whether the tag was saved.
     */
    public void changeCategory(Context ctx, DataMapItem dataMapItem){
        ConnectivityManager connMgr = (ConnectivityManager)
                ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        Log.v(TAG, "changing Category");
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();

        if (networkInfo != null && networkInfo.isConnected()) {
            InputStream is = null;
            try {
                SharedPreferences prefs = ctx.getSharedPreferences("com.selterix.moven.prefs", Context.MODE_PRIVATE);
                // Endpoint paths are appended to this root with concat. A stored root ending in a
                // slash therefore produces a double slash before api.
                String urlString = prefs.getString("rootURL", "https://bank.example");
                String authtokenEncrypted = prefs.getString("authToken", "");
                String devIdEncrypted = prefs.getString("deviceId", "");
                String deviceToken = prefs.getString("deviceToken", "");
                String version = prefs.getString("version", "");

                KeyStoreManager keyManager = new KeyStoreManager(ctx);
                // Every method here decrypts with the same fixed alias, and verifyDeviceGuid
                // encrypts the new token with it, so a change to the alias must be made in all of
                // them.
                String devId = keyManager.decryptString("MovenDeviceTrust", devIdEncrypted);
                String authtoken = keyManager.decryptString("MovenDeviceTrust", authtokenEncrypted);
                keyManager.decryptString("MovenDeviceTrust", deviceToken);

                DataMap cfg = dataMapItem.getDataMap();

                // With Category "Food & Drink" and transactionId "42", the body becomes
                // tag=Food+%26+Drink&externalId=42, because URLEncoder turns spaces into + and &
                // into %26.
                String body = "tag="+ URLEncoder.encode(cfg.getString("Category"),"UTF-8") + "&externalId=" + URLEncoder.encode(cfg.getString("transactionId"),"UTF-8");
                Log.v(TAG, "tag: " + cfg.getString("Category") + " externalId: " + cfg.getString("transactionId"));

                urlString = urlString.concat("/api/v2/transactions/tag");
                URL url = new URL(urlString);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                // Connecting may take up to 15 s and each read up to 10 s. A timeout surfaces as
                // an IOException and is handled below.
                conn.setReadTimeout(10000 /* milliseconds */);
                conn.setConnectTimeout(15000 /* milliseconds */);
                conn.setRequestMethod("PUT");
                // All four request methods send the same identity headers (device id and auth
                // token) and the same channel, OS level, OS name and app version headers.
                conn.setRequestProperty("deviceid", devId);
                conn.setRequestProperty("auth-token", authtoken);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                conn.setRequestProperty("Accept", "*/*");
                conn.setRequestProperty("x-moven-channel", "watch");
                conn.setRequestProperty("x-moven-osversion", String.valueOf(Build.VERSION.SDK_INT));
                conn.setRequestProperty("x-moven-appos", "android");
                conn.setRequestProperty("x-moven-appversion", version);
                // After URL encoding the body is pure ASCII, so its default-charset byte count
                // equals the UTF-8 byte count that is actually written.
                conn.setRequestProperty("Content-Length",Integer.toString(body.getBytes().length));
                conn.setDoInput(true);
                conn.setDoOutput(true);

                // getOutputStream opens the connection and sends the headers, so every header must
                // be set above it. The later connect() then has nothing left to do.
                OutputStream wr = conn.getOutputStream();
                wr.write(body.getBytes("UTF-8"));
                wr.flush();
                wr.close();

                // Starts the query
                conn.connect();
                // getResponseCode blocks until the server answers and returns error statuses as
                // numbers instead of throwing. The code below therefore runs even for a 4xx or
                // 5xx, and the status is only logged.
                int response = conn.getResponseCode();
                Log.v(TAG, "response code: " + response + " body: " + body);

                // The refresh runs before the response body is opened, so the watch receives new
                // data even if getInputStream then throws for an error status.
                verifyDeviceGuid(getApplicationContext(), dataMapItem);

                is = conn.getInputStream();
            } catch (MalformedURLException e1) {
                e1.printStackTrace();
            } catch (ProtocolException e2) {
                e2.printStackTrace();
            } catch (IOException e3) {
                e3.printStackTrace();
            } catch (NoSuchAlgorithmException e4) {
                e4.printStackTrace();
            } catch (InvalidAlgorithmParameterException e5) {
                e5.printStackTrace();
            } catch (NoSuchProviderException e6) {
                e6.printStackTrace();
            } finally {
                // This runs on success and failure alike. is stays null whenever a step before
                // getInputStream threw.
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return;
    }

    /**
     * Re-authenticates the device by POSTing its decrypted device token as JSON. It stores the
     * balance header and the new auth token from the reply, then fetches pulse data and recent
     * transactions, each of which pushes a payload to the watch. All shown refresh triggers go
     * through here. Without a connected active network it returns at once and nothing is
     * refreshed.
     */
    public void verifyDeviceGuid(Context ctx, DataMapItem dataMapItem){
        ConnectivityManager connMgr = (ConnectivityManager)
                ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnected()) {
            InputStream is = null;
            try {
                SharedPreferences prefs = ctx.getSharedPreferences("com.selterix.moven.prefs", Context.MODE_PRIVATE);
                String urlString = prefs.getString("rootURL", "https://bank.example");
                String authtokenEncrypted = prefs.getString("authToken", "");
                String devIdEncrypted = prefs.getString("deviceId", "");
                String deviceToken = prefs.getString("deviceToken", "");
                String version = prefs.getString("version", "");

                KeyStoreManager keyManager = new KeyStoreManager(ctx);
                String devId = keyManager.decryptString("MovenDeviceTrust", devIdEncrypted);
                String authtoken = keyManager.decryptString("MovenDeviceTrust", authtokenEncrypted);
                String devicetoken = keyManager.decryptString("MovenDeviceTrust", deviceToken);

                JSONObject postParams = new JSONObject();
                // The body is {"devicetoken": value}. If decryption yields null, JSONObject.put
                // with a null value removes the key, so the body becomes {}.
                postParams.put("devicetoken",devicetoken);

                urlString = urlString.concat("/auth/verifydeviceguid");
                URL url = new URL(urlString);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setReadTimeout(10000 /* milliseconds */);
                conn.setConnectTimeout(15000 /* milliseconds */);
                conn.setRequestMethod("POST");
                conn.setRequestProperty("deviceid", devId);
                conn.setRequestProperty("auth-token", authtoken);
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                conn.setRequestProperty("Accept", "*/*");
                conn.setRequestProperty("x-moven-channel", "watch");
                conn.setRequestProperty("x-moven-appversion", version);
                conn.setRequestProperty("x-moven-osversion", String.valueOf(Build.VERSION.SDK_INT));
                conn.setRequestProperty("x-moven-appos", "android");
                // The body is written as UTF-8, the platform's default charset, so this length
                // matches it.
                conn.setRequestProperty("Content-Length",Integer.toString(postParams.toString().getBytes().length));
                conn.setDoInput(true);
                conn.setDoOutput(true);

                DataOutputStream wr = new DataOutputStream(conn.getOutputStream());

                wr.write(postParams.toString().getBytes("UTF-8"));
                wr.flush();
                wr.close();

                // Starts the query
                conn.connect();
                // A non-2xx status makes getInputStream throw an IOException. In that case nothing
                // is stored: the balance, the new auth token and both refresh calls are all
                // skipped.
                int response = conn.getResponseCode();
                is = conn.getInputStream();
                SharedPreferences.Editor editor = prefs.edit();

                // Balance falls back to 0 when the header is absent, reads "undefined" or is not
                // a number Float(String) can parse.
                if (conn.getHeaderField("x-balance") == null) {
                    editor.putFloat("balance", 0);
                } else {
                    String balString = conn.getHeaderField("x-balance");
                    if (!balString.equals("undefined")) {
                        try {
                            // Float(String) parses like Float.parseFloat, so "12.5" gives 12.5f
                            // and surrounding spaces are accepted. Storage as a float keeps about
                            // seven significant digits, so 123456789.12 is saved as 123456792.
                            Float bal = new Float(balString);
                            editor.putFloat("balance", bal);
                        } catch (NumberFormatException e) {
                            editor.putFloat("balance", 0);
                        }
                    } else {
                        editor.putFloat("balance", 0);
                    }
                }
                // The balance is committed on its own before the body is parsed, so it stays saved
                // even when the JSON below is malformed or lacks auth_token.
                editor.commit();
                // Convert the InputStream into a string
                String contentAsString = readIt(is, conn.getContentLength());
                // The reply must be a JSON object with a string auth_token. Otherwise a
                // JSONException skips the token update and both refresh calls.
                JSONObject jsonObj = new JSONObject(contentAsString);
                String authToken = jsonObj.getString("auth_token");
                // The new token replaces the stored one under the same alias used for decryption.
                // commit writes it synchronously, and both refresh calls re-read authToken from
                // preferences, so they send this new token.
                String authTokenEncrypted = keyManager.encryptString("MovenDeviceTrust", authToken);
                editor.putString("authToken", authTokenEncrypted);
                editor.commit();

                // Pulse is pushed first and transactions second, and each push carries the whole
                // cached set, so the watch sees a pulse-labelled payload followed by a
                // transactions-labelled one. Checked failures inside getPulseData are handled
                // there, so getRecentTransactions still runs.
                getPulseData(ctx, dataMapItem);
                getRecentTransactions(ctx, dataMapItem);
            } catch (MalformedURLException e1) {
                e1.printStackTrace();
            } catch (ProtocolException e2) {
                e2.printStackTrace();
            } catch (IOException e3) {
                e3.printStackTrace();
            } catch (NoSuchAlgorithmException e4) {
                e4.printStackTrace();
            } catch (InvalidAlgorithmParameterException e5) {
                e5.printStackTrace();
            } catch (NoSuchProviderException e6) {
                e6.printStackTrace();
            } catch (JSONException e7) {
                e7.printStackTrace();
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Fetches the first page of transactions with a GET and caches the response body as text
     * without parsing it. It labels the cache as a transactions update and then calls
     * updateDataMap to push it.
     */
    public void getRecentTransactions(Context ctx, DataMapItem dataMapItem){
        ConnectivityManager connMgr = (ConnectivityManager)
                ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnected()) {
            InputStream is = null;
            try {
                SharedPreferences prefs = ctx.getSharedPreferences("com.selterix.moven.prefs", Context.MODE_PRIVATE);
                String urlString = prefs.getString("rootURL", "https://bank.example");
                String authtokenEncrypted = prefs.getString("authToken", "");
                String devIdEncrypted = prefs.getString("deviceId", "");
                String version = prefs.getString("version", "");

                KeyStoreManager keyManager = new KeyStoreManager(ctx);
                String devId = keyManager.decryptString("MovenDeviceTrust", devIdEncrypted);
                String authtoken = keyManager.decryptString("MovenDeviceTrust", authtokenEncrypted);

                urlString = urlString.concat("/api/v2/transactions?page=1");

                URL url = new URL(urlString);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setReadTimeout(10000 /* milliseconds */);
                conn.setConnectTimeout(15000 /* milliseconds */);
                conn.setRequestMethod("GET");
                conn.setRequestProperty("auth-token", authtoken);
                conn.setRequestProperty("deviceid", devId);
                conn.setRequestProperty("x-moven-channel", "watch");
                conn.setRequestProperty("x-moven-appversion", version);
                conn.setRequestProperty("x-moven-osversion", String.valueOf(Build.VERSION.SDK_INT));
                conn.setRequestProperty("x-moven-appos", "android");
                // No body is sent, so doOutput stays false and connect() is what opens the
                // connection.
                conn.setDoInput(true);

                // Starts the query
                conn.connect();
                // The status is not checked here. An error status makes getInputStream throw,
                // which leaves the cached transactions and update_category as they were and skips
                // the push.
                int response = conn.getResponseCode();
                is = conn.getInputStream();

                // Convert the InputStream into a string
                String contentAsString = readIt(is, conn.getContentLength());
                SharedPreferences.Editor editor = prefs.edit();

                editor.putString("update_category", "transactions");
                editor.putString("transactions", contentAsString);
                // apply updates the in-memory preferences at once and writes to disk later, so
                // updateDataMap below already reads these values.
                editor.apply();

                updateDataMap(ctx, dataMapItem);
            } catch (MalformedURLException e1) {
                e1.printStackTrace();
            } catch (ProtocolException e2) {
                e2.printStackTrace();
            } catch (IOException e3) {
                e3.printStackTrace();
            } catch (NoSuchAlgorithmException e4) {
                e4.printStackTrace();
            } catch (InvalidAlgorithmParameterException e5) {
                e5.printStackTrace();
            } catch (NoSuchProviderException e6) {
                e6.printStackTrace();
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Fetches the pulse summary and copies the numeric fields of its result object into
     * preferences as floats. It then derives typical, labels the update as pulse and pushes
     * everything with updateDataMap. The reply must be a JSON object containing a result object;
     * otherwise a JSONException leaves preferences untouched.
     */
    public void getPulseData(Context ctx, DataMapItem dataMapItem){
        ConnectivityManager connMgr = (ConnectivityManager)
                ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnected()) {
            InputStream is = null;
            try {
                SharedPreferences prefs = ctx.getSharedPreferences("com.selterix.moven.prefs", Context.MODE_PRIVATE);
                String urlString = prefs.getString("rootURL", "https://bank.example");
                String authtokenEncrypted = prefs.getString("authToken", "");
                String devIdEncrypted = prefs.getString("deviceId", "");
                String version = prefs.getString("version", "");


                KeyStoreManager keyManager  = new KeyStoreManager(ctx);
                String devId = keyManager.decryptString("MovenDeviceTrust",devIdEncrypted);
                String authtoken = keyManager.decryptString("MovenDeviceTrust",authtokenEncrypted);


                urlString = urlString.concat("/api/v2/pulse");

                URL url = new URL(urlString);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setReadTimeout(10000 /* milliseconds */);
                conn.setConnectTimeout(15000 /* milliseconds */);
                conn.setRequestMethod("GET");
                conn.setRequestProperty("auth-token", authtoken);
                conn.setRequestProperty("deviceid", devId);
                conn.setRequestProperty("x-moven-channel", "watch");
                conn.setRequestProperty("x-moven-appversion", version);
                conn.setRequestProperty("x-moven-osversion", String.valueOf(Build.VERSION.SDK_INT));
                conn.setRequestProperty("x-moven-appos", "android");
                conn.setDoInput(true);

                // Starts the query
                conn.connect();
                int response = conn.getResponseCode();
                is = conn.getInputStream();

                // Convert the InputStream into a string
                String contentAsString = readIt(is, conn.getContentLength());
                JSONObject jsonObj = new JSONObject(contentAsString);
                JSONObject resultObj = jsonObj.getJSONObject("result");
                SharedPreferences.Editor editor = prefs.edit();
                // The locals start at 0, so an absent field counts as 0 when typical is computed,
                // while that field's stored preference keeps its earlier value.
                double total = 0;
                double difference = 0;
                double velocity = 0;
                // A field is written only when present. getDouble also accepts numeric strings,
                // and a non-numeric value throws before apply, which discards every put already
                // made.
                if (resultObj.has("difference")) {
                    difference = resultObj.getDouble("difference");
                    editor.putFloat("difference", new Float(difference));
                }
                if (resultObj.has("total")) {
                    total = resultObj.getDouble("total");
                    editor.putFloat("total", new Float(total));
                }
                if (resultObj.has("velocity")) {
                    velocity = resultObj.getDouble("velocity");
                    editor.putFloat("velocity", new Float(velocity));
                }
                // Only the presence of trend is recorded; its value is never read.
                if (resultObj.has("trend")) {
                    editor.putBoolean("hasTrend", true);
                } else {
                    editor.putBoolean("hasTrend", false);
                }

                // For total 1200 and difference 150, typical is 1050. With difference absent it is
                // 0 here, so typical equals total.
                double typical = total - difference;
                editor.putFloat("typical", new Float(typical));
                // This is set just before apply, so the payload built by updateDataMap is labelled
                // pulse.
                editor.putString("update_category", "pulse");
                editor.apply();
                updateDataMap(ctx, dataMapItem);
            } catch (MalformedURLException e1) {
                e1.printStackTrace();
            } catch (ProtocolException e2) {
                e2.printStackTrace();
            } catch (IOException e3) {
                e3.printStackTrace();
            } catch (NoSuchAlgorithmException e4) {
                e4.printStackTrace();
            } catch (InvalidAlgorithmParameterException e5) {
                e5.printStackTrace();
            } catch (NoSuchProviderException e6) {
                e6.printStackTrace();
            } catch (JSONException e7) {
                e7.printStackTrace();
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    // Reads an InputStream and converts it to a String.
    public static String readIt(InputStream stream, int len)  {
        StringBuilder jsonString = new StringBuilder();
        try {
            // The bytes are always decoded as UTF-8, whatever charset the response declares.
            BufferedReader in = new BufferedReader(new InputStreamReader(stream, "UTF-8"));

            String line = null;

            // readLine strips line terminators and the lines are appended with nothing between
            // them, so a body of {, "a":1 and } on three lines comes back as {"a":1}.
            while ((line = in.readLine()) != null) {
                jsonString.append(line);
            }
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        } catch (IOException e2) {
            e2.printStackTrace();
        }
        return jsonString.toString();
    }

    /**
     * Builds the /setPulse data item from the values cached in preferences. Every push therefore
     * carries the latest pulse figures, balance and transaction text, whichever request caused it.
     */
    private void updateDataMap(Context context, DataMapItem dataMapItem) {

        Log.v(TAG, "updateDataMap called");
        SharedPreferences myPrefs = context.getSharedPreferences("com.selterix.moven.prefs",Context.MODE_PRIVATE);

        float total = myPrefs.getFloat("total", 0);
        float difference = myPrefs.getFloat("difference",0);
        float velocity = myPrefs.getFloat("velocity",0);
        float bal = myPrefs.getFloat("balance", 0);
        // This default applies only when typical was never stored: with total 500 and difference
        // 80 it gives 420.
        float typical = myPrefs.getFloat("typical", total - difference);
        String update_category = myPrefs.getString("update_category", "pulse");
        String transactions = myPrefs.getString("transactions","");
        // deviceTrust is read but never written in this class. With the default false, the watch
        // receives nothing but the flag.
        Boolean deviceTrustEnabled = myPrefs.getBoolean("deviceTrust", false);
        Boolean hasTrend = myPrefs.getBoolean("hasTrend", false);
        // Create a DataMap object and send it to the data layer
        PutDataMapRequest dataMapRequest = PutDataMapRequest.create("/setPulse");

        // connect() is asynchronous, so the put below may be issued before this client finishes
        // connecting.
        if (googleApiClient == null) {
            googleApiClient = new GoogleApiClient.Builder(context)
                    .addApi(Wearable.API)
                    .build();
            Log.v(TAG, "GoogleApiClient created");
            googleApiClient.connect();
        }

        if (deviceTrustEnabled){
            Log.v(TAG, "Device trust enabled");
            dataMapRequest.getDataMap().putFloat("total", total);
            dataMapRequest.getDataMap().putFloat("difference", difference);
            dataMapRequest.getDataMap().putFloat("velocity", velocity);
            dataMapRequest.getDataMap().putFloat("balance", bal);
            dataMapRequest.getDataMap().putFloat("typical", typical);
            dataMapRequest.getDataMap().putString("transactions", transactions);
            dataMapRequest.getDataMap().putString("update_category", update_category);
            dataMapRequest.getDataMap().putBoolean("deviceTrust", deviceTrustEnabled);
            dataMapRequest.getDataMap().putBoolean("hasTrend", hasTrend);

            // The timestamp has one-second resolution and changes the item's content on each send,
            // so two pushes with identical figures still differ.
            SimpleDateFormat sdf = new SimpleDateFormat("MM-dd-yyyy HH:mm:ss a");
            final String dateString = sdf.format(new Date());

            dataMapRequest.getDataMap().putString("timestamp", dateString);

            PutDataRequest request = dataMapRequest.asPutDataRequest();
            Log.v(TAG, "Sending payload - device trust enabled");



            // The service's own context is used here rather than the context argument.
            PowerManager powMan = (PowerManager) getSystemService(
                    Context.POWER_SERVICE);


            // The three flags are separate bits, so adding them with + combines them the same way
            // | would.
            final PowerManager.WakeLock wakeLock = powMan.newWakeLock(
                    PowerManager.PARTIAL_WAKE_LOCK + PowerManager.ACQUIRE_CAUSES_WAKEUP + PowerManager.ON_AFTER_RELEASE,
                    "MyWakelockTag");

            // The lock is acquired without a timeout and held until the release in the callback
            // below, which runs on success and on failure.
            wakeLock.acquire();



            // putDataItem returns at once. The result arrives later in onResult, which logs the
            // outcome and releases the lock.
            Wearable.DataApi.putDataItem(googleApiClient, request).setResultCallback(new ResultCallback<DataApi.DataItemResult>() {
                @Override
                public void onResult(DataApi.DataItemResult dataItemResult) {
                    if (dataItemResult.getStatus().isSuccess()) {

                        Log.v(TAG, "Data sent successfully");
                    } else {
                        // Log an error.
                        int statuscode = dataItemResult.getStatus().getStatusCode();
                        String message = dataItemResult.getStatus().getStatusMessage();
                        Log.v(TAG, "Data error with code: " + statuscode + " and message: " + message);
                    }

                    Log.v(TAG, "timestamp: " + dateString);
                    Log.v(TAG, "Completing payload send - device trust enabled");
                    wakeLock.release();

                }
            });
        } else {
            // Only the flag is put in this branch, with no wake lock or result callback, so a
            // failed put here is not logged.
            Log.v(TAG, "Device trust disabled");
            dataMapRequest.getDataMap().putBoolean("deviceTrust", deviceTrustEnabled);
            PutDataRequest request = dataMapRequest.asPutDataRequest();
            Log.v(TAG, "Sending payload - device trust disabled");
            Wearable.DataApi.putDataItem(googleApiClient, request);

        }


    }


    /**
     * Starts the same full refresh as onPeerConnected, with no data item.
     */
    public void onConnected(Bundle connectionHint) {
        Log.v(TAG, "GoogleApiClient connected");
        verifyDeviceGuid(getApplicationContext(), null);
    }

    /**
     * Only logs; no reconnect is attempted here or in onConnectionFailed.
     */
    public void onConnectionSuspended(int cause) {
        Log.v(TAG, "GoogleApiClient suspended");
    }

    public void onConnectionFailed(ConnectionResult result) {
        Log.v(TAG, "GoogleApiClient connection failed");

    }
}
