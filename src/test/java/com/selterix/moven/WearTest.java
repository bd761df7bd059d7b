/*
 * Runs the phone's data and wear services, the watch's MainActivity and its category picker
 * together under Robolectric, and checks what passes between them. Each test puts request items
 * such as /getPulse, /somethingChanged and /changeCategory through a test client, records every
 * /setPulse answer with its listener, and waits with AppHost.await. Tests that need figures sign
 * the phone in before starting the watch, and tearDown destroys the watch and both services.
 */
package com.selterix.moven;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.Wearable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WearTest {
    private Application app;
    private ServiceController<PulseDataService> pulseService;
    private ServiceController<MovenWearService> wearService;
    private ActivityController<MainActivity> watch;
    /**
     * Built with a null context; its puts reach the services, and their /setPulse answers reach
     * recorder.
     */
    private final GoogleApiClient client = new GoogleApiClient.Builder(null).addApi(Wearable.API).build();
    /**
     * recorder appends here while the predicates given to AppHost.await stream over the list, so a
     * copy-on-write list lets them iterate while items are added.
     */
    private final List<DataMap> setPulse = new CopyOnWriteArrayList<DataMap>();
    private final DataApi.DataListener recorder = new DataApi.DataListener() {
        public void onDataChanged(DataEventBuffer events) {
            for (DataEvent event : events) {
                if (event.getDataItem().getUri().getPath().equals("/setPulse")) {
                    setPulse.add(DataMapItem.fromDataItem(event.getDataItem()).getDataMap());
                }
            }
        }
    };

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        pulseService = Robolectric.buildService(PulseDataService.class).create();
        wearService = Robolectric.buildService(MovenWearService.class).create();
        Wearable.DataApi.addListener(client, recorder);
        client.connect();
    }

    @After
    public void tearDown() {
        // Removing the listener stops later tests from feeding this list; the watch is torn down
        // only if a test stored one in the field.
        Wearable.DataApi.removeListener(client, recorder);
        if (watch != null) {
            watch.pause().stop().destroy();
        }
        pulseService.destroy();
        wearService.destroy();
    }

    private Moven signedInPhone() throws Exception {
        Moven moven = AppHost.startMoven().get();
        AppHost.signIn(moven);
        AppHost.nextSecond();
        return moven;
    }

    /**
     * The controller goes into the field so tearDown destroys it; the wait ends only at exactly 10
     * table children.
     */
    private MainActivity watchWithData() throws Exception {
        watch = Robolectric.buildActivity(MainActivity.class).setup();
        AppHost.await(() -> {
            TableLayout table = watch.get().findViewById(R.id.transactionTable);
            return table != null && table.getChildCount() == 10;
        });
        return watch.get();
    }

    /**
     * keyValues are key, value pairs, so an odd count throws at the last key; the nanoTime
     * timestamp makes each put's data differ.
     */
    private static void putPath(GoogleApiClient client, String path, String... keyValues) {
        PutDataMapRequest request = PutDataMapRequest.create(path);
        request.getDataMap().putString("timestamp", String.valueOf(System.nanoTime()));
        for (int i = 0; i < keyValues.length; i += 2) {
            request.getDataMap().putString(keyValues[i], keyValues[i + 1]);
        }
        Wearable.DataApi.putDataItem(client, request.asPutDataRequest()).await();
    }

    /**
     * Decrypts the stored authToken preference with the MovenDeviceTrust key; a missing preference
     * passes an empty string to decryptString.
     */
    private String authToken() throws Exception {
        return new KeyStoreManager(app).decryptString("MovenDeviceTrust",
                app.getSharedPreferences("com.selterix.moven.prefs", Context.MODE_PRIVATE).getString("authToken", ""));
    }

    @Test
    public void pulseServiceAnswersGetPulseChangesCategoryAndRefreshesForPeer() throws Exception {
        signedInPhone();
        // Cleared after sign-in so only answers to this /getPulse are searched; the pulse item is
        // looked up once the transactions item has arrived.
        setPulse.clear();
        putPath(client, "/getPulse", "Pulse", "Get");
        AppHost.await(() -> setPulse.stream().anyMatch(m -> "transactions".equals(m.getString("update_category"))));
        DataMap pulse = setPulse.stream().filter(m -> "pulse".equals(m.getString("update_category"))).findFirst().get();
        assertTrue(pulse.getBoolean("deviceTrust"));
        assertTrue(pulse.getBoolean("hasTrend"));
        assertEquals(1234.56f, pulse.getFloat("balance"), 0.001);
        assertEquals(82.7f, pulse.getFloat("total"), 0.001);
        assertEquals(71.2f, pulse.getFloat("typical"), 0.001);
        // difference must be total minus typical: 82.7 - 71.2 = 11.5.
        assertEquals(pulse.getFloat("total") - pulse.getFloat("difference"), pulse.getFloat("typical"), 0.001);

        putPath(client, "/changeCategory", "Category", "Travel", "transactionId", "1004");
        // Passes once the record MovenPushTest.transaction returns for 1004 carries the Travel
        // tag.
        AppHost.await(() -> MovenPushTest.transaction("1004").optString("tag").equals("Travel"));

        String before = authToken();
        // A connecting peer, here the first connected node, must make the service replace the
        // stored token with a new, non-empty one.
        pulseService.get().onPeerConnected(Wearable.NodeApi.getConnectedNodes(client).await().getNodes().get(0));
        assertTrue(!authToken().equals(before) && !authToken().isEmpty());
    }

    @Test
    public void watchShowsTrustScreenThenThePhonesFigures() throws Exception {
        // Without a signed-in phone the watch shows the trust stub; this watch is destroyed by
        // hand because watchWithData overwrites the field.
        watch = Robolectric.buildActivity(MainActivity.class).setup();
        assertNotNull(watch.get().findViewById(R.id.watch_trust_view_stub));
        watch.pause().stop().destroy();

        signedInPhone();
        MainActivity main = watchWithData();
        // Html.fromHtml drops the tags, so both sides read "Balance $1,23456": 1234.56 shows as
        // $1,234 with the cents 56 set small and raised.
        assertEquals(Html.fromHtml("Balance $1,234<sup><small>56</small></sup>").toString(),
                ((TextView) main.findViewById(R.id.tvMovenBalanceandLbl)).getText().toString());
        assertTrue(((TextView) main.findViewById(R.id.spentSoFarLbl)).getText().toString().startsWith("SPENT SO FAR IN "));
        // A total of 82.7 is shown rounded to whole dollars, $83.
        assertEquals("$83", ((TextView) main.findViewById(R.id.spentSoFarAmountLbl)).getText());
        assertEquals(R.drawable.m_47_hdpi, shadowOf(((ImageView) main.findViewById(R.id.spendMeterImage)).getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.android_background_over, shadowOf(main.findViewById(R.id.container).getBackground()).getCreatedFromResId());
        // Row view ids are the transaction id plus an offset: 100 for the row, 300 for the icon,
        // 400 for the group whose second child is the merchant, 500 for the amount and 600 for the
        // date.
        TableRow first = main.findViewById(1001 + 100);
        assertEquals("-$18.50", ((TextView) first.findViewById(1001 + 500)).getText());
        assertEquals("Today", ((TextView) first.findViewById(1001 + 600)).getText());
        assertEquals("CAFE LUNA", ((TextView) ((ViewGroup) first.findViewById(1001 + 400)).getChildAt(1)).getText());
        assertEquals(R.drawable.dining, shadowOf(((ImageView) first.findViewById(1001 + 300)).getDrawable()).getCreatedFromResId());

        // Clicking a row starts the picker with the transaction id as an int extra.
        first.performClick();
        Intent picker = shadowOf(main).getNextStartedActivity();
        assertEquals(ChangeCategoryActivity.class.getName(), picker.getComponent().getClassName());
        assertEquals(1001, picker.getIntExtra("transactionId", 0));
    }

    @Test
    public void trustIsKeptOnTheWatchAndFiguresLeftOutWithoutIt() throws Exception {
        // Before any sign-in, the answer has no transactions and deviceTrust is false.
        putPath(client, "/somethingChanged");
        AppHost.await(() -> !setPulse.isEmpty());
        assertEquals(null, setPulse.get(0).getString("transactions"));
        assertTrue(!setPulse.get(0).getBoolean("deviceTrust"));

        signedInPhone();
        MainActivity main = watchWithData();
        // An untrusted /setPulse arrives after the watch has figures; the table must remain, so
        // trust once received stays on the watch.
        PutDataMapRequest untrusted = PutDataMapRequest.create("/setPulse");
        untrusted.getDataMap().putBoolean("deviceTrust", false);
        Wearable.DataApi.putDataItem(client, untrusted.asPutDataRequest());
        AppHost.idle();
        assertNotNull(main.findViewById(R.id.transactionTable));
    }

    @Test
    public void unreadableBalanceHeaderCountsAsNoBalance() throws Exception {
        // A balance with a thousands comma cannot be read as a number and must arrive as 0; the
        // finally block restores 1234.56 for later tests.
        ReflectionHelpers.setField(AppHost.server(), "balance", "1,234.56");
        try {
            signedInPhone();
            setPulse.clear();
            putPath(client, "/getPulse", "Pulse", "Get");
            AppHost.await(() -> setPulse.stream().anyMatch(m -> "transactions".equals(m.getString("update_category"))));
            assertEquals(0f, setPulse.stream().filter(m -> "pulse".equals(m.getString("update_category"))).findFirst().get()
                    .getFloat("balance"), 0);
        } finally {
            ReflectionHelpers.setField(AppHost.server(), "balance", "1234.56");
        }
    }

    @Test
    public void pickingACategoryShowsItAndSendsItToThePhone() throws Exception {
        signedInPhone();
        MainActivity main = watchWithData();
        // The picker is sent to the back and brought to the front again before the pick.
        ChangeCategoryActivity picker = Robolectric.buildActivity(ChangeCategoryActivity.class,
                new Intent(app, ChangeCategoryActivity.class).putExtra("transactionId", 1005)).setup()
                .pause().stop().restart().start().resume().get();
        ListView list = picker.findViewById(R.id.listView);
        // Picking position 2 must give Home, which the picker returns to MainActivity as the
        // Category extra.
        list.performItemClick(null, 2, 2);
        Intent back = shadowOf(picker).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
        assertEquals("Home", back.getStringExtra("Category"));
        // The phone must get the pick: the server's record of 1005 shows Home before the watch is
        // given the intent.
        AppHost.await(() -> MovenPushTest.transaction("1005").optString("tag").equals("Home"));
        // Delivering the picker's intent to the running watch must redraw row 1005 with the home
        // icon; the wait ends when its icon view (1005 + 300) exists.
        watch.newIntent(back);
        AppHost.await(() -> main.findViewById(1005 + 300) != null);
        assertEquals(R.drawable.home, shadowOf(((ImageView) main.findViewById(1005 + 300)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void wearServiceRepublishesAndOpensPickerForChangeCatMessage() throws Exception {
        // The phone's controller is kept so that an intent can be delivered to it later in this
        // test.
        ActivityController<Moven> phone = AppHost.startMoven();
        AppHost.signIn(phone.get());
        AppHost.nextSecond();
        MainActivity main = watchWithData();
        AppHost.nextSecond();
        setPulse.clear();
        putPath(client, "/somethingChanged");
        AppHost.await(() -> !setPulse.isEmpty());
        assertTrue(setPulse.get(0).getBoolean("deviceTrust"));
        assertTrue(setPulse.get(0).getBoolean("hasTrend"));
        AppHost.idle();
        assertEquals(R.drawable.m_47_hdpi, shadowOf(((ImageView) main.findViewById(R.id.spendMeterImage)).getDrawable()).getCreatedFromResId());

        // This intent must make the phone start the picker, passing the id on as a String extra,
        // unlike the int the watch row sends.
        phone.newIntent(new Intent().putExtra("TransactionId", "1003").putExtra("Category", "Income").putExtra("wearable", true));
        AppHost.await(() -> shadowOf(app).peekNextStartedActivity() != null
                && ChangeCategoryActivity.class.getName().equals(shadowOf(app).peekNextStartedActivity().getComponent().getClassName()));
        assertEquals("1003", shadowOf(app).getNextStartedActivity().getStringExtra("transactionId"));
    }
}
