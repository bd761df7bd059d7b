/*
 * Checks the static helpers of MovenWidgetHelper under Robolectric so that Android widget classes
 * run without a device. Network and storage effects go through Mockito mocks of HttpURLConnection,
 * SharedPreferences.Editor and JSONObject, and are checked with verify. Widget output is checked
 * by inflating RemoteViews through apply and reading the resulting views, resources and drawables.
 * The tests share no state except the application context.
 */
package com.selterix.moven;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.net.HttpURLConnection;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MovenWidgetHelperTest {
	/**
	 * Robolectric's application context, used by every widget test to build RemoteViews, resolve
	 * resources and format amounts.
	 */
	private final Context context = RuntimeEnvironment.getApplication();

	/**
	 * Builds a fresh view tree each time under a throwaway FrameLayout parent, replaying every
	 * action recorded on the RemoteViews so far, so each read sees the latest setting.
	 */
	private View apply(RemoteViews views) {
		return views.apply(context, new FrameLayout(context));
	}


	@Test
	public void testSetBalance() throws Exception {
		// arrange
		HttpURLConnection conn = mock(HttpURLConnection.class);
		// The editor is only a mock, so nothing is stored; verify checks the exact key, value and
		// commit.
		SharedPreferences.Editor editor = mock(SharedPreferences.Editor.class);
		// "4.00" parses to 4.0f, the same value new Float(balance) yields in the assertion.
		String balance = "4.00";

		// A numeric header must be stored as its parsed float and committed.
		when(conn.getHeaderField("x-balance")).thenReturn(balance);

		// act
		MovenWidgetHelper.setBalance(conn, editor);

		// asserts
		verify(editor).putFloat("balance", new Float(balance));
		verify(editor).commit();
	}

	@Test
	public void testSetBalanceMissing() throws Exception {
		// arrange
		HttpURLConnection conn = mock(HttpURLConnection.class);
		SharedPreferences.Editor editor = mock(SharedPreferences.Editor.class);
		String balance = null;

		// A null header must store the Float.MIN_VALUE "no balance" marker and still commit.
		when(conn.getHeaderField("x-balance")).thenReturn(balance);

		// act
		MovenWidgetHelper.setBalance(conn, editor);

		// asserts
		verify(editor).putFloat("balance", Float.MIN_VALUE);
		verify(editor).commit();

		// A header that is not a plain number counts as no balance too.
		when(conn.getHeaderField("x-balance")).thenReturn("1,234.56");
		MovenWidgetHelper.setBalance(conn, editor);
		// The same editor serves both calls, so times(2) counts the null-header call above plus
		// this one.
		verify(editor, times(2)).putFloat("balance", Float.MIN_VALUE);
	}

	@Test
	public void testSendRequest() throws Exception {
		// arrange
		JSONObject body = mock(JSONObject.class);
		HttpURLConnection conn = mock(HttpURLConnection.class);

		// The body goes into an in-memory stream, so the test only checks that the connection's
		// output stream was requested.
		when(conn.getOutputStream()).thenReturn(new ByteArrayOutputStream());

		// act
		MovenWidgetHelper.sendRequest(body, conn);

		// assert
		verify(conn).getOutputStream();

		// The body goes out as UTF-8, as its Content-Type says.
		ByteArrayOutputStream sent = new ByteArrayOutputStream();
		// A fresh stream for the second call captures only the second body, not the mocked one.
		when(conn.getOutputStream()).thenReturn(sent);
		MovenWidgetHelper.sendRequest(new JSONObject().put("name", "Café"), conn);
		// "é" takes two bytes in UTF-8, so decoding as UTF-8 gives it back only if the body was
		// written in that encoding.
		assertEquals("{\"name\":\"Café\"}", sent.toString("UTF-8"));
	}

	@Test
	public void testGetCategoryIcon() throws Exception {
		assertEquals(R.drawable.dining, MovenWidgetHelper.getCategoryIcon("Dining Out"));
		assertEquals(R.drawable.investments, MovenWidgetHelper.getCategoryIcon("Investments"));
		assertEquals(R.drawable.split, MovenWidgetHelper.getCategoryIcon("Category Split"));
		// The lowercase name falls back to no_cat, so the lookup matches case exactly.
		assertEquals(R.drawable.no_cat, MovenWidgetHelper.getCategoryIcon("dining out"));
	}

	@Test
	public void testSetSpendMeterView() throws Exception {
		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.med_moven_widget_green);
		MovenWidgetHelper.setSpendMeterView(views, true, 0.5f, 100f, 60f, context);
		// One RemoteViews is reused, so each call replaces the meter background and meterFrame
		// reads only the newest; the first two calls differ only in the fourth value, 60 against
		// 120.
		assertEquals(context.getResources().getIdentifier("m_18_hdpi", "drawable", context.getPackageName()), meterFrame(views));
		MovenWidgetHelper.setSpendMeterView(views, true, 0.5f, 100f, 120f, context);
		assertEquals(R.drawable.m_47_hdpi, meterFrame(views));
		MovenWidgetHelper.setSpendMeterView(views, false, 2f, 100f, 120f, context);
		assertEquals(R.drawable.m_00_hdpi, meterFrame(views));
	}

	private int meterFrame(RemoteViews views) {
		// Robolectric's shadow exposes the resource id the spend meter image's background drawable
		// was loaded from.
		return shadowOf(apply(views).findViewById(R.id.spendMeterImage).getBackground()).getCreatedFromResId();
	}

	@Test
	public void testParseVendorLocation() throws Exception {
		// Splitting on double spaces gives four parts: vendor, street, city and state; the
		// expected text drops the vendor, puts a comma after the city and ends with a space.
		assertEquals("12 MAIN ST SPRINGFIELD, IL ", MovenWidgetHelper.parseVendorLocation("CAFE LUNA  12 MAIN ST  SPRINGFIELD  IL".split("  ")));
		// One part with no double-space break yields an empty location.
		assertEquals("", MovenWidgetHelper.parseVendorLocation("PAYROLL DEPOSIT".split("  ")));
	}

	@Test
	public void testFormatBalanceLabel() throws Exception {
		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.med_moven_widget_new);
		MovenWidgetHelper.formatBalanceLabel(1234.56f, views, context);
		assertEquals("$1,23456", ((TextView) apply(views).findViewById(R.id.tvMovenBalanceandLbl)).getText().toString());
		// Float.MIN_VALUE is the no-balance marker that setBalance stores, and here it hides the
		// label.
		MovenWidgetHelper.formatBalanceLabel(Float.MIN_VALUE, views, context);
		assertEquals(View.GONE, apply(views).findViewById(R.id.tvMovenBalanceandLbl).getVisibility());
	}

	@Test
	public void testHideTransactionsRows() throws Exception {
		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.med_moven_widget_new);
		// A count of 1 keeps the first receipt row and hides the second; a count of 0 then hides
		// the first as well.
		MovenWidgetHelper.hideTransactionsRows(views, 1);
		View view = apply(views);
		assertEquals(View.VISIBLE, view.findViewById(R.id.ReceiptRow1).getVisibility());
		assertEquals(View.GONE, view.findViewById(R.id.ReceiptRow2).getVisibility());
		MovenWidgetHelper.hideTransactionsRows(views, 0);
		assertEquals(View.GONE, apply(views).findViewById(R.id.ReceiptRow1).getVisibility());
	}

	@Test
	public void testGetRemoteViewsBasedOnTrend() throws Exception {
		assertEquals(R.layout.med_moven_widget_new, MovenWidgetHelper.getRemoteViewsBasedOnTrend(context, 10f, 2f, 50f, false).getLayoutId());
		assertEquals(R.layout.med_moven_widget_red, MovenWidgetHelper.getRemoteViewsBasedOnTrend(context, 10f, 1.01f, 50f, true).getLayoutId());
		// A negative current amount still shows without a sign: -1200 becomes "$1K" and 2500
		// becomes "$2K".
		RemoteViews green = MovenWidgetHelper.getRemoteViewsBasedOnTrend(context, -1200f, 1f, 2500f, true);
		assertEquals(R.layout.med_moven_widget_green, green.getLayoutId());
		View view = apply(green);
		assertEquals("$2K", ((TextView) view.findViewById(R.id.tvCurrentMonthAmount)).getText().toString());
		assertEquals("$1K", ((TextView) view.findViewById(R.id.typicalSpendingAmount)).getText().toString());
	}

	@Test
	public void testGetSuffixNum() throws Exception {
		// With true the amount is shortened to a whole number with a suffix, 1,250,000 to "$1M"
		// and 999.4 to "$999"; with false it keeps grouping and two decimals, and a minus sign
		// follows the dollar sign.
		assertEquals("$1M", MovenWidgetHelper.getSuffixNum(context, 1250000, true));
		assertEquals("$999", MovenWidgetHelper.getSuffixNum(context, 999.4, true));
		assertEquals("$1,250.50", MovenWidgetHelper.getSuffixNum(context, 1250.5, false));
		assertEquals("$-18.50", MovenWidgetHelper.getSuffixNum(context, -18.5, false));
	}
}
