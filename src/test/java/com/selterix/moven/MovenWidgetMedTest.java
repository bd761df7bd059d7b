/*
 * Checks, under Robolectric, how the medium widget fills its transaction rows and reads response
 * bodies. Each view test builds RemoteViews from the medium layout and hands it to a helper. It
 * then applies the RemoteViews to a throwaway FrameLayout, because RemoteViews only records
 * actions and applying them is what lets the TextViews and visibilities be read back. The stream
 * test feeds readIt a body that fails partway and expects an IOException instead of a partial
 * string.
 */
package com.selterix.moven;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.net.SocketTimeoutException;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Assert;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Unit tests for the medium widget's transaction rows.
 */
@RunWith(RobolectricTestRunner.class)
public class MovenWidgetMedTest {

    @Test
    public void testSetupTransactionsForViews() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        RemoteViews rViews = new RemoteViews(c.getPackageName(), R.layout.med_moven_widget_new);
        // A result array holding a single transaction should fill row 1 and leave row 2 without
        // data.
        MovenWidgetHelper.setupTransactionsForViews(c, rViews, "{\"result\":[{\"id\":7,\"tag\":\"Home\",\"amount\":-5}]}");
        View view = rViews.apply(c, new FrameLayout(c));
        Assert.assertEquals("Home", ((TextView) view.findViewById(R.id.tvCategoryRow1)).getText().toString());
        // With only one entry, the second row is expected to be hidden rather than shown empty.
        Assert.assertEquals(View.GONE, view.findViewById(R.id.ReceiptRow2).getVisibility());
        // The same RemoteViews is reused, so this checks that unparsable input hides row 1 even
        // after it was filled above.
        MovenWidgetHelper.setupTransactionsForViews(c, rViews, "not json");
        Assert.assertEquals(View.GONE, rViews.apply(c, new FrameLayout(c)).findViewById(R.id.ReceiptRow1).getVisibility());
    }

    @Test
    public void readItDoesNotPassACutOffBodyAsWhole() {
        // The stream yields the opening of a JSON body, then every further read throws a timeout,
        // like a connection that drops mid-response.
        InputStream cutOff = new SequenceInputStream(new ByteArrayInputStream("{\"result\":[".getBytes()), new InputStream() {
            public int read() throws IOException {
                throw new SocketTimeoutException("Read timed out");
            }
        });
        // A length of -1 is passed here, and the test only requires that the timeout surfaces as
        // an IOException.
        Assert.assertThrows(IOException.class, () -> new MovenWidgetMed().readIt(cutOff, -1));
    }

    @Test
    public void testSetTransactionRow() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        RemoteViews rViews = new RemoteViews(c.getPackageName(), R.layout.med_moven_widget_new);
        // Sample transaction as the transactions endpoint returns it; amount is a string, not a
        // number.
        String transString = "{\"id\":12089937,\"tag\":\"Entertainment\",\"date\":\"2016-08-09T07:00:00.000Z\",\"description\":\"JUPITER RECORDS                          2200 MARSH RD WILMINGTON                                US\",\"statement\":\"JUPITER RECORDS                          2200 MARSH RD WILMINGTON                                US\",\"type\":\"Debit\",\"amount\":\"58.94\",\"status\":\"Settled\",\"isExternal\":false,\"isPeerToPeer\":false,\"accountId\":8792,\"accountType\":\"Debit\",\"accountDescription\":\"Movenpay\",\"isATM\":false,\"isTransfer\":false}";
        // An empty object sits at index 0 so that index 1 targets the second row, checking that
        // the index picks both the array element and the Row2 ids.
        MovenWidgetHelper.setTransactionRow(c, rViews, new JSONArray().put(new JSONObject()).put(new JSONObject(transString)), 1);
        View view = rViews.apply(c, new FrameLayout(c));
        // The string amount is expected with a dollar sign, followed by the statement's first run
        // of words before its long padding.
        Assert.assertEquals("$58.94 JUPITER RECORDS", ((TextView) view.findViewById(R.id.tvAmountSpentRow2)).getText().toString());
        // The remaining statement words come out with runs of spaces collapsed to single spaces,
        // and one trailing space is kept.
        Assert.assertEquals("2200 MARSH RD WILMINGTON US ", ((TextView) view.findViewById(R.id.tvTransactionLocationRow2)).getText().toString());
        Assert.assertEquals("Entertainment", ((TextView) view.findViewById(R.id.tvCategoryRow2)).getText().toString());
    }
}
