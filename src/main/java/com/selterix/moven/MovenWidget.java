/*
 * Drives a home-screen widget that shows spending figures cached in one shared preferences file.
 * Each broadcast the provider receives may start a background thread, one at a time. The thread
 * verifies the device with a POST, stores the refreshed token, then fetches pulse figures with a
 * GET and caches them. The widget views are always rebuilt from the cached preferences alone, so a
 * failed request still redraws the last stored values. The running flag and the context are static
 * and shared by every provider instance, and enable and disable events also send analytics events.
 */
package com.selterix.moven;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.widget.RemoteViews;

import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The system can create a fresh provider object for each broadcast, so instance fields only live
 * for one onReceive and its thread; state that must outlast them is static or kept in preferences.
 */
public class MovenWidget extends AppWidgetProvider {
    /**
     * Static so that it guards across provider instances: it is set before the refresh thread
     * starts and cleared on every exit path of verifyDeviceGuid, so broadcasts that arrive
     * mid-refresh start no second thread.
     */
    protected static Boolean isRunning = false;
    /**
     * Holds the ids of every placed instance of this provider, looked up fresh in each onReceive
     * rather than taken from the broadcast's extras.
     */
    protected int[] appWidgetIds;
    protected AppWidgetManager appWidgetManager;
    /**
     * Set on each onReceive and read both by the worker thread and by setSpendMeterView, so views
     * must not be built through this class before a broadcast has been received.
     */
    protected static Context myContext;
    protected HashMap<Integer, Bundle> widgetBundleMap = new HashMap<Integer, Bundle>();
    /**
     * Keys must be decimal integer strings, because addCustomDimensionsToTracker passes them to
     * Integer.parseInt as the dimension index; while the map is empty no dimensions are set.
     */
    public HashMap<String, String> customDimensions = new HashMap<String, String>();

    @Override
    public void onReceive(Context context, Intent intent) {
        // The superclass call comes first so that the standard update, enable and disable
        // callbacks still fire for this broadcast; the network refresh below runs in addition to
        // them, for any action.
        super.onReceive(context, intent);
        this.appWidgetManager = AppWidgetManager.getInstance(context);
        ComponentName thisAppWidget = new ComponentName(context.getPackageName(), MovenWidget.class.getName());
        appWidgetIds = appWidgetManager.getAppWidgetIds(thisAppWidget);

        myContext = context;

        // With no placed widgets there is nothing to redraw, so no refresh starts; the flag test
        // and set are two separate steps, not one atomic operation.
        if (appWidgetIds.length != 0 && !isRunning) {
            isRunning = true;

            // The network calls run off the main thread because onReceive must return quickly and
            // Android forbids network I/O on the main thread.
            new Thread(new Runnable() {
                public void run() {
                    verifyDeviceGuid(myContext, appWidgetManager, appWidgetIds);
                }
            }).start();
        }
    }

