/*
 * Robolectric tests for the Moven activity, its JavaScript bridge, KeyStoreManager and the Cordova
 * plugins it registers. Most tests start the app through AppHost, then call bridge methods with
 * AppHost.js or plugin actions with exec, and check prefs, started intents, loaded URLs or logs.
 * exec finds a plugin by its service name in the Cordova plugin manager, runs the action with a
 * Recorder, and waits on the main looper until an answer arrives. An unhandled action returns null
 * instead of a result.
 */
package com.selterix.moven;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.provider.Settings;
import android.util.Base64;
import android.webkit.WebView;

import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.Wearable;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MovenTest {
    /**
     * Robolectric application, used for prefs, system services and started-activity checks.
     */
    private Application app;
    /**
     * The app's main prefs file, where the bridge keeps its figures, tokens, rootURL and language.
     */
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences("com.selterix.moven.prefs", Context.MODE_PRIVATE);
    }

    /** A CallbackContext that records the plugin's answer. */
    static class Recorder extends CallbackContext {
        /**
         * An AtomicReference lets a plugin answer from a background thread while the test polls
         * from the main thread.
         */
        final AtomicReference<PluginResult> result = new AtomicReference<PluginResult>();

        Recorder() {
            // The null web view is never reached, because sendPluginResult is overridden to only
            // record the result.
            super("test", null);
        }

        @Override
        public void sendPluginResult(PluginResult pluginResult) {
            result.set(pluginResult);
        }

        /**
         * Polls through AppHost.await, which also runs the main looper, so answers posted to it
         * arrive.
         */
        PluginResult await() throws InterruptedException {
            AppHost.await(() -> result.get() != null);
            return result.get();
        }
    }

    /**
     * Returns null when execute reports the action unknown, which lets tests assert on unknown
     * actions without waiting for a result that never comes.
     */
    static PluginResult exec(Moven moven, String service, String action, JSONArray args) throws Exception {
        CordovaPlugin plugin = AppHost.cordovaView(moven).getPluginManager().getPlugin(service);
        Recorder recorder = new Recorder();
        if (!plugin.execute(action, args, recorder)) {
            return null;
        }
        return recorder.await();
    }

    /**
     * Expects startup to load the launch page, register the bridge, apply the stored language,
     * publish a "/getPulse" data item, and save a GCM registration id with app version 1.
     */
    @Test
    public void startLoadsLaunchPageAndRegistersBridgeAndPush() throws Exception {
        prefs.edit().putString("language", "fr").commit();
        List<String> paths = new CopyOnWriteArrayList<String>();
        DataApi.DataListener layer = events -> events.forEach(e -> paths.add(e.getDataItem().getUri().getPath()));
        // The listener is added straight to the data layer with a null client; it collects the
        // path of each delivered item.
        Wearable.DataApi.addListener(null, layer);
        // Waiting for a new second makes the startup put's timestamp differ from any earlier one,
        // so the data layer delivers it.
        AppHost.nextSecond();
        ActivityController<Moven> controller = AppHost.startMoven();
        AppHost.await(() -> paths.contains("/getPulse"));
        Wearable.DataApi.removeListener(null, layer);
        Moven moven = controller.get();
        assertEquals("https://localhost/index.html", shadowOf(AppHost.webView(moven)).getLastLoadedUrl());
        assertNotNull(AppHost.bridge(moven));
        assertEquals("fr", app.getResources().getConfiguration().getLocales().get(0).getLanguage());
        SharedPreferences gcm = app.getSharedPreferences("Moven", Context.MODE_PRIVATE);
        // Registration finishes in the background, so the test waits for the id in the "Moven"
        // prefs before checking its "gcm-" prefix.
        AppHost.await(() -> !gcm.getString(Moven.PROP_DEVICE_ID, "").isEmpty());
        assertTrue(moven.getDeviceID(moven).startsWith("gcm-"));
        assertEquals(1, gcm.getInt(Moven.PROP_APP_VERSION, 0));
        assertTrue(ShadowLog.getLogsForTag("Apsalar").toString().contains("session started for moven-dev"));
    }

    /**
     * Intent extras given at launch are expected to queue the notification JSON as pending and to
     * hand the transaction id and category to the web page through the bridge.
     */
    @Test
    public void startWithExtrasQueuesNotificationAndHandsOverTransaction() throws Exception {
        // Called only for its side effect of installing the keystore provider the activity needs.
        AppHost.server();
        Intent intent = new Intent(app, Moven.class).putExtra("Notification", "{\"title\":\"Hi\"}")
                .putExtra("TransactionId", "1001").putExtra("Category", "Dining Out").putExtra("isExternal", true);
        Moven moven = Robolectric.buildActivity(Moven.class, intent).setup().get();
        assertEquals("{\"title\":\"Hi\"}", MovenNotificationManager.getInstance().getPendingNotification());
        // Each getter returns its value once and then null, so the web page handles a tapped
        // transaction only once.
        assertEquals("1001", AppHost.js(moven, "getTransactionId"));
        assertNull(AppHost.js(moven, "getTransactionId"));
        assertEquals("Dining Out", AppHost.js(moven, "getCategory"));
        assertNull(AppHost.js(moven, "getCategory"));
        // isExternal is passed as a boolean extra but comes back as the string "true".
        assertEquals("true", AppHost.js(moven, "getIsExternal"));
    }

    /**
     * A figure never set reads as 0; a device token is kept encrypted in prefs and sets
     * deviceTrust, and removing it clears both.
     */
    @Test
    public void bridgeStoresFiguresAndEncryptedTokens() throws Exception {
        Moven moven = AppHost.startMoven().get();
        assertEquals(0f, (Float) AppHost.js(moven, "get", "difference"), 0);
        AppHost.js(moven, "set", "total", 250.5f);
        AppHost.js(moven, "setDeviceToken", "device-token");
        AppHost.js(moven, "set", "velocity", 0.8f);
        assertEquals(250.5f, (Float) AppHost.js(moven, "get", "total"), 0);
        assertEquals(0.8f, prefs.getFloat("velocity", 0), 0);
        assertTrue(prefs.getBoolean("deviceTrust", false));
        String stored = prefs.getString("deviceToken", "");
        // The stored form must differ from the plain token, since setDeviceToken encrypts before
        // writing.
        assertNotEquals("device-token", stored);
        assertEquals("device-token", AppHost.js(moven, "getDeviceToken"));
        AppHost.js(moven, "setDeviceID", "id-1");
        assertEquals("id-1", AppHost.js(moven, "getDeviceID"));
        // An empty device id is ignored, so the earlier "id-1" stays.
        AppHost.js(moven, "setDeviceID", "");
        assertEquals("id-1", AppHost.js(moven, "getDeviceID"));
        AppHost.js(moven, "removeDeviceToken");
        assertEquals("", AppHost.js(moven, "getDeviceToken"));
        assertFalse(prefs.getBoolean("deviceTrust", true));
        AppHost.js(moven, "setRootURLString", "http://127.0.0.1:1");
        assertEquals("http://127.0.0.1:1", prefs.getString("rootURL", ""));
        AppHost.js(moven, "setLanguage", "es");
        // setLanguage is expected to change the resources' configuration locale at once, not only
        // the stored pref.
        assertEquals(new Locale("es"), app.getResources().getConfiguration().getLocales().get(0));
        assertEquals("es", AppHost.js(moven, "getLanguage"));
    }

    /**
     * A second manager decrypts what the first encrypted, which needs the key pair to persist in
     * the keystore between instances; empty input maps to "" both ways.
     */
    @Test
    public void keyStoreManagerRoundTripsAndKeepsEmptyEmpty() throws Exception {
        // Installs the keystore provider that KeyStoreManager loads under the "AndroidKeyStore"
        // name.
        AppHost.server();
        KeyStoreManager manager = new KeyStoreManager(app);
        String cipherText = manager.encryptString("MovenDeviceTrust", "secret token");
        assertNotEquals("secret token", cipherText);
        // Base64.decode throws on malformed text, so this line alone asserts the ciphertext is
        // valid NO_WRAP Base64.
        Base64.decode(cipherText, Base64.NO_WRAP);
        assertEquals("secret token", new KeyStoreManager(app).decryptString("MovenDeviceTrust", cipherText));
        assertEquals("", manager.decryptString("MovenDeviceTrust", ""));
        assertEquals("", manager.encryptString("MovenDeviceTrust", ""));
    }

    /**
     * A payment app that is not installed opens its store page; once PayPal's package and startup
     * activity exist, that activity is launched.
     */
    @Test
    public void paymentAppsOpenWhenInstalledElseTheirStorePage() throws Exception {
        Moven moven = AppHost.startMoven().get();
        AppHost.js(moven, "launchVenmo");
        assertEquals("https://play.google.com/store/apps/details?id=com.venmo",
                shadowOf(moven).getNextStartedActivity().getData().toString());

        PackageInfo paypal = new PackageInfo();
        paypal.packageName = "com.paypal.android.p2pmobile";
        shadowOf(app.getPackageManager()).installPackage(paypal);
        ComponentName startup = new ComponentName("com.paypal.android.p2pmobile",
                "com.paypal.android.p2pmobile.startup.activities.StartupActivity");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(startup);
        AppHost.js(moven, "launchPayPal");
        assertEquals(startup, shadowOf(moven).getNextStartedActivity().getComponent());

        // Build's static fields are set by reflection to steer the device checks: SM-G935F asks
        // for the modal toggle, SM-G920F does not, and a manufacturer other than samsung is not
        // Samsung.
        ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "samsung");
        ReflectionHelpers.setStaticField(Build.class, "MODEL", "SM-G935F");
        assertEquals("true", AppHost.js(moven, "isSamsung"));
        assertEquals("true", AppHost.js(moven, "shouldToggleModalForSamsungDevices"));
        ReflectionHelpers.setStaticField(Build.class, "MODEL", "SM-G920F");
        assertEquals("true", AppHost.js(moven, "isSamsung"));
        assertEquals("false", AppHost.js(moven, "shouldToggleModalForSamsungDevices"));
        ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "other");
        assertEquals("false", AppHost.js(moven, "isSamsung"));
    }

    /**
     * Intents sent to the running activity are expected to reach the web app as javascript: URLs
     * rather than to restart it.
     */
    @Test
    public void tapsOnRunningAppCallTheWebApp() throws Exception {
        ActivityController<Moven> controller = AppHost.startMoven();
        WebView webView = AppHost.webView(controller.get());
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.notify("777", 1, new Notification());
        controller.newIntent(new Intent().putExtra("Notification", "{\"a\":\"5% back\"}").putExtra("NotificationId", "777"));
        AppHost.idle();
        // The JSON is string-escaped and its % is written as %25, because the payload travels
        // inside a URL; the tapped notification "777" is expected to be cancelled.
        assertEquals("javascript: navigator.pushNotification.notificationCallback(JSON.parse(\"{\\\"a\\\":\\\"5%25 back\\\"}\"))",
                shadowOf(webView).getLastLoadedUrl());
        assertNull(shadowOf(nm).getNotification("777", 1));

        controller.newIntent(new Intent().putExtra("TransactionId", "1001").putExtra("Category", "Home")
                .putExtra("isExternal", true));
        AppHost.idle();
        // A transaction intent is turned into a navigateURL event whose detail carries the id, the
        // category as tag, and isExternal.
        assertEquals("javascript: document.dispatchEvent(new CustomEvent('navigateURL', "
                + "{ detail:{id:'1001', tag:'Home', isExternal: true}}));", shadowOf(webView).getLastLoadedUrl());
    }

    /**
     * registerDevice is expected to report the stored GCM id as deviceToken, and
     * getPendingNotifications to return the queue once, cancel the matching notification, and
     * leave the queue empty.
     */
    @Test
    public void pushNotificationPluginRegistersAndPopsPending() throws Exception {
        Moven moven = AppHost.startMoven().get();
        SharedPreferences gcm = app.getSharedPreferences("Moven", Context.MODE_PRIVATE);
        AppHost.await(() -> !gcm.getString(Moven.PROP_DEVICE_ID, "").isEmpty());
        PluginResult registered = exec(moven, "PushNotification", "registerDevice", new JSONArray());
        assertEquals(moven.getDeviceID(moven), new JSONObject(registered.getMessage()).getString("deviceToken"));
        assertEquals(PluginResult.Status.OK.ordinal(),
                exec(moven, "PushNotification", "setApplicationIconBadgeNumber", new JSONArray("[3]")).getStatus());

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is tagged "42" to match the txn "i" in the pending JSON, so the test
        // can see it cancelled when the queue is read.
        nm.notify("42", 1, new Notification());
        MovenNotificationManager.getInstance().addPendingNotification(
                "{\"notificationType\":\"transaction\",\"txn\":{\"i\":\"42\"}}");
        PluginResult pending = exec(moven, "PushNotification", "getPendingNotifications", new JSONArray());
        assertEquals("42", new JSONObject(pending.getMessage()).getJSONArray("notifications")
                .getJSONObject(0).getJSONObject("txn").getString("i"));
        assertNull(shadowOf(nm).getNotification("42", 1));
        assertEquals(0, new JSONObject(exec(moven, "PushNotification", "getPendingNotifications", new JSONArray())
                .getMessage()).getJSONArray("notifications").length());
        assertNull(exec(moven, "PushNotification", "unknown", new JSONArray()));
    }

    /**
     * setSecret is expected to return the previous value, or "" if there was none; getSecretOnce
     * returns the value and removes it; different services keep separate keys. For example, set
     * 1234 returns "", set 5678 returns 1234, getSecretOnce returns 5678, then getSecret returns
     * "".
     */
    @Test
    public void sharedSecretPluginStoresThroughTheProvider() throws Exception {
        Moven moven = AppHost.startMoven().get();
        String shared = "com.selterix.moven.sharedsecret";
        assertEquals("", exec(moven, "SharedSecret", "setSecret", new JSONArray().put(shared).put("bank").put("pin").put("1234")).getStrMessage());
        assertEquals("1234", exec(moven, "SharedSecret", "getSecret", new JSONArray().put(shared).put("bank").put("pin")).getStrMessage());
        assertEquals("1234", exec(moven, "SharedSecret", "setSecret", new JSONArray().put(shared).put("bank").put("pin").put("5678")).getStrMessage());
        assertEquals("5678", exec(moven, "SharedSecret", "getSecretOnce", new JSONArray().put(shared).put("bank").put("pin")).getStrMessage());
        assertEquals("", exec(moven, "SharedSecret", "getSecret", new JSONArray().put(shared).put("bank").put("pin")).getStrMessage());
        assertEquals("", exec(moven, "SharedSecret", "setSecret", new JSONArray().put(shared).put("bank").put("pin").put("1111")).getStrMessage());
        assertEquals("", exec(moven, "SharedSecret", "setSecret", new JSONArray().put(shared).put("cards").put("pin").put("2222")).getStrMessage());
        assertEquals("1111", exec(moven, "SharedSecret", "getSecret", new JSONArray().put(shared).put("bank").put("pin")).getStrMessage());
        assertEquals("2222", exec(moven, "SharedSecret", "getSecret", new JSONArray().put(shared).put("cards").put("pin")).getStrMessage());
    }

    /**
     * Each empty argument is expected to fail with an error naming that field, and an unsupported
     * action with "Unknown method".
     */
    @Test
    public void sharedSecretPluginRejectsEmptyArgumentsAndUnknownMethods() throws Exception {
        Moven moven = AppHost.startMoven().get();
        PluginResult empty = exec(moven, "SharedSecret", "getSecret", new JSONArray().put("com.selterix.moven.sharedsecret").put("").put("pin"));
        assertEquals(PluginResult.Status.ERROR.ordinal(), empty.getStatus());
        assertEquals("service cannot be empty", empty.getStrMessage());
        assertEquals("shared cannot be empty", exec(moven, "SharedSecret", "setSecret", new JSONArray().put("").put("s").put("k").put("v")).getStrMessage());
        assertEquals("key cannot be empty", exec(moven, "SharedSecret", "getSecretOnce", new JSONArray().put("a").put("s").put("")).getStrMessage());
        assertEquals("Unknown method", exec(moven, "SharedSecret", "deleteSecret", new JSONArray()).getStrMessage());
    }

    /**
     * Expects "Disabled" with no lock, and "Enabled" either when the lock pattern is on or when a
     * stored password_type makes LockType report a secure lock.
     */
    @Test
    public void lockDetectReportsSecureLockAndDeviceName() throws Exception {
        Moven moven = AppHost.startMoven().get();
        assertEquals("Disabled", exec(moven, "LockDetect", "enabled", new JSONArray()).getStrMessage());
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.LOCK_PATTERN_ENABLED, 1);
        assertEquals("Enabled", exec(moven, "LockDetect", "enabled", new JSONArray()).getStrMessage());
        // The pattern is turned off again so the password_type check is tested on its own.
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.LOCK_PATTERN_ENABLED, 0);
        Settings.Secure.putLong(app.getContentResolver(), "lockscreen.password_type", 0x20000);
        assertEquals("Enabled", exec(moven, "LockDetect", "enabled", new JSONArray()).getStrMessage());
        assertEquals(Build.MODEL, exec(moven, "LockDetect", "getDeviceName", new JSONArray()).getStrMessage());
    }

    /**
     * Events are checked in the Apsalar log; a user event logs its extra argument after "user",
     * and an unhandled action returns null.
     */
    @Test
    public void apsalarBridgeSendsEvents() throws Exception {
        Moven moven = AppHost.startMoven().get();
        assertEquals(PluginResult.Status.OK.ordinal(), exec(moven, "ApsalarBridge", "addEvent", new JSONArray("[\"login\"]")).getStatus());
        exec(moven, "ApsalarBridge", "addUserEvent", new JSONArray("[\"transfer\", \"ann\"]"));
        String logs = ShadowLog.getLogsForTag("Apsalar").toString();
        assertTrue(logs.contains("event login"));
        assertTrue(logs.contains("event transfer [user, ann]"));
        assertNull(exec(moven, "ApsalarBridge", "other", new JSONArray()));
    }
}
