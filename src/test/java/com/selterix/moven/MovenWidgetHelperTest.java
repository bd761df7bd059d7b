package com.selterix.moven;

import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.net.HttpURLConnection;

import org.json.JSONObject;
import org.junit.Test;

import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

public class MovenWidgetHelperTest {

	@Test
	public void testSetBalance() throws Exception {
		// arrange
		HttpURLConnection conn = mock(HttpURLConnection.class);
		SharedPreferences.Editor editor = mock(SharedPreferences.Editor.class);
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
	}

	@Test
	public void testAddCustomDimensionsToTracker() throws Exception {

	}

	@Test
	public void testGetCategoryIcon() throws Exception {

	}

	@Test
	public void testSetSpendMeterView() throws Exception {

	}

	@Test
	public void testSetCalendarImage() throws Exception {

	}

	@Test
	public void testParseVendorLocation() throws Exception {

	}

	@Test
	public void testFormatBalanceLabel() throws Exception {

	}

	@Test
	public void testFormatDateLabels() throws Exception {

	}

	@Test
	public void testFormatTransactionRow() throws Exception {

	}

	@Test
	public void testGetPendingIntentForTransaction() throws Exception {

	}

	@Test
	public void testSetTransactionRow() throws Exception {

	}

	@Test
	public void testSetupTransactionsForViews() throws Exception {

	}

	@Test
	public void testHideTransactionsRows() throws Exception {

	}

	@Test
	public void testProcessTransactions() throws Exception {

	}

	@Test
	public void testCreateRemoteViewsUsingTrend() throws Exception {

	}

	@Test
	public void testGetRemoteViewsBasedOnTrend() throws Exception {

	}
}