    /**
     * Runs on the worker thread; it owns clearing isRunning, so any new exit path must also reset
     * the flag or no later refresh will start.
     */
    public void verifyDeviceGuid(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        InputStream is = null;

        // Without an active connection nothing is fetched and the widgets are not redrawn, only
        // the running flag is released.
        if (networkInfo != null && networkInfo.isConnected()) {
            // fetch data
            try {
                SharedPreferences prefs = context.getSharedPreferences("com.selterix.moven.prefs", Context.MODE_PRIVATE);
                String requestURL = prefs.getString("rootURL", "https://api.example");
                String authtoken = prefs.getString("authToken", "");
                String deviceId = prefs.getString("deviceId", "");
                String deviceToken = prefs.getString("deviceToken", "");
                String versionString = prefs.getString("version", "");


                // The stored device id, token and device token are all passed through
                // decryptString with the same key alias before use, and the new token is stored
                // through encryptString, so anything else that writes these preferences must use
                // the same alias.
                KeyStoreManager ksm = new KeyStoreManager(context);
                deviceId = ksm.decryptString("MovenDeviceTrust", deviceId);
                authtoken = ksm.decryptString("MovenDeviceTrust", authtoken);
                deviceToken = ksm.decryptString("MovenDeviceTrust", deviceToken);

                JSONObject params = new JSONObject();
                params.put("devicetoken", deviceToken);

                // only do a device trust check if a device id is stored
                if (!deviceId.isEmpty()) {

                    requestURL = requestURL.concat("/auth/verifydeviceguid");

                    URL url = new URL(requestURL);
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.setReadTimeout(10000 /*milliseconds*/ );
                    conn.setConnectTimeout(15000 /* milliseconds */ );
                    conn.setRequestMethod("POST");

                    conn.setRequestProperty("deviceid", deviceId);
                    conn.setRequestProperty("auth-token", authtoken);
                    conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                    conn.setRequestProperty("Accept", "*/*");
                    conn.setRequestProperty("x-moven-channel", "widget");
                    conn.setRequestProperty("x-moven-appversion", versionString);
                    conn.setRequestProperty("x-moven-osversion", String.valueOf(Build.VERSION.SDK_INT));
                    conn.setRequestProperty("x-moven-appos", "android");
                    // The length is counted from the platform-default byte encoding while the body
                    // is written as UTF-8; both are equal as long as the JSON holds only ASCII
                    // characters.
                    conn.setRequestProperty("Content-Length", Integer.toString(params.toString().getBytes().length));

                    conn.setDoInput(true);
                    conn.setDoOutput(true);

                    //Send request
                    DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
                    wr.write(params.toString().getBytes("UTF-8"));
                    wr.flush();
                    wr.close();

                    // Starts the query
                    conn.connect();
                    // The status code is read but not tested; a non-success status makes
                    // getInputStream throw IOException, which lands in the handler below.
                    int response = conn.getResponseCode();

                    is = conn.getInputStream();

                    // read in any returned balance header
                    SharedPreferences.Editor prefsEditor = prefs.edit();
                    // A missing, "undefined" or unreadable header stores the "no balance" marker
                    // that getRemoteViewsForSmallWidget tests for. The balance is committed before
                    // the body is parsed, so a new balance is kept even if the JSON below fails.
                    MovenWidgetHelper.setBalance(conn, prefsEditor);

                    // Convert the InputStream into a string for JSON parsing
                    int len = conn.getContentLength();
                    // readIt ignores the length argument and reads until end of stream, so a
                    // length of -1 for a missing Content-Length header is harmless.
                    String contentAsString = readIt(is, len);
                    JSONObject obj = new JSONObject(contentAsString);

                    // update authentication token in session data
                    String authToken = obj.getString("auth_token");
                    // encrypt the authToken
                    String encryAuthToken = ksm.encryptString("MovenDeviceTrust", authToken);
                    prefsEditor.putString("authToken", encryAuthToken);
                    // commit writes synchronously, so getPulseData reads the new encrypted token
                    // from preferences on the next line.
                    prefsEditor.commit();

                    // getPulseData redraws every widget in its own finally block, so after a full
                    // refresh each widget is updated twice: once there and once in the finally
                    // block below.
                    getPulseData(context, appWidgetManager, appWidgetIds);
                }
            } catch (MalformedURLException e) {
                // Every checked failure is only logged; control always reaches the finally block,
                // which closes the stream, redraws from cached values and clears the flag.
                e.printStackTrace();
            } catch (ProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            } catch (InvalidAlgorithmParameterException e) {
                e.printStackTrace();
            } catch (NoSuchProviderException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                // update the UI
                for (int appWidgetId : appWidgetIds) {
                    updateAppWidget(context, appWidgetManager, appWidgetId);
                }

                isRunning = false;
            }
        } else {
            isRunning = false;
        }
    } //verifyDeviceGuid

