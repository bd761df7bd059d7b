package com.selterix.moven;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the phone app under Robolectric, its host here, and prints what the screen shows:
 * mvn -B test -Dtest=StartPhone
 */
@RunWith(RobolectricTestRunner.class)
public class StartPhone {
    @Test
    public void start() throws Exception {
        Robolectric.buildService(PulseDataService.class).create();
        Robolectric.buildService(MovenWearService.class).create();
        Moven moven = AppHost.startMoven().get();
        System.out.println("Moven shows: " + shadowOf(AppHost.webView(moven)).getLastLoadedUrl());
        System.out.println("js_android_interface registered: " + (AppHost.bridge(moven) != null));
    }
}
