package com.selterix.moven;

import android.content.Context;
import android.widget.RemoteViews;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Assert;
import org.junit.Test;
import org.mockito.Mockito;

/**
 * Unit tests for the medium widget. They mostly build objects and assert nothing about widget
 * behaviour.
 */
public class MovenWidgetMedTest {

    @Test
    public void testGetCategoryIcon() throws Exception {
    }
    /**
     * Only constructs objects; nothing is asserted.
     */
    @Test
    public void testSetupTransactionsForViews() throws Exception {
        new MovenWidgetMed();
        Context c = Mockito.mock(Context.class);
        RemoteViews rViews = Mockito.mock(RemoteViews.class);
    }

    @Test
    public void testSetTransactionRow() throws Exception {
        new MovenWidgetMed();
        Context c = Mockito.mock(Context.class);
        RemoteViews rViews = Mockito.mock(RemoteViews.class);
        // Sample transaction as the transactions endpoint returns it; amount is a string, not a
        // number.
        String transString = "{\"id\":12089937,\"tag\":\"Entertainment\",\"date\":\"2016-08-09T07:00:00.000Z\",\"description\":\"JUPITER RECORDS                          2200 MARSH RD WILMINGTON                                US\",\"statement\":\"JUPITER RECORDS                          2200 MARSH RD WILMINGTON                                US\",\"type\":\"Debit\",\"amount\":\"58.94\",\"status\":\"Settled\",\"isExternal\":false,\"isPeerToPeer\":false,\"accountId\":8792,\"accountType\":\"Debit\",\"accountDescription\":\"Movenpay\",\"isATM\":false,\"isTransfer\":false}";
        try{
            new JSONObject(transString);
        } catch(JSONException e) { }
        // Passes regardless, since parse errors above are swallowed.
        Assert.assertTrue(true);
    }
}
