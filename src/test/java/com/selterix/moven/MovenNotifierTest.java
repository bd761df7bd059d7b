/*
 * Unit tests for MovenNotifier run against a mocked Context and Bundle. A Mockito spy lets each
 * handler be stubbed out while the dispatch logic under test runs for real. The tests check the
 * category-to-icon table and which handler sendNotification picks for each notification type and
 * location flag. They also check the location request with its permission fallback, and the icon
 * and sound that right-time notifications get.
 */
package com.selterix.moven;

import android.content.Context;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.mockito.Matchers.any;
import static org.mockito.Matchers.anyInt;
import static org.mockito.Matchers.anyString;
import static org.mockito.Matchers.nullable;
import static org.mockito.Mockito.doNothing;
import static org.mockito.Mockito.doThrow;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.spy;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

public class MovenNotifierTest {

    String message;
    String notificationType;
    String pulseString;
    String transactionString;
    Context context;


    Bundle extras;
    Looper looper;

    /**
     * notifier runs real code; notifierSpy wraps it so tests can stub single methods with
     * doNothing and verify the calls the object makes to itself.
     */
    MovenNotifier notifier;
    MovenNotifier notifierSpy;

    @Before
    public void setUp() throws Exception {

        // A mock returns null for any getString key that is not stubbed, so each test stubs only
        // the Bundle keys its path reads.
        context = mock(Context.class);
        extras = mock(Bundle.class);

        looper = mock(Looper.class);

        notifier = new MovenNotifier(context);
        notifierSpy = spy(notifier);

        message = "Sweet Lucy        BERWYN        PA";
        notificationType = "transaction ";
        pulseString = "{ a : \"-397\" ,d : 579 ,t : 182 ,v : \"2.46\" } ";

        transactionString = "{" +
                "        a : \"-2\",\n" +
                "        b : \"433.8100000000002\",\n" +
                "        c : \"Dining Out\",\n" +
                "        category :" +
                "         {\n" +
                "            amount : 182,\n" +
                "            name : \"Dining Out\",\n" +
                "            spike : 0,\n" +
                "            \"trend_amount\" : \"-297\",\n" +
                "        },\n" +
                "        i : \"256\",\n" +
                "        l : f,\n" +
                "        r : RED,\n" +
                "        spike : 0,\n" +
                "        t : 182,\n" +
                "        ts : \"2016-08-16T16:46:33.305Z\",\n" +
                "        w : \"8/16/16\"\n" +
                "    }\n";



    }

    @After
    public void tearDown() throws Exception {

    }

    /**
     * Each known category name maps to its own drawable, and any other name, such as Not
     * recognized, falls back to no_cat.
     */
    @Test
    public void testGetCategoryIcon() throws Exception {

        assertEquals(notifier.getCategoryIcon("Shopping"), R.drawable.shopping);
        assertEquals(notifier.getCategoryIcon("Groceries"), R.drawable.grocery);
        assertEquals(notifier.getCategoryIcon("Home"), R.drawable.home);
        assertEquals(notifier.getCategoryIcon("Dining Out"), R.drawable.dining);
        assertEquals(notifier.getCategoryIcon("Entertainment"), R.drawable.entertainment);
        assertEquals(notifier.getCategoryIcon("Travel"), R.drawable.travel);
        assertEquals(notifier.getCategoryIcon("Cash"), R.drawable.cash);
        assertEquals(notifier.getCategoryIcon("Fees"), R.drawable.fees);
        assertEquals(notifier.getCategoryIcon("Transportation"), R.drawable.transportation);
        assertEquals(notifier.getCategoryIcon("Health"), R.drawable.health);
        assertEquals(notifier.getCategoryIcon("Education"), R.drawable.education);
        assertEquals(notifier.getCategoryIcon("Utilities"), R.drawable.utilities);
        assertEquals(notifier.getCategoryIcon("Savings"), R.drawable.savings);
        assertEquals(notifier.getCategoryIcon("Utilities"), R.drawable.utilities);
        assertEquals(notifier.getCategoryIcon("Income"), R.drawable.income);
        assertEquals(notifier.getCategoryIcon("Taxes"), R.drawable.taxes);
        assertEquals(notifier.getCategoryIcon("Business Expenses"), R.drawable.business);
        assertEquals(notifier.getCategoryIcon("Utilities"), R.drawable.utilities);
        assertEquals(notifier.getCategoryIcon("Donations"), R.drawable.donation);
        assertEquals(notifier.getCategoryIcon("Account Transfers"), R.drawable.cat_transfer);
        assertEquals(notifier.getCategoryIcon("Payments"), R.drawable.payments);
        assertEquals(notifier.getCategoryIcon("Gifts"), R.drawable.gift);
        assertEquals(notifier.getCategoryIcon("Not recognized"), R.drawable.no_cat);

    }

    @Test
    public void testSendNotification() throws Exception {
        // Handlers are stubbed so no real notification is built with the mocked Context, and only
        // the choice of handler is checked.
        doNothing().when(notifierSpy).sendTxnNotification(extras);
        doNothing().when(notifierSpy).sendGenericNotification(extras);
        doNothing().when(notifierSpy).sendRightTimeNotification(extras);
        doNothing().when(notifierSpy).processLocationAndNotification(extras);
        // any(String.class) makes every key return the same value, so the notification type the
        // notifier reads is transaction.
        when(extras.getString(any(String.class))).thenReturn("transaction");
        // With the flag true, a transaction goes straight to sendTxnNotification without asking
        // for a location.
        notifierSpy.sendNotification(extras, true);
        verify(notifierSpy).sendTxnNotification(extras);

        // With false, the same transaction must take the location path through
        // processLocationAndNotification instead.
        notifierSpy.sendNotification(extras, false);
        verify(notifierSpy).processLocationAndNotification(extras);

        // With the flag false, righttime and generic still go to their own handlers.
        when(extras.getString(any(String.class))).thenReturn("righttime");
        notifierSpy.sendNotification(extras, false);
        verify(notifierSpy).sendRightTimeNotification(extras);

        when(extras.getString(any(String.class))).thenReturn("generic");
        notifierSpy.sendNotification(extras, false);
        verify(notifierSpy).sendGenericNotification(extras);

    }

