/*
 * Robolectric tests for the home-screen widgets: MovenWidget shows a balance and spend meter, and
 * MovenWidgetMed shows the two newest transactions. Widgets are created through
 * ShadowAppWidgetManager, and their refresh runs in the background while a static isRunning flag
 * is set. The tests therefore poll until the expected views appear and the flag clears. The last
 * test sends enable and disable broadcasts to both providers and expects four analytics events in
 * the log.
 */
package com.selterix.moven;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MovenWidgetTest {
    private Application app;
    /**
     * Shadow of the widget manager, used to create widgets and read the views drawn for them.
     */
    private ShadowAppWidgetManager widgets;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        widgets = shadowOf(AppWidgetManager.getInstance(app));
    }

    /**
     * Reads a TextView's current text inside a widget's view.
     */
    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * Returns the resource id the ImageView's drawable was created from, so images can be compared
     * by resource.
     */
    static int drawable(View view, int id) {
        return shadowOf(((android.widget.ImageView) view.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /**
     * Without sign-in, an update draws a layout without tvUpdated; after sign-in the figures,
     * meter and calendar appear, and tapping the meter opens Moven.
     */
    @Test
    public void smallWidgetShowsNoTrustThenTheFiguresAfterSignIn() throws Exception {
        Moven moven = AppHost.startMoven().get();
        int id = widgets.createWidget(MovenWidget.class, R.layout.moven_widget_new);
        AppHost.js(moven, "updateAndroidWidget");
        // Waiting for isRunning to clear makes sure the update has finished before signing in.
        AppHost.await(() -> widgets.getViewFor(id).findViewById(R.id.tvUpdated) == null && !MovenWidget.isRunning);

        AppHost.signIn(moven);
        AppHost.await(() -> {
            View v = widgets.getViewFor(id);
            return v.findViewById(R.id.tvMovenBalanceandLbl) != null && text(v, R.id.tvMovenBalanceandLbl).startsWith("$1,234")
                    && !MovenWidget.isRunning;
        });
        View view = widgets.getViewFor(id);
        assertEquals("$1,23456", text(view, R.id.tvMovenBalanceandLbl));
        assertEquals("UPDATED", text(view, R.id.tvUpdated));
        // Only the first 16 characters are fixed; the month name that follows depends on the
        // current date.
        assertEquals("SPENT SO FAR IN ", text(view, R.id.tvCurrentMonth).substring(0, 16));
        assertTrue(text(view, R.id.tvCurrentMonthAmount).startsWith("$"));
        float velocity = app.getSharedPreferences("com.selterix.moven.prefs", Context.MODE_PRIVATE).getFloat("velocity", 0);
        // The meter frame is m_<37 × velocity>_hdpi, so a velocity of 0.5 gives m_18_hdpi; above 1
        // the test expects m_47_hdpi instead.
        int frame = app.getResources().getIdentifier("m_" + (int) (37 * velocity) + "_hdpi", "drawable", app.getPackageName());
        assertEquals(velocity > 1 ? R.drawable.m_47_hdpi : frame,
                shadowOf(view.findViewById(R.id.spendMeterImage).getBackground()).getCreatedFromResId());
        assertNotNull(((android.widget.ImageView) view.findViewById(R.id.cal_wk_image)).getDrawable());
        view.findViewById(R.id.spendMeterImage).performClick();
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(Moven.class.getName(), open.getComponent().getClassName());
    }

    /** The helper runs on Robolectric's clock, which stands still while one redraw builds both rows. */
    @Test
    @Config(instrumentedPackages = "com.selterix.moven.MovenWidgetHelper")
    public void mediumWidgetShowsTheTwoNewestTransactions() throws Exception {
        Moven moven = AppHost.startMoven().get();
        int id = widgets.createWidget(MovenWidgetMed.class, R.layout.med_moven_widget_new);
        // A second widget of the same kind is used later for the offline refresh, so the offline
        // run does not touch the first widget's view.
        int second = widgets.createWidget(MovenWidgetMed.class, R.layout.med_moven_widget_new);
        // Placing the widget starts a refresh; signing in while it runs would be ignored.
        AppHost.await(() -> !MovenWidgetMed.isRunning);
        AppHost.signIn(moven);
        // Done only when row 2 shows the second transaction and no refresh is running, so the rows
        // checked below come from a finished redraw.
        AppHost.await(() -> {
            View v = widgets.getViewFor(id);
            return v.findViewById(R.id.tvAmountSpentRow2) != null && text(v, R.id.tvAmountSpentRow2).contains("FRESH MARKET")
                    && !MovenWidgetMed.isRunning;
        });
        View view = widgets.getViewFor(id);
        assertEquals("$-18.50 CAFE LUNA", text(view, R.id.tvAmountSpentRow1));
        assertEquals("12 MAIN ST SPRINGFIELD, IL ", text(view, R.id.tvTransactionLocationRow1));
        assertEquals("Dining Out", text(view, R.id.tvCategoryRow1));
        assertEquals(R.drawable.dining, drawable(view, R.id.categoryImageViewRow1));
        assertEquals("Groceries", text(view, R.id.tvCategoryRow2));
        assertTrue(text(view, R.id.tvDateRow1).matches("\\d+/\\d+/\\d+"));
        assertEquals(View.GONE, view.findViewById(R.id.widgetProgressBar).getVisibility());

        // Each row's category image is expected to open the app with that row's transaction id and
        // category.
        view.findViewById(R.id.categoryImageViewRow1).performClick();
        Intent tap = shadowOf(app).getNextStartedActivity();
        assertEquals("1001", tap.getStringExtra("TransactionId"));
        assertEquals("Dining Out", tap.getStringExtra("Category"));
        view.findViewById(R.id.categoryImageViewRow2).performClick();
        tap = shadowOf(app).getNextStartedActivity();
        assertEquals("1002", tap.getStringExtra("TransactionId"));
        assertEquals("Groceries", tap.getStringExtra("Category"));

        // Offline, a refresh still hides its spinner.
        ConnectivityManager network = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network info is kept so it can be restored after the offline step.
        NetworkInfo online = network.getActiveNetworkInfo();
        shadowOf(network).setActiveNetworkInfo(null);
        widgets.getViewFor(second).findViewById(R.id.refreshTransactionsBtn).performClick();
        AppHost.idle();
        // The pause gives the background refresh time to notice there is no network before the
        // test waits for the spinner to hide.
        Thread.sleep(500);
        AppHost.await(() -> widgets.getViewFor(second).findViewById(R.id.widgetProgressBar).getVisibility() == View.GONE);
        shadowOf(network).setActiveNetworkInfo(online);

        // Online, a refresh is expected to show the spinner first and hide it when done, so both
        // states are awaited in order.
        widgets.getViewFor(id).findViewById(R.id.refreshTransactionsBtn).performClick();
        AppHost.idle();
        AppHost.await(() -> widgets.getViewFor(id).findViewById(R.id.widgetProgressBar).getVisibility() == View.VISIBLE);
        AppHost.await(() -> widgets.getViewFor(id).findViewById(R.id.widgetProgressBar).getVisibility() == View.GONE);
    }

    /**
     * Each provider receives both the enabled and the disabled broadcast; the analytics log must
     * then hold all four event actions.
     */
    @Test
    public void placingFirstAndRemovingLastWidgetSendAnalyticsEvents() {
        for (Class<?> provider : new Class<?>[] {MovenWidget.class, MovenWidgetMed.class}) {
            for (String action : new String[] {AppWidgetManager.ACTION_APPWIDGET_ENABLED, AppWidgetManager.ACTION_APPWIDGET_DISABLED}) {
                app.sendBroadcast(new Intent(action).setComponent(new ComponentName(app, provider)));
            }
        }
        AppHost.idle();
        String hits = ShadowLog.getLogsForTag("GoogleAnalytics").toString();
        for (String event : new String[] {"4x2installed", "4x2uninstalled", "4x4installed", "4x4uninstalled"}) {
            assertTrue(event, hits.contains("&ea=" + event));
        }
    }
}
