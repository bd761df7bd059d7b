package com.selterix.moven;

import android.content.Context;
import android.os.Looper;
import android.webkit.WebView;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebView;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import standin.AndroidKeyStoreProvider;
import standin.BankServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of a test: the keystore the OS provides, the bank server, the phone app started
 * as its launcher activity, and the web page's calls on the JS bridge.
 */
final class AppHost {
    static final String DEVICE_ID = "moven-device-1";
    static final String DEVICE_TOKEN = "moven-device-token-1";
    private static BankServer server;

    private AppHost() {
    }

    static synchronized BankServer server() throws Exception {
        AndroidKeyStoreProvider.install();
        if (server == null) {
            server = BankServer.start();
        }
        return server;
    }

    /** Starts the phone app with its rootURL setting pointed at the bank server stand-in. */
    static ActivityController<Moven> startMoven() throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences("com.selterix.moven.prefs", Context.MODE_PRIVATE)
                .edit().putString("rootURL", server().getRootUrl()).commit();
        ActivityController<Moven> controller = Robolectric.buildActivity(Moven.class).setup();
        idle();
        return controller;
    }

    /** The Cordova web view the activity keeps in its protected appView field. */
    static CordovaWebView cordovaView(Moven moven) throws Exception {
        java.lang.reflect.Field field = CordovaActivity.class.getDeclaredField("appView");
        field.setAccessible(true);
        return (CordovaWebView) field.get(moven);
    }

    static WebView webView(Moven moven) throws Exception {
        return (WebView) cordovaView(moven).getEngine().getView();
    }

    static Object bridge(Moven moven) throws Exception {
        return shadowOf(webView(moven)).getJavascriptInterface("js_android_interface");
    }

    /** Calls a bridge method as the web page does. */
    static Object js(Moven moven, String name, Object... args) throws Exception {
        for (Method method : bridge(moven).getClass().getMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                method.setAccessible(true);
                return method.invoke(bridge(moven), args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** Signs in as the web app does after the user logs in. */
    static void signIn(Moven moven) throws Exception {
        js(moven, "setRootURLString", server().getRootUrl());
        js(moven, "setDeviceID", DEVICE_ID);
        js(moven, "setDeviceToken", DEVICE_TOKEN);
        js(moven, "set", "balance", 0f);
        js(moven, "setAuthToken", "web-token");
    }

    /**
     * Waits for the clock's next second: data items carry a timestamp to the second, and the data
     * layer delivers a put only when its content changed.
     */
    static void nextSecond() throws InterruptedException {
        Thread.sleep(1000 - System.currentTimeMillis() % 1000 + 5);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, as background work finishes. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
        }
    }
}
