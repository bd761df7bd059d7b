/*
 * Shows a fixed list of spending categories on a watch so the user can reassign one transaction,
 * named by the transactionId extra received at launch. Choosing an item brings MainActivity back
 * with the transactionId and the chosen category as extras. A background thread then writes the
 * same pair with a timestamp to the Wearable data layer under "/changeCategory" for the paired
 * handheld. The GoogleApiClient is built and connected in onCreate, connected again in onStart and
 * disconnected in onStop; once connected, the activity registers itself as a data listener, though
 * its onDataChanged does nothing.
 */
package com.selterix.moven;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.wearable.activity.WearableActivity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class ChangeCategoryActivity extends WearableActivity implements GoogleApiClient.ConnectionCallbacks, DataApi.DataListener{
    public static final String CHANGE_CATEGORY_PATH = "/transcation/changecategory";

    private GoogleApiClient googleApiClient;
    private ListView listView;
    private final String TAG = "ChangeCategoryActivity";
    /**
     * Kept as a String so it can be forwarded unchanged in both the MainActivity intent and the
     * data map; it stays null if the launching intent had no such extra.
     */
    private String transactionId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_category);

        // Retrieve transactionId (sent as int or as String)
        Bundle bundle = getIntent().getExtras();
        if (bundle.containsKey("transactionId")){
            // String.valueOf accepts whatever type the extra was stored as: MovenWearService puts
            // a String, while an int extra such as 42 becomes "42".
            transactionId = String.valueOf(bundle.get("transactionId"));
            Log.v(TAG, "transactionid: "+transactionId);
        }

        listView = (ListView) findViewById(R.id.listView);

        String[] items = {"Shopping", "Groceries", "Home", "Dining Out", "Entertainment",
                "Travel", "Cash", "Fees", "Transportation", "Health", "Education", "Utilities",
                "Savings", "Income", "Taxes", "Business Expenses", "Donations", "Account Transfers",
                "Gifts", "Payments"};

        // create an adapter from the category list
        // Assign adapter to ListView
        ArrayList<String> list = new ArrayList<String>();
        for(int i=0; i<items.length;i++) {
            list.add(items[i]);
        }
        // CategoryArrayAdapter gives each category a stable id equal to its index in this list.
        final CategoryArrayAdapter adapter = new CategoryArrayAdapter(this, android.R.layout.simple_list_item_1, list);
        listView.setAdapter(adapter);

        // listen for click on each item
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The list items are the category labels themselves, so the selected label is
                // exactly what gets sent as the category.
                String item = (String)parent.getItemAtPosition(position);
                adapter.notifyDataSetChanged();

                // Return to MainActivity with the chosen category
                Intent intent = new Intent();
                // With CLEAR_TOP, an existing MainActivity in this task comes to the front and the
                // activities above it, including this picker, are finished, rather than a new copy
                // being stacked on top.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("transactionId", transactionId);
                intent.putExtra("Category", item);
                intent.setClass(getApplicationContext(), MainActivity.class);
                startActivity(intent);

                //Upload to handheld
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Creating change category data map
                        PutDataMapRequest putDataMapRequest = PutDataMapRequest.create("/changeCategory");
                        // Formatting the timestamp
                        SimpleDateFormat sdf = new SimpleDateFormat("MM-dd-yyyy HH:mm:ss a");
                        // The timestamp makes every write different, so the data layer reports a
                        // change even when the same category is picked twice for the same
                        // transaction.
                        String dateString = sdf.format(new Date());
                        putDataMapRequest.getDataMap().putString("timestamp", dateString);
                        putDataMapRequest.getDataMap().putString("transactionId", transactionId);
                        putDataMapRequest.getDataMap().putString("Category", item);
                        // Sending data
                        PutDataRequest putDataRequest = putDataMapRequest.asPutDataRequest();
                        // The result is only logged; a failure does not undo the MainActivity
                        // update already started above.
                        DataApi.DataItemResult dataItemResult = Wearable.DataApi.putDataItem(googleApiClient, putDataRequest).await();
                        if(dataItemResult.getStatus().isSuccess()){
                            Log.v(TAG, "Data sent successfully");
                        }
                        else{
                            // Error
                            int statuscode = dataItemResult.getStatus().getStatusCode();
                            String message = dataItemResult.getStatus().getStatusMessage();
                            Log.v(TAG, "Data error with code: "+statuscode+" and message: "+message);
                        }
                    }
                }).start();
            }
        });

        // Create GoogleAPIClient object
        if(googleApiClient == null){
            // Registering this activity for connection callbacks means the data listener in
            // onConnected is added only after the connection exists.
            googleApiClient = new GoogleApiClient.Builder(this)
                    .addApi(Wearable.API)
                    .addConnectionCallbacks(this)
                    .build();
            Log.v(TAG, "GoogleApiClient created");
        }
        // Connect wearable app if not currently connected
        if(!googleApiClient.isConnected()){
            googleApiClient.connect();
            Log.v(TAG, "Connecting to GoogleApiClient...");
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // onStop disconnects, so a picker brought back to the front connects again.
        googleApiClient.connect();
    }

    @Override
    protected void onStop(){
        // Pairs with the connect in onStart, so the client is only held while the activity is
        // visible.
        googleApiClient.disconnect();
        super.onStop();
    }

    @Override
    public void onConnected(Bundle bundle) {
        Log.v(TAG, "Connected to Google Api Service");
        Wearable.DataApi.addListener(googleApiClient, this);
    }

    @Override
    public void onConnectionSuspended(int i) {
    }

    @Override
    public void onDataChanged(DataEventBuffer dataEventBuffer) {
    }

    /**
     * Maps each category label to a fixed id so the ListView can treat ids as stable.
     */
    private class CategoryArrayAdapter extends ArrayAdapter<String> {

        HashMap<String, Integer> mIdMap = new HashMap<String, Integer>();

        public CategoryArrayAdapter(Context context, int textViewResourceId,
                                    List<String> objects) {
            super(context, textViewResourceId, objects);
            // Labels are unique here, so each id is the label's index, e.g. "Groceries" maps to 1.
            for (int i = 0; i < objects.size(); ++i) {
                mIdMap.put(objects.get(i), i);
            }
        }

        @Override
        public long getItemId(int position) {
            String item = getItem(position);
            // Looks up by label rather than position; for example position 3, "Dining Out",
            // returns 3.
            return mIdMap.get(item);
        }

        @Override
        public boolean hasStableIds() {
            // Reporting stable ids is consistent because each id comes from the label, not the
            // current position.
            return true;
        }

        public class ViewHolder {
            public TextView text;
            public TextView text1;
            public TextView textWide;
            public ImageView image;
        }
    }
}
