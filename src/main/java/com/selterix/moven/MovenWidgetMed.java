/*
 * Drives a home screen widget that shows spending figures fetched from a remote API. Each
 * broadcast reaches onReceive, which looks up every placed instance and starts a background
 * thread. A tap on an instance's refresh button first shows that instance's spinner; any other
 * broadcast starts the chain only when the static isRunning flag is clear. The chain verifies the
 * device and stores a rotated auth token, then fetches pulse figures and recent transactions into
 * shared preferences. updateAppWidget redraws each instance from helper-built views and rebinds
 * its refresh and launch taps, while credentials stay encrypted in preferences and are decrypted
 * per request through KeyStoreManager.
 */
package com.selterix.moven;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.RemoteViews;

import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class MovenWidgetMed extends AppWidgetProvider {
    /**
     * Name of the private preferences file that holds the API root URL, the encrypted credentials,
     * the app version and the cached figures the views are drawn from.
     */
    private static final String MOVEN_PREFERENCES = "com.selterix.moven.prefs";
    /**
     * Action that marks a broadcast as a refresh tap; onReceive compares against it, and
     * updateAppWidget puts it on each refresh button intent.
     */
    private static final String REFRESH_WIDGET = "updateWidgetWithRefresh";

    /**
     * Static, so every provider object shares the manager and context; onReceive overwrites both
     * on each broadcast.
     */
    protected static AppWidgetManager appWidgetManager;
    protected static Context myContext;
    protected HashMap<Integer, Bundle> widgetBundleMap = new HashMap<Integer, Bundle>();
    /**
     * Static guard so that overlapping non-refresh broadcasts start at most one verify thread at a
     * time; it is set on the broadcast thread and cleared by verifyDeviceGuid when it ends on its
     * worker thread.
     */
    protected static Boolean isRunning = false;
    /**
     * Ids of every placed instance of this provider, looked up again on each broadcast and read by
     * the worker threads.
     */
    protected int[] appWidgetIds;

    @Override
    public void onReceive(final Context context, final Intent intent) {
        // super.onReceive dispatches the standard widget broadcasts, such as enabled and disabled,
        // to the matching callbacks before the custom handling below.
        super.onReceive(context, intent);

        appWidgetManager = AppWidgetManager.getInstance(context);
        ComponentName thisAppWidget = new ComponentName(context, MovenWidgetMed.class.getName());
        // The ids come from the manager rather than the intent, so every placed instance is
        // covered whichever broadcast arrived.
        appWidgetIds = appWidgetManager.getAppWidgetIds(thisAppWidget);
        myContext = context;

        // With no instances placed there is nothing to draw, so the broadcast gets no further
        // handling here.
        if(0 != appWidgetIds.length) {
            if(REFRESH_WIDGET.equals(intent.getAction())) {
                // The work runs on a new thread because onReceive is called on the main thread,
                // where the platform forbids network access.
                Runnable runRefreshParent = new Runnable() {
                    public void run() {
                        // The spinner is shown only on the tapped instance, then the full verify
                        // chain runs for all instances. It reads this broadcast's own intent, which a
                        // later broadcast cannot replace.
                        if (intent.hasExtra(AppWidgetManager.EXTRA_APPWIDGET_ID)) {
                            int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
                            updateAppWidget(context, appWidgetManager, appWidgetId, true);
                            // This path neither checks nor sets isRunning, yet the chain clears
                            // the flag when it finishes.
                            verifyDeviceGuid(context, appWidgetManager, appWidgetIds);
                        }
                    }
                };
                Thread runRefresh = new Thread(runRefreshParent);
                runRefresh.start();
            } else {
                // Any broadcast other than a refresh tap, including the periodic update, lands
                // here.
                if(!isRunning){
                    isRunning = true;
                    Runnable runVerifyParent = new Runnable() {
                        public void run() {
                            // myContext and appWidgetManager are read from the static fields when
                            // the thread runs, not when it is created.
                            verifyDeviceGuid(myContext, appWidgetManager, appWidgetIds);
                        }
                    };
                    Thread runVerify = new Thread(runVerifyParent);
                    runVerify.start();
                }
            }
        }
    }

    /**
     * Verifies the device, rotates the stored auth token, then fetches pulse and transactions. The
     * two fetches run only if verification returned a token. Without a connection, the instances
     * are redrawn from the cache, which hides the refresh spinner, and the running flag is cleared.
     */
    public void verifyDeviceGuid(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds){
        InputStream in = null;
        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        // Offline, no request is made and the else branch below redraws every instance from cached
        // values.
        if (networkInfo != null && networkInfo.isConnected()) {
            // fetch data
            try {
                SharedPreferences sharedPref = context.getSharedPreferences(MOVEN_PREFERENCES, Context.MODE_PRIVATE);
                // Fallback root used when none was stored; each endpoint path is appended to this
                // root.
                String myurl = sharedPref.getString("rootURL", "https://api.example");
                String authtokenEncrypted = sharedPref.getString("authToken", "");
                String deviceidEncrypted = sharedPref.getString("deviceId", "");
                String devTokenEncrypted = sharedPref.getString("deviceToken", "");
                String version = sharedPref.getString("version", "");
                KeyStoreManager keyStoreManager = new KeyStoreManager(context);
                String deviceid = keyStoreManager.decryptString("MovenDeviceTrust", deviceidEncrypted);
                String authtoken = keyStoreManager.decryptString("MovenDeviceTrust", authtokenEncrypted);
                String devicetoken = keyStoreManager.decryptString("MovenDeviceTrust", devTokenEncrypted);
                JSONObject params = new JSONObject();
                // The request body carries only the decrypted device token.
                params.put("devicetoken", devicetoken);
                // Without a device id no request is sent; the finally block still redraws every
                // instance and clears the flag.
                if(!deviceid.isEmpty()) {
                    myurl = myurl.concat("/auth/verifydeviceguid");
                    String httpVerb = "POST";
                    HttpURLConnection conn = getHttpURLMovenConnection(myurl, version, deviceid, authtoken, params, httpVerb);
                    // setRequestProperty replaces any value already set under the same name, so
                    // each header is sent once even though the connection arrives already
                    // configured.
                    conn.setReadTimeout(10000 /* milliseconds */);
                    conn.setConnectTimeout(15000 /* milliseconds */);
                    // make HTTP request
                    conn.setRequestMethod("POST");
                    conn.setRequestProperty("deviceid", deviceid);
                    conn.setRequestProperty("auth-token", authtoken);
                    conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                    conn.setRequestProperty("Accept", "*/*");
                    conn.setRequestProperty("x-moven-channel", "widget");
                    conn.setRequestProperty("x-moven-appversion", version);
                    conn.setRequestProperty("x-moven-osversion", String.valueOf(Build.VERSION.SDK_INT));
                    conn.setRequestProperty("x-moven-appos", "android");
                    // Content-Length counts the bytes of the JSON text in the platform default
                    // charset.
                    conn.setRequestProperty("Content-Length", Integer.toString(params.toString().getBytes().length));
                    conn.setDoInput(true);
                    conn.setDoOutput(true);
                    MovenWidgetHelper.sendRequest(params, conn);
                    // Starts the query
                    conn.connect();
                    // Reading the status forces the exchange; a status of 400 or more makes
                    // getInputStream throw an IOException, which skips token storage and both
                    // fetches.
                    conn.getResponseCode();
                    in = conn.getInputStream();
                    // convert inputstream to string
                    SharedPreferences.Editor editor = sharedPref.edit();
                    // MovenWidgetHelper.setBalance receives the open connection and the same
                    // editor before the body is read; anything it stages on that editor is written
                    // by the commit in setAuthToken.
                    MovenWidgetHelper.setBalance(conn, editor);
                    int len = conn.getContentLength();
                    String contentAsString = readIt(in, len);
                    // The rotated token is committed before the fetches, which read "authToken"
                    // back from preferences and so send the new value.
                    setAuthToken(keyStoreManager, editor, contentAsString);
                    // Pulse runs before transactions; each fetch redraws every instance in its own
                    // finally block, and this method's finally redraws them once more.
                    getPulseData(context, appWidgetManager, appWidgetIds);
                    getRecentTransactions(context, appWidgetManager, appWidgetIds);
                }
            } catch (IOException | NoSuchAlgorithmException | InvalidAlgorithmParameterException | NoSuchProviderException | JSONException e) {
                // Any failure ends the chain at that step, so later steps such as the two fetches
                // do not run, while the finally block still does.
                e.printStackTrace();
            } finally {
                //close stream
                if(in != null){
                    try {
                        in.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                // Redrawing with isRefreshing false hides the spinner on every instance, whether
                // the chain succeeded or failed.
                for (int appWidgetId : appWidgetIds) {
                    updateAppWidget(context, appWidgetManager, appWidgetId, false);
                }
                //set running to false
                isRunning = false;
            }
        } else {
            for (int appWidgetId : appWidgetIds) {
                updateAppWidget(context, appWidgetManager, appWidgetId, false);
            }
            //set running to false
            isRunning = false;
        }
    }

    // Reads an InputStream and converts it to a String.
    public String readIt(InputStream stream, int len) throws IOException {
        // Reads until readLine returns null and joins the lines with no separator, so line breaks
        // in the body are dropped; JSON parsing is unaffected because raw line breaks there are
        // only whitespace.
        StringBuilder strBuilder = new StringBuilder();
        try {
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                strBuilder.append(line);
            }
        } catch (UnsupportedEncodingException e) {
            // If the charset were rejected, the text collected so far, here empty, is returned.
            e.printStackTrace();
        } catch (IOException e) {
            // A body cut off part way is not returned as if complete.
            e.printStackTrace();
            throw e;
        }
        return strBuilder.toString();
    }

    /**
     * Builds an unconnected connection with the timeouts and identifying headers the API expects;
     * the caller writes any body and connects. With a null body no Content-Length is set, and a
     * body whose JSON text is 20 bytes gets Content-Length 20.
     */
    public HttpURLConnection getHttpURLMovenConnection(String urlString, String version, String deviceid, String authtoken, JSONObject body, String httpVerb) throws IOException {
        URL url = new URL(urlString);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setReadTimeout(10000 /* milliseconds */);
        conn.setConnectTimeout(15000 /* milliseconds */);
        // make HTTP request
        conn.setRequestMethod(httpVerb);
        conn.setRequestProperty("deviceid", deviceid);
        conn.setRequestProperty("auth-token", authtoken);
        conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        conn.setRequestProperty("Accept", "*/*");
        conn.setRequestProperty("x-moven-channel", "widget");
        conn.setRequestProperty("x-moven-appversion", version);
        // The OS version header carries the platform API level as a decimal number, for example
        // "33".
        conn.setRequestProperty("x-moven-osversion", String.valueOf(Build.VERSION.SDK_INT));
        conn.setRequestProperty("x-moven-appos", "android");
        if(null != body) {
            conn.setRequestProperty("Content-Length", Integer.toString(body.toString().getBytes().length));
        }
        conn.setDoInput(true);
        conn.setDoOutput(true);
        return conn;
    }

    /**
     * Fetches recent transactions and caches the raw JSON text under "transactions" without
     * parsing it; when offline it does nothing, not even a redraw.
     */
    public void getRecentTransactions(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds){
        InputStream in = null;
        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnected()) {
            // fetch data
            try {
                SharedPreferences sharedPref = context.getSharedPreferences(MOVEN_PREFERENCES, Context.MODE_PRIVATE);
                String myurl = sharedPref.getString("rootURL", "https://api.example");
                String authtokenEncrypted = sharedPref.getString("authToken", "");
                String deviceidEncrypted = sharedPref.getString("deviceId", "");
                String version = sharedPref.getString("version", "");
                KeyStoreManager keyStoreManager = new KeyStoreManager(context);
                String deviceid = keyStoreManager.decryptString("MovenDeviceTrust", deviceidEncrypted);
                String authtoken = keyStoreManager.decryptString("MovenDeviceTrust", authtokenEncrypted);
                // The page number is fixed at 1, so only the first page is cached.
                myurl = myurl.concat("/api/v2/transactions?page=1");
                URL url = new URL(myurl);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setReadTimeout(10000 /* milliseconds */);
                conn.setConnectTimeout(15000 /* milliseconds */);
                // make HTTP request
                conn.setRequestMethod("GET");
                conn.setRequestProperty("auth-token", authtoken);
                conn.setRequestProperty("deviceid", deviceid);
                conn.setRequestProperty("x-moven-channel", "widget");
                conn.setRequestProperty("x-moven-appversion", version);
                conn.setRequestProperty("x-moven-osversion", String.valueOf(Build.VERSION.SDK_INT));
                conn.setRequestProperty("x-moven-appos", "android");
                conn.setDoInput(true);
                // Starts the query
                conn.connect();
                // As in verifyDeviceGuid, a status of 400 or more makes getInputStream throw, and
                // the cached transactions keep their previous value.
                conn.getResponseCode();
                in = conn.getInputStream();
                // convert inputstream to string
                int len = conn.getContentLength();
                String contentAsString = readIt(in, len);
                SharedPreferences.Editor editor = sharedPref.edit();
                // apply writes to disk asynchronously but updates the in-memory preferences at
                // once, so the redraw below already sees the new text.
                editor.putString("transactions", contentAsString);
                editor.apply();
            } catch (IOException | NoSuchAlgorithmException | NoSuchProviderException | InvalidAlgorithmParameterException e) {
                e.printStackTrace();
            } finally {
                //close stream
                if(in != null){
                    try {
                        in.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                // Redraws even after a failure, from whatever the cache holds.
                for (int appWidgetId : appWidgetIds) {
                    updateAppWidget(context, appWidgetManager, appWidgetId, false);
                }
            }
        }
    }

    /**
     * Parses the pulse body, whose figures sit under a "result" object; a missing "result" or a
     * non-numeric figure throws JSONException before apply, so nothing from this body is stored.
     */
    public void processContent(InputStream is, SharedPreferences.Editor editor, int len) throws JSONException, IOException {
        String contentAsString = readIt(is, len);
        Boolean hasTrend = false;
        JSONObject jsonObject = new JSONObject(contentAsString);
        JSONObject result = jsonObject.getJSONObject("result");
        double difference = 0;
        double total = 0;
        double velocity;
        double trend;
        double typical;
        // Each figure is optional; an absent one leaves its earlier stored value in place, while
        // hasTrend and typical are written every time.
        if(result.has("difference")) {
            difference = result.getDouble("difference");
            // Stored as float, so the double loses precision beyond about seven significant
            // digits.
            editor.putFloat("difference", new Float(difference));
        }
        if(result.has("total")) {
            total = result.getDouble("total");
            editor.putFloat("total", new Float(total));
        }
        if(result.has("velocity")) {
            velocity = result.getDouble("velocity");
            editor.putFloat("velocity", new Float(velocity));
        }
        if(result.has("trend")) {
            hasTrend = true;
            trend = result.getDouble("trend");
            editor.putFloat("trend", new Float(trend));
        }
        editor.putBoolean("hasTrend", hasTrend);
        // Typical spending is total minus difference, each taken as 0 when absent; total 120.5 and
        // difference 20.5 give 100.0, and a total of 80 alone gives 80.
        typical = total - difference;
        editor.putFloat("typical", new Float(typical));
        editor.apply();
    }

    /**
     * Extracts "auth_token" from the verify response; if the field is missing or the body is not
     * JSON, JSONException propagates and the stored token stays unchanged.
     */
    public void setAuthToken(KeyStoreManager keyStoreManager, SharedPreferences.Editor editor, String contentAsString) throws JSONException {
        String authToken = new JSONObject(contentAsString).getString("auth_token");
        String cipherText = keyStoreManager.encryptString("MovenDeviceTrust", authToken);
        editor.putString("authToken", cipherText);
        // commit writes to disk synchronously, so the new token is saved before the fetches start.
        editor.commit();
    }

    /**
     * Fetches the pulse figures and hands the stream to processContent, which stores them; when
     * offline it does nothing.
     */
    public void getPulseData(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        InputStream in = null;
        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnected()) {
            // fetch data
            try {
                SharedPreferences sharedPref = context.getSharedPreferences(MOVEN_PREFERENCES, Context.MODE_PRIVATE);
                String myurl = sharedPref.getString("rootURL", "https://api.example");
                String authtokenEncrypted = sharedPref.getString("authToken", "");
                String deviceidEncrypted = sharedPref.getString("deviceId", "");
                String version = sharedPref.getString("version", "");
                KeyStoreManager keyStoreManager = new KeyStoreManager(context);
                String deviceid = keyStoreManager.decryptString("MovenDeviceTrust", deviceidEncrypted);
                String authtoken = keyStoreManager.decryptString("MovenDeviceTrust", authtokenEncrypted);
                myurl = myurl.concat("/api/v2/pulse");
                URL url = new URL(myurl);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setReadTimeout(10000 /* milliseconds */);
                conn.setConnectTimeout(15000 /* milliseconds */);
                // make HTTP request
                conn.setRequestMethod("GET");
                conn.setRequestProperty("auth-token", authtoken);
                conn.setRequestProperty("deviceid", deviceid);
                conn.setRequestProperty("x-moven-channel", "widget");
                conn.setRequestProperty("x-moven-appversion", version);
                conn.setRequestProperty("x-moven-osversion", String.valueOf(Build.VERSION.SDK_INT));
                conn.setRequestProperty("x-moven-appos", "android");
                conn.setDoInput(true);
                // Starts the query
                conn.connect();
                conn.getResponseCode();
                in = conn.getInputStream();
                // convert inputstream to string
                SharedPreferences.Editor editor = sharedPref.edit();
                // The stream is parsed inside processContent, so a JSON failure there is caught
                // below in the same way as a network failure.
                processContent(in, editor, conn.getContentLength());
            } catch (IOException | NoSuchAlgorithmException | InvalidAlgorithmParameterException | NoSuchProviderException | JSONException e) {
                e.printStackTrace();
            } finally {
                //close stream
                if(in != null){
                    try {
                        in.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                for (int appWidgetId : appWidgetIds) {
                    updateAppWidget(context, appWidgetManager, appWidgetId, false);
                }
            }
        }
    }

    /**
     * Called when the first instance of this provider is placed; sends one analytics event through
     * the tracker keyed by the stored "GA-id", tagged with the helper's custom dimensions.
     */
    @Override
    public void onEnabled(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences(MOVEN_PREFERENCES, Context.MODE_PRIVATE);
        String clientId = sharedPref.getString("GA-id", "");
        Tracker tracker = GoogleAnalytics.getInstance(context).getTracker(clientId);
        MovenWidgetHelper.addCustomDimensionsToTracker(tracker);
        tracker.send(MapBuilder.createEvent("androidwidget", "4x4installed", null, null).build());
    }

    /**
     * Called when the last instance is removed; mirrors onEnabled but sends an uninstall event.
     */
    @Override
    public void onDisabled(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences(MOVEN_PREFERENCES, Context.MODE_PRIVATE);
        String clientId = sharedPref.getString("GA-id", "");
        Tracker tracker = GoogleAnalytics.getInstance(context).getTracker(clientId);
        MovenWidgetHelper.addCustomDimensionsToTracker(tracker);
        tracker.send(MapBuilder.createEvent("androidwidget", "4x4uninstalled", null, null).build());
    }

    /**
     * Rebuilds the instance's whole view from cached data through the helper on every call, so
     * every redraw also rebinds both tap targets.
     */
    void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Boolean isRefreshing) {
        RemoteViews views = MovenWidgetHelper.createRemoteViewsUsingTrend(context);
        Intent updateMovenMedWidget = new Intent(context, MovenWidgetMed.class);
        // isRefreshing is true only for the tapped instance before a refresh; all other calls pass
        // false and hide the spinner.
        if(isRefreshing){
            views.setViewVisibility(R.id.widgetProgressBar, View.VISIBLE);
        } else {
            views.setViewVisibility(R.id.widgetProgressBar, View.GONE);
        }
        updateMovenMedWidget.setAction(REFRESH_WIDGET);
        // onReceive reads this extra to learn which instance should show the spinner.
        updateMovenMedWidget.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // Extras are not part of PendingIntent identity, so the request code is the instance id:
        // each call replaces only this instance's refresh PendingIntent.
        PendingIntent pendingClickMedIntent = PendingIntent.getBroadcast(context, appWidgetId, updateMovenMedWidget, PendingIntent.FLAG_CANCEL_CURRENT);
        views.setOnClickPendingIntent(R.id.refreshTransactionsBtn, pendingClickMedIntent);
        //This "intent" launches the application itself
        Intent launchIntent = new Intent(context, Moven.class);
        launchIntent.setAction(Intent.ACTION_VIEW);
        launchIntent.addCategory(Intent.CATEGORY_INFO);
        // CLEAR_TOP with SINGLE_TOP brings an existing Moven activity to the front instead of
        // stacking a new one; NEW_TASK is needed to start an activity from a non-activity context.
        launchIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The request code is the clock truncated to int, so calls made at different times get
        // different codes.
        PendingIntent pendingClickIntent = PendingIntent.getActivity(context, (int)System.currentTimeMillis(), launchIntent, PendingIntent.FLAG_CANCEL_CURRENT|PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.spendMeterImage, pendingClickIntent);
        // The manager replaces the instance's previous views in full with this new set.
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }
}
