package com.selterix.moven;

import android.content.Context;
import android.content.SharedPreferences;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MovenTest {

    @Test
    public void startLoadsLaunchPageAndRegistersBridgeAndPush() throws Exception {
        ActivityController<Moven> controller = AppHost.startMoven();
        Moven moven = controller.get();
        WebView webView = AppHost.webView(moven);
        assertEquals("https://localhost/index.html", shadowOf(webView).getLastLoadedUrl());
        assertNotNull(AppHost.bridge(moven));
        SharedPreferences gcm = RuntimeEnvironment.getApplication().getSharedPreferences("Moven", Context.MODE_PRIVATE);
        AppHost.await(() -> !gcm.getString(Moven.PROP_DEVICE_ID, "").isEmpty());
        assertFalse(moven.getDeviceID(moven).isEmpty());
        assertEquals(1, gcm.getInt(Moven.PROP_APP_VERSION, 0));
    }
}