    @Test
    public void testSendNotificationUnRecognized() throws Exception {

        doNothing().when(notifierSpy).sendTxnNotification(extras);
        doNothing().when(notifierSpy).sendGenericNotification(extras);
        doNothing().when(notifierSpy).sendRightTimeNotification(extras);
        doNothing().when(notifierSpy).processLocationAndNotification(extras);

        // A type that matches no branch must call none of the four handlers and must not throw.
        when(extras.getString(any(String.class))).thenReturn("unknown");

        notifierSpy.sendNotification(extras, false);

        verify(notifierSpy, never()).sendGenericNotification(extras);
        verify(notifierSpy, never()).processLocationAndNotification(extras);
        verify(notifierSpy, never()).sendRightTimeNotification(extras);
        verify(notifierSpy, never()).sendTxnNotification(extras);

    }

    @Test
    public void testProcessLocationAndNotification() throws Exception {

        // The field is not private, so the test swaps in a mock LocationManager before the call.
        notifierSpy.locationManager = mock(LocationManager.class);

        // executeLooper is stubbed out, so only the request for a location update is exercised.
        doNothing().when(notifierSpy).executeLooper();

        try {
            // nullable(Looper.class) lets the stub match whether the notifier passes a Looper or
            // null as the third argument.
            doNothing().when(notifierSpy.locationManager).requestSingleUpdate(anyString(), any(LocationListener.class), nullable(Looper.class));

            // The mock never calls the listener back, so this run sends no notification.
            notifierSpy.processLocationAndNotification(extras);

            verify(notifierSpy.locationManager).requestSingleUpdate(anyString(), any(LocationListener.class), nullable(Looper.class));
        } catch (SecurityException e) {

        }

        // Without the location permission the notification goes out at once, without coordinates.
        doThrow(new SecurityException()).when(notifierSpy.locationManager).requestSingleUpdate(anyString(), any(LocationListener.class), nullable(Looper.class));
        // sendTxnNotification is stubbed only now, and verify expects exactly one call. The first
        // run sent none, so that call must come from the SecurityException fallback.
        doNothing().when(notifierSpy).sendTxnNotification(extras);
        notifierSpy.processLocationAndNotification(extras);
        verify(notifierSpy).sendTxnNotification(extras);

    }


    @Test
    public void testSendGenericNotification() throws Exception {
        // The test checks only that a generic notification ends in sendPushNotification, with any
        // icon and sound.
        doNothing().when(notifierSpy).sendPushNotification(any(Bundle.class), anyInt(), anyInt());

        notifierSpy.sendGenericNotification(extras);
        verify(notifierSpy).sendPushNotification(any(Bundle.class), anyInt(), anyInt());

    }


    /**
     * Flags arrive as strings and are stubbed per key. Learning true gives calnone even though
     * spike is also true.
     */
    @Test
    public void testSendRightTimeNotificationLearningEnabled() throws Exception {
        when(extras.getString("spike")).thenReturn("true");
        when(extras.getString("learning")).thenReturn("true");
        when(extras.getString("otherTxnOnly")).thenReturn("false");

        doNothing().when(notifierSpy).sendPushNotification(any(Bundle.class), anyInt(), anyInt());
        notifierSpy.sendRightTimeNotification(extras);
        verify(notifierSpy).sendPushNotification(extras, R.drawable.calnone, R.raw.righttime);
    }

    /**
     * otherTxnOnly true also takes precedence over spike and gives calnone.
     */
    @Test
    public void testSendRightTimeNotificationOtherTransEnabled() throws Exception {
        when(extras.getString("spike")).thenReturn("true");
        when(extras.getString("learning")).thenReturn("false");
        when(extras.getString("otherTxnOnly")).thenReturn("true");

        doNothing().when(notifierSpy).sendPushNotification(any(Bundle.class), anyInt(), anyInt());
        notifierSpy.sendRightTimeNotification(extras);
        verify(notifierSpy).sendPushNotification(extras, R.drawable.calnone, R.raw.righttime);
    }

    /**
     * Spike alone, with both other flags false, picks calover.
     */
    @Test
    public void testSendRightTimeNotificationSpikeEnabled() throws Exception {
        when(extras.getString("spike")).thenReturn("true");
        when(extras.getString("learning")).thenReturn("false");
        when(extras.getString("otherTxnOnly")).thenReturn("false");

        doNothing().when(notifierSpy).sendPushNotification(any(Bundle.class), anyInt(), anyInt());
        notifierSpy.sendRightTimeNotification(extras);
        verify(notifierSpy).sendPushNotification(extras, R.drawable.calover, R.raw.righttime);
    }

    /**
     * With all three flags false the icon is calunder. Every case uses the righttime sound.
     */
    @Test
    public void testSendRightTimeNotificationDefaultEnabled() throws Exception {
        when(extras.getString("spike")).thenReturn("false");
        when(extras.getString("learning")).thenReturn("false");
        when(extras.getString("otherTxnOnly")).thenReturn("false");

        doNothing().when(notifierSpy).sendPushNotification(any(Bundle.class), anyInt(), anyInt());
        notifierSpy.sendRightTimeNotification(extras);
        verify(notifierSpy).sendPushNotification(extras, R.drawable.calunder, R.raw.righttime);

    }


}
