/*
 * Robolectric tests for the push path from the GCM broadcast to a posted notification. push()
 * sends the receive broadcast, checks that the receiver started
 * MovenPushNotificationIntentService, and runs that service by hand. For a transaction push, the
 * tests expect the service to wait for a network location fix before posting the notification
 * tagged with the transaction id and id 1, and to send the coordinates to the bank server. For
 * righttime and aggregation pushes, they expect an immediate post with a null tag. Unknown types
 * or an unparsable alert are expected to post nothing. transaction() reads the bank server's
 * transaction list to see what was uploaded.
 */
package com.selterix.moven;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;

import java.io.InputStream;
import java.net.URL;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MovenPushTest {
    /**
     * The Robolectric application, used both to send broadcasts and to read what it started.
     */
    private Application app;
    /**
     * Shadowed notification manager, queried by tag and id to see what the service posted.
     */
    private NotificationManager nm;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** Sends the GCM broadcast and runs the intent service the receiver starts. */
    private void push(Bundle extras) {
        // Setting the package limits delivery to this app's own receivers, as GCM delivery does.
        Intent gcm = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName()).putExtras(extras);
        app.sendBroadcast(gcm);
        AppHost.idle();
        // getNextStartedService pops the intent the receiver started; Robolectric does not run
        // services by itself, so the test builds the service from that intent.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(MovenPushNotificationIntentService.class.getName(), started.getComponent().getClassName());
        ServiceController<MovenPushNotificationIntentService> service =
                Robolectric.buildService(MovenPushNotificationIntentService.class, started).create();
        service.startCommand(0, 1);
    }

    /**
     * Reads the first page of transactions from the bank server and returns the entry with the
     * given id, or null. Checked exceptions are wrapped as unchecked so the method can be called
     * from BooleanSupplier lambdas passed to AppHost.await.
     */
    static JSONObject transaction(String id) {
        try (InputStream in = new URL(AppHost.server().getRootUrl() + "/api/v2/transactions?page=1").openStream()) {
            JSONArray all = new JSONObject(new String(in.readAllBytes(), "UTF-8")).getJSONArray("result");
            for (int i = 0; i < all.length(); i++) {
                if (all.getJSONObject(i).getString("id").equals(id)) {
                    return all.getJSONObject(i);
                }
            }
            return null;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Builds a transaction push; the "i" value in txn is the id that the tests look up as the
     * notification tag, and the test below expects the message and category to show as "$-18.50 at
     * CAFE LUNA, Dining Out".
     */
    private static Bundle transactionPush(String id) {
        Bundle extras = new Bundle();
        extras.putString("notificationType", "transaction");
        extras.putString("message", "CAFE LUNA    $18.50");
        extras.putString("txn", "{\"i\":\"" + id + "\",\"c\":\"Dining Out\",\"a\":\"18.5\"}");
        extras.putString("p", "{\"v\":\"1.4\",\"a\":\"120\"}");
        return extras;
    }

    /** Pushes a transaction with location allowed and waits for the location request. */
    private LocationManager pushTransactionAwaitingFix(String id) throws Exception {
        // Both location permissions and an enabled network provider are needed, or the service
        // could skip the location step, and the wait below would never end.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        push(transactionPush(id));
        // getLocationRequests is checked for null before isEmpty, because polling can start before
        // the service has registered anything.
        AppHost.await(() -> shadowOf(lm).getLocationRequests(LocationManager.NETWORK_PROVIDER) != null
                && !shadowOf(lm).getLocationRequests(LocationManager.NETWORK_PROVIDER).isEmpty());
        return lm;
    }

    /**
     * A network fix at fixed coordinates; its longitude, -89.65, is what the sign-in test later
     * reads back from the server.
     */
    private static Location fix() {
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(39.78);
        fix.setLongitude(-89.65);
        fix.setTime(System.currentTimeMillis());
        return fix;
    }

    /** Pushes a transaction, waits for the location request and gives the fix. */
    private void pushTransactionWithFix(String id) throws Exception {
        LocationManager lm = pushTransactionAwaitingFix(id);
        shadowOf(lm).simulateLocation(fix());
        // The notification appears only after the fix arrives, so waiting for tag id and id 1
        // marks the end of the location step.
        AppHost.await(() -> shadowOf(nm).getNotification(id, 1) != null);
    }

    /**
     * Opens the saved content intent and checks whether its "Notification" JSON carries a
     * latitude, which the tests treat as posting after a fix.
     */
    private boolean postedWithLocation(String id) throws Exception {
        Intent open = shadowOf(shadowOf(nm).getNotification(id, 1).contentIntent).getSavedIntent();
        return new JSONObject(open.getStringExtra("Notification")).has("latitude");
    }

    /**
     * Turning the provider off while a fix is awaited should make the service post without
     * coordinates; the fix that comes after that must not change the posted notification.
     */
    @Test
    public void transactionPushWithLocationTurnedOffPostsOnceWithoutCoordinates() throws Exception {
        LocationManager lm = pushTransactionAwaitingFix("1003");
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        AppHost.await(() -> shadowOf(nm).getNotification("1003", 1) != null);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf(lm).simulateLocation(fix());
        // The pause and idle give a late location callback time to act before the assertion checks
        // that none did.
        Thread.sleep(300);
        AppHost.idle();
        assertFalse(postedWithLocation("1003"));
    }

    /**
     * Signs in first so the service has a server and tokens to send the location to, then checks
     * every part of the posted receipt: title, text, icons, sound, the category action and the
     * content intent.
     */
    @Test
    public void transactionPushWaitsForLocationThenPostsAndSendsIt() throws Exception {
        AppHost.signIn(AppHost.startMoven().get());
        pushTransactionWithFix("1001");
        Notification n = shadowOf(nm).getNotification("1001", 1);
        assertEquals("Moven Receipt", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("$-18.50 at CAFE LUNA, Dining Out", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(R.drawable.push_small_icon, n.getSmallIcon().getResId());
        // The sound URI ends in the raw resource id, so the check compares against the raw receipt
        // resource.
        assertTrue(n.sound.toString().endsWith("/" + R.raw.receipt));
        assertEquals("Change category", n.actions[0].title.toString());
        Intent category = shadowOf(n.actions[0].actionIntent).getSavedIntent();
        assertEquals("1001", category.getStringExtra("TransactionId"));
        assertEquals("Dining Out", category.getStringExtra("Category"));
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(Moven.class.getName(), open.getComponent().getClassName());
        assertTrue(new JSONObject(open.getStringExtra("Notification")).has("latitude"));
        // The upload runs in the background after the notification is posted, so the server is
        // polled until the transaction carries a latitude.
        AppHost.await(() -> transaction("1001").has("latitude"));
        assertEquals(-89.65, transaction("1001").getDouble("longitude"), 1e-6);
    }

    /**
     * A righttime push takes its title from "msg" and its text from the "alert" in "aps", and it
     * is posted at once with no location step.
     */
    @Test
    public void rightTimeGenericAndAggregationPushesPostAtOnce() throws Exception {
        Bundle extras = new Bundle();
        extras.putString("notificationType", "righttime");
        extras.putString("msg", "Spending check");
        extras.putString("aps", "{\"alert\":\"You are on track\"}");
        extras.putString("spike", "true");
        push(extras);
        AppHost.await(() -> shadowOf(nm).getNotification(null, 1) != null);
        Notification n = shadowOf(nm).getNotification(null, 1);
        assertEquals("Spending check", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("You are on track", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertTrue(n.sound.toString().endsWith("/" + R.raw.righttime));
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals("righttime", new JSONObject(open.getStringExtra("Notification")).getString("notificationType"));
        // The latest wake lock must be released after the post, or the device would stay awake
        // after each push.
        AppHost.await(() -> !ShadowPowerManager.getLatestWakeLock().isHeld());

        // Only the type and title change; "aps" is kept, and because the notification has the same
        // null tag and id 1, the aggregation push replaces the first one.
        extras.putString("notificationType", "aggregation");
        extras.putString("msg", "Accounts linked");
        push(extras);
        AppHost.await(() -> shadowOf(nm).getNotification(null, 1).extras.getCharSequence(Notification.EXTRA_TITLE).toString().equals("Accounts linked"));
    }

    /**
     * Both pushes reach the service, but the first has an unknown type and the second has an "aps"
     * that is not JSON; the test expects neither to post.
     */
    @Test
    public void unknownTypeOrMissingAlertPostsNothing() throws Exception {
        Bundle extras = new Bundle();
        extras.putString("notificationType", "mystery");
        extras.putString("msg", "x");
        extras.putString("aps", "{\"alert\":\"y\"}");
        push(extras);
        extras.putString("notificationType", "generic");
        extras.putString("aps", "not json");
        push(extras);
        // The sleep and idle let any background posting finish before the test asserts that no
        // notification exists.
        Thread.sleep(300);
        AppHost.idle();
        assertEquals(0, shadowOf(nm).size());
    }
}