    /**
     * Called only after a successful device verification; it re-reads the token from preferences
     * rather than taking it as an argument, relying on the synchronous commit that precedes the
     * call.
     */
    public void getPulseData(Context context,
                             AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        ConnectivityManager connMgr = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        InputStream is = null;

        if (networkInfo != null && networkInfo.isConnected()) {
            // fetch dataPoint

            try {
                SharedPreferences prefs = context.getSharedPreferences("com.selterix.moven.prefs", Context.MODE_PRIVATE);
                String requestURL = prefs.getString("rootURL", "https://api.example");
                String authtoken = prefs.getString("authToken", "");
                String deviceId = prefs.getString("deviceId", "");
                String versionString = prefs.getString("version", "");

                KeyStoreManager ksm = new KeyStoreManager(context);
                deviceId = ksm.decryptString("MovenDeviceTrust", deviceId);
                authtoken = ksm.decryptString("MovenDeviceTrust", authtoken);

                // The path is appended to the stored root URL with no separator handling, so the
                // root must not end in a slash or the path will contain a double slash.
                requestURL = requestURL.concat("/api/v2/pulse");
                URL url = new URL(requestURL);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setReadTimeout(10000 /* milliseconds */ );
                conn.setConnectTimeout(15000 /* milliseconds */ );
                conn.setRequestMethod("GET");
                conn.setRequestProperty("auth-token", authtoken);
                conn.setRequestProperty("deviceid", deviceId);
                conn.setRequestProperty("x-moven-channel", "widget");
                conn.setRequestProperty("x-moven-appversion", versionString);
                conn.setRequestProperty("x-moven-osversion", String.valueOf(Build.VERSION.SDK_INT));
                conn.setRequestProperty("x-moven-appos", "android");

                conn.setDoInput(true);

                // Starts the query
                conn.connect();
                int response = conn.getResponseCode();
                is = conn.getInputStream();

                // Convert the InputStream into a string for JSON parsing
                int len = conn.getContentLength();
                String contentAsString = readIt(is, len);

                JSONObject obj = new JSONObject(contentAsString);
                // getJSONObject throws JSONException when result is missing, and then no figure is
                // written at all, not even hasTrend.
                JSONObject result = obj.getJSONObject("result");
                SharedPreferences.Editor prefsEditor = prefs.edit();

                double difference = 0;
                double total = 0;
                double velocity;
                double trend;

                // Each figure is stored only when present, so a missing field keeps its previous
                // cached value while the local variable stays 0 for the typical calculation.
                if (result.has("difference")) {
                    difference = result.getDouble("difference");
                    prefsEditor.putFloat("difference", new Float(difference));
                }
                if (result.has("total")) {
                    total = result.getDouble("total");
                    prefsEditor.putFloat("total", new Float(total));
                }
                if (result.has("velocity")) {
                    velocity = result.getDouble("velocity");
                    prefsEditor.putFloat("velocity", new Float(velocity));
                }

                // hasTrend is always written, so a response without trend switches the widget back
                // to the no-trend layout even if an old trend value stays stored.
                Boolean hasTrend = false;
                if (result.has("trend")) {
                    hasTrend = true;
                    trend = result.getDouble("trend");
                    prefsEditor.putFloat("trend", new Float(trend));
                }
                prefsEditor.putBoolean("hasTrend", hasTrend);

                // Typical spending is the total minus the difference, with a missing field counted
                // as 0; for example, total 500 and difference 120 give 380, and difference alone
                // of 120 gives -120.
                double typical = total - difference;
                prefsEditor.putFloat("typical", new Float(typical));

                // apply writes in the background, but the in-memory preferences update at once, so
                // updateAppWidget in the finally block already sees the new figures.
                prefsEditor.apply();
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (ProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            } catch (InvalidAlgorithmParameterException e) {
                e.printStackTrace();
            } catch (NoSuchProviderException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                // Runs even when the fetch failed, so widgets always show whatever figures are
                // cached.
                for (int appWidgetId : appWidgetIds) {
                    updateAppWidget(context, appWidgetManager, appWidgetId);
                }
            }
        } //if
    }

    // Reads an InputStream and converts it to a String.
    public static String readIt(InputStream stream, int len) {

        // Lines are joined without their line breaks, which is harmless for JSON because line
        // breaks there are only whitespace between tokens.
        StringBuilder sb = new StringBuilder();

        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(stream, "UTF-8"));

            String line = null;

            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
        } catch (UnsupportedEncodingException e) {
            // Errors are only logged, and whatever was read before the error is returned; a
            // partial body then fails later in JSON parsing instead of here.
            e.printStackTrace();
        } catch(IOException io) {
            io.printStackTrace();
        }
        return sb.toString();
    }

    @Override
    public void onEnabled(Context context) {
        // Enter relevant functionality for when the first widget is created
        SharedPreferences prefs = context.getSharedPreferences("com.selterix.moven.prefs", Context.MODE_PRIVATE);
        // With no stored id an empty tracking id is passed to getTracker.
        String gaTrackingId = prefs.getString("GA-id", "");

        Tracker widgetTracker = GoogleAnalytics.getInstance(context).getTracker(gaTrackingId);
        addCustomDimensionsToTracker(widgetTracker);
        // Sent once when the first widget of this provider is placed; onDisabled sends the
        // matching event when the last one is removed.
        widgetTracker.send(MapBuilder.createEvent("androidwidget", "4x2installed", null, null).build());
    }

    @Override
    public void onDisabled(Context context) {
        // Enter relevant functionality for when the last widget is disabled
        SharedPreferences prefs = context.getSharedPreferences("com.selterix.moven.prefs", Context.MODE_PRIVATE);
        String gaTrackingId = prefs.getString("GA-id", "");

        Tracker widgetTracker = GoogleAnalytics.getInstance(context).getTracker(gaTrackingId);
        addCustomDimensionsToTracker(widgetTracker);
        widgetTracker.send(MapBuilder.createEvent("androidwidget", "4x2uninstalled", null, null).build());
    }

    private void addCustomDimensionsToTracker (Tracker tracker) {
        String name, value;
        Iterator it = customDimensions.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry pair = (Map.Entry)it.next();
            name = (String) pair.getKey();
            value = (String) pair.getValue();
            // NumberFormatException from a non-numeric key is not caught and would escape from
            // onEnabled or onDisabled.
            tracker.set(Fields.customDimension(Integer.parseInt(name)), value);
        }
    }

    void updateAppWidget(Context context, AppWidgetManager appWidgetManager,
                                 int appWidgetId) {
        // info is fetched but not used by the steps below.
        AppWidgetProviderInfo info = appWidgetManager.getAppWidgetInfo(appWidgetId);

        RemoteViews views = getRemoteViewsForSmallWidget(context);

        // intent for launching Moven
        Intent intent = new Intent(context, Moven.class);
        intent.setAction(Intent.ACTION_VIEW);
        intent.addCategory(Intent.CATEGORY_INFO);

        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The request code comes from the current time cut to an int, so successive updates
        // usually get distinct codes; with CANCEL_CURRENT any earlier pending intent under the
        // same code is cancelled before the new one is made.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, (int) System.currentTimeMillis(), intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_UPDATE_CURRENT);

        // Only the spend meter image is clickable; a tap opens the main activity, bringing an
        // existing instance to the front instead of stacking a new one.
        views.setOnClickPendingIntent(R.id.spendMeterImage, pendingIntent);

        // Instruct the widget manager to update the widget
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    @NonNull
    private RemoteViews getRemoteViewsForSmallWidget(Context context) {
        RemoteViews views;

        SharedPreferences prefs = context.getSharedPreferences("com.selterix.moven.prefs", Context.MODE_PRIVATE);
        // Figures never fetched read as 0, and difference is made positive because the layout
        // color, not the sign, shows above or below typical.
        float total = prefs.getFloat("total", 0);
        float difference = prefs.getFloat("difference", 0);
        difference = Math.abs(difference);
        float velocity = prefs.getFloat("velocity", 0);
        // Float.MIN_VALUE serves as the "no balance" marker; it is the default here and the value
        // the header helper stores, so the test below compares for exact equality.
        float bal = prefs.getFloat("balance", Float.MIN_VALUE);

        Boolean deviceTrustEnabled = prefs.getBoolean("deviceTrust", false);
        Boolean hasTrend = prefs.getBoolean("hasTrend", false);

        NumberFormat nf = MovenWidgetHelper.getCurrencyFormat(context);              // full currency formatting

        NumberFormat snf = MovenWidgetHelper.getCurrencyFormat(context);             // suffix currency formatting
        snf.setMaximumFractionDigits (0);

        // Only when device trust is enabled are cached figures shown; otherwise a fixed layout
        // with no figures is used, and every view id set below must exist in each of the three
        // trust layouts.
        if (deviceTrustEnabled) {            // layout is colored based on whether the user has a trend and its velocity
            if (!hasTrend) {
                views = new RemoteViews(context.getPackageName(), R.layout.moven_widget_new);
                views.setTextViewText(R.id.tvCurrentlySpending, context.getResources().getString(R.string.WIDGET_CURRENTLY_TRACKING));
            } else {
                // A velocity above 1 selects the red above-typical layout; exactly 1 or below,
                // including 0 when no velocity was ever cached, selects green.
                if (velocity > 1) {
                    views = new RemoteViews(context.getPackageName(), R.layout.moven_widget_new_red);
                    views.setTextViewText(R.id.tvAboveSpendingText, context.getResources().getString(R.string.WIDGET_ABOVE_TYPICAL_SPENDING));
                    views.setTextViewText(
                            R.id.typicalSpendingAmount,
                            MovenWidgetHelper.getSuffixNum(context, difference, true));
                } else {
                    views = new RemoteViews(context.getPackageName(), R.layout.moven_widget_new_green);
                    views.setTextViewText(R.id.tvBelowSpendingText, context.getResources().getString(R.string.WIDGET_BELOW_TYPICAL_SPENDING));
                    views.setTextViewText(R.id.typicalSpendingAmount, MovenWidgetHelper.getSuffixNum(context, difference, true));
                }
            }

            views.setTextViewText(R.id.tvUpdated, context.getResources().getString(R.string.WIDGET_UPDATED));
            views.setTextViewText(R.id.tvRecentTransactions, context.getResources().getString(R.string.WIDGET_RECENT_TRANSACTIONS));

            views.setTextViewText(R.id.tvCurrentMonthAmount, MovenWidgetHelper.getSuffixNum(context, total, true));

            // optionally hide the moven dollar row of the layout
            if (bal == Float.MIN_VALUE) {
                views.setViewVisibility(R.id.tvMovenBalanceandLbl, View.GONE);
            } else {
                String rawBalanceText = nf.format(bal);

                // Splits off the cents for superscript display; with a formatted value of
                // "$1,234.56" the first part drops three characters to give "$1,234" and the last
                // two, "56", are raised, which relies on the format ending in one separator and
                // two digits.
                Spanned balanceText = Html.fromHtml(rawBalanceText.substring(0, rawBalanceText.length() - 3) +
                        "<sup><small>" + rawBalanceText.substring(rawBalanceText.length() - 2) + "</small></sup>");

                views.setTextViewText(R.id.tvMovenBalanceandLbl, balanceText);
            }

            Date date = new Date();

            // The month abbreviation uses the default locale and is uppercased, so in March the
            // label ends in "MAR", while the title line uses the helper's locale, for example
            // "Tue, Mar 5".
            SimpleDateFormat sdf = new SimpleDateFormat("MMM");
            CharSequence currentDate = sdf.format(date);
            SimpleDateFormat titleDate = new SimpleDateFormat("EEE, MMM d", MovenWidgetHelper.getLocale(context));
            views.setTextViewText(R.id.date_textView, titleDate.format(date));

            StringBuilder lblBuilder = new StringBuilder(context.getResources().getString(R.string.WIDGET_SPENT_SO_FAR));
            lblBuilder.append(currentDate.toString().toUpperCase());
            views.setTextViewText(R.id.tvCurrentMonth, lblBuilder.toString());

            // spend meter
            setSpendMeterView(views, hasTrend, velocity);

            // which week of the month; weeks past the 4th show the 4th week image
            Calendar cal = Calendar.getInstance();
            cal.setTime(date);
            // With a minimum of one day, the week holding the 1st always counts as week 1; weeks 5
            // and 6 fall to the default and reuse the fourth-week image.
            cal.setMinimalDaysInFirstWeek(1);
            int weekOfMonth = cal.get(Calendar.WEEK_OF_MONTH);

            switch (weekOfMonth) {
                case 1:
                    views.setImageViewResource(R.id.cal_wk_image, R.drawable.cal_wk1);
                    break;
                case 2:
                    views.setImageViewResource(R.id.cal_wk_image, R.drawable.cal_wk2);
                    break;
                case 3:
                    views.setImageViewResource(R.id.cal_wk_image, R.drawable.cal_wk3);
                    break;
                case 4:
                    views.setImageViewResource(R.id.cal_wk_image, R.drawable.cal_wk4);
                    break;
                default:
                    views.setImageViewResource(R.id.cal_wk_image, R.drawable.cal_wk4);
                    break;
            }
        } else {
            views = new RemoteViews(context.getPackageName(), R.layout.moven_no_device_trust_med);
        }
        return views;
    }

    /**
     * Picks the meter background from velocity: with no trend it shows the rest image, above 1 it
     * shows the max red image, and otherwise it uses a drawable looked up by name.
     */
    protected void setSpendMeterView(RemoteViews views, Boolean hasTrend, float velocity) {
        if (hasTrend) {
            if (velocity > 1) {
                views.setInt(R.id.spendMeterImage, "setBackgroundResource", R.drawable.m_47_hdpi); // set max red
            } else {
                // The velocity is scaled to a 0–37 step and truncated; for example, 0.5 gives
                // 18.5, then 18, and so the name "m_18_hdpi".
                Float velocityAsFloat = (37 * velocity);
                int velocityAsInt = velocityAsFloat.intValue();

                // getIdentifier returns 0 when no drawable has that name, and the lookup goes
                // through the static myContext, which onReceive must already have set.
                int resID = myContext.getResources().getIdentifier("m_" + velocityAsInt + "_hdpi", "drawable", myContext.getPackageName());
                views.setInt(R.id.spendMeterImage, "setBackgroundResource", resID);
            }
        } else {
            // set meter to at rest
            views.setInt(R.id.spendMeterImage, "setBackgroundResource", R.drawable.m_00_hdpi);
        }
    }
}
