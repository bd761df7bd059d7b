/*
 * Shows a wearable spending summary and recent transactions, fed by a paired device through the
 * Wearable Data API. On start the activity connects a GoogleApiClient and, once connected,
 * publishes a /getPulse data item; the reply arrives as a /setPulse data item in onDataChanged,
 * which hands its DataMap to updateDisplay on the UI thread. updateDisplay copies the values into
 * a private SharedPreferences file, and every screen build (onCreate, onNewIntent, updateDisplay)
 * reads them back from there, so the preferences are the state shared between the sync path and
 * the views. Until a device-trust flag is stored only the trust layout is shown; after that the
 * summary layout is inflated and appendTransaction adds one table row per stored transaction.
 */
package com.selterix.moven;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.wearable.activity.WearableActivity;
import android.support.wearable.view.BoxInsetLayout;
import android.support.wearable.view.WatchViewStub;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.MessageApi;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;

import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends WearableActivity implements
		GoogleApiClient.ConnectionCallbacks,
		MessageApi.MessageListener,
		DataApi.DataListener {
	
	/**
	 * Static, so it is shared by every instance of this class. It is loaded from the stored
	 * "devicetrust" preference on create or new intent, and it is switched on by a sync whose
	 * DataMap carries deviceTrust true; updateDisplay only ever sets it to true.
	 */
	static Boolean mDeviceTrust = false;
	static Boolean mViewLoaded = false;
	
	
	private TextView mClockView;
	private TextView mTextView;
	private ImageView mspendMeter;
	
	private TextView mBalance;
	private TextView  mspentSoFarLbl;
	private BoxInsetLayout mContainerView;
	private TableLayout mTableLayout;
	private TextView mSpentSoFarAmount;
	
    /**
     * Currency formatters in the default locale; snf is given zero fraction digits before each use
     * so the spent-so-far figure shows whole units.
     */
    NumberFormat nf = NumberFormat.getCurrencyInstance();
    NumberFormat snf = NumberFormat.getCurrencyInstance();

	private static final SimpleDateFormat AMBIENT_DATE_FORMAT =
	        new SimpleDateFormat("HH:mm", Locale.US);

	private GoogleApiClient googleApiClient;
	private final String TAG = "movenwear";
	private static final int REQUEST_RESOLVE_ERROR = 1000;
	
	public static final String PULSE_PATH = "/pulse/data";

	private boolean mResolvingError = false;
	/**
	 * Category chosen for selectedTransaction, taken from launch extras or preferences;
	 * appendTransaction shows this category's icon instead of the row's own tag when both are set.
	 */
	private String changedCategory;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		transactionIds = new ArrayList();

		// All display data lives in this preferences file, so the screen can be drawn from the
		// last sync before any new data arrives.
		final SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("com.obradex.wear", MODE_PRIVATE);
		if (sharedPreferences.contains("devicetrust")) {
			mDeviceTrust = sharedPreferences.getBoolean("devicetrust", false);
		}
		else
		{
			mDeviceTrust = false;
		}
		// Built once per activity instance; onStart connects it, and onConnected then sends the
		// first data request.
		if (googleApiClient == null) {
			googleApiClient = new GoogleApiClient.Builder(this)
					.addApi(Wearable.API)
					.addConnectionCallbacks(this)
					.build();
			Log.v(TAG, "GoogleApiClient created");
		}
        
		// Without a stored trust flag only the trust screen is set, and none of the summary view
		// fields are looked up.
		if (!mDeviceTrust) {
	        setContentView(R.layout.wear_trust_start);
	        WatchViewStub stub  = (WatchViewStub) findViewById(R.id.watch_trust_view_stub);
		}
		else
		{
			// A launch carrying transactionId, with an optional Category, marks which row should
			// show the changed category icon.
			Bundle extras = getIntent().getExtras();
			if (extras != null) {
				if (extras.containsKey("transactionId")) {
					selectedTransaction = extras.getString("transactionId");
					changedCategory = extras.getString("Category");
				}
			}

			setContentView(R.layout.wear_activity_start);
			WatchViewStub stub = (WatchViewStub) findViewById(R.id.watch_view_stub);

			// The summary views exist only after the stub has inflated its round or square layout,
			// so every lookup and fill happens inside this callback; setSpendMeterView and
			// appendTransaction rely on the fields assigned here.
			stub.setOnLayoutInflatedListener(new WatchViewStub.OnLayoutInflatedListener() {
				@Override
				public void onLayoutInflated(WatchViewStub stub) {
					mContainerView = (BoxInsetLayout) findViewById(R.id.container);
					mspendMeter = (ImageView) findViewById(R.id.spendMeterImage);
					mBalance = (TextView) findViewById(R.id.tvMovenBalanceandLbl);
					mTableLayout = (TableLayout) findViewById(R.id.transactionTable);
					mspentSoFarLbl = (TextView) findViewById(R.id.spentSoFarLbl);
					mSpentSoFarAmount = (TextView) findViewById(R.id.spentSoFarAmountLbl);
					NumberFormat nf = NumberFormat.getCurrencyInstance();
					// Missing keys fall back to zero or false, so a first run with no sync shows
					// zero amounts and the balanced meter.
					float velocity = sharedPreferences.getFloat("velocity", 0);
					float currAmt = sharedPreferences.getFloat("total", 0);
					float balance = sharedPreferences.getFloat("balance", 0);
					Boolean hasTrend = sharedPreferences.getBoolean("hasTrend", false);
					// With no fraction digits and Math.abs below, a stored total of -250.6 is
					// shown as $251 in a US locale.
					snf.setMaximumFractionDigits(0);

					Date date = new Date();
					// Full month name in the default locale, used in the spent-so-far label.
					SimpleDateFormat formatter = new SimpleDateFormat("MMMM");
					CharSequence currentDate = formatter.format(date);

					setSpendMeterView(hasTrend, velocity);

					mspentSoFarLbl.setText("SPENT SO FAR IN " + currentDate);
					String spentSoFarAmountText = snf.format(Math.abs(currAmt));
					mSpentSoFarAmount.setText(spentSoFarAmountText);
					StringBuilder balBuilder = new StringBuilder();
					balBuilder.append("Balance ");
					String rawBalanceText = nf.format(balance);
					balBuilder.append(rawBalanceText);
					// Moves the last two characters of the formatted balance into a superscript
					// and drops the character just before them: in a US locale "Balance $12.34"
					// has length 14, so substring(0, 11) is "Balance $12" and the superscript
					// holds "34".
					Spanned balanceText = Html.fromHtml(balBuilder.substring(0, balBuilder.length() - 3) + "<sup><small>" + balBuilder.substring(balBuilder.length() - 2) + "</small></sup>");
					mBalance.setText(balanceText);

					// Expected shape is a JSON object whose "result" array holds transaction
					// objects; an empty string means no sync has stored any yet.
					String transactions = sharedPreferences.getString("transactions", "");

					try {
						if (!transactions.equals("")) {
							JSONObject resultObject = new JSONObject(transactions);
							JSONArray transArray = resultObject.getJSONArray("result");
							int count = transArray.length();
							// Rows are appended in array order; a JSONException from the array
							// stops the loop but leaves rows already added in place.
							for (int i = 0; i < count; i++) {
								JSONObject transObject = transArray.getJSONObject(i);
								Log.d(TAG, transObject.toString());
								if (i == count - 1) {
									// last transaction has no separator
									appendTransaction(transObject, false);
								} else {
									appendTransaction(transObject, true);
								}
							}

						}
					} catch (JSONException e) {
						e.printStackTrace();
					}


				}
			});
        }
	}



	/**
	 * Ids of the rows built for the current screen, in the order appendTransaction added them;
	 * cleared on each create or new intent.
	 */
	private ArrayList<String> transactionIds;
	/**
	 * Id string of the transaction whose icon should show changedCategory; null when no change is
	 * pending.
	 */
	private String selectedTransaction;
	/**
	 * Last clicked transaction id, recovered from the clicked row's view id.
	 */
	private Integer selectedTableRowId;

	/**
	 * Runs when the activity already exists and receives another launch intent; it rebuilds the
	 * whole screen like onCreate, reading extras from the intent argument because getIntent()
	 * still returns the original launch intent.
	 */
	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		transactionIds = new ArrayList();

		final SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("com.obradex.wear", MODE_PRIVATE);
		if (sharedPreferences.contains("devicetrust")) {
			mDeviceTrust = sharedPreferences.getBoolean("devicetrust", false);
		}
		else
		{
			mDeviceTrust = false;
		}
		if (googleApiClient == null) {
			googleApiClient = new GoogleApiClient.Builder(this)
					.addApi(Wearable.API)
					.addConnectionCallbacks(this)
					.build();
			Log.v(TAG, "GoogleApiClient created");
		}

		if (!mDeviceTrust) {
			setContentView(R.layout.wear_trust_start);
			WatchViewStub stub  = (WatchViewStub) findViewById(R.id.watch_trust_view_stub);
		}
		else
		{
			Bundle extras = intent.getExtras();
			if (extras != null) {
				if (extras.containsKey("transactionId")) {
					selectedTransaction = extras.getString("transactionId");
					changedCategory = extras.getString("Category");
				}
			}
			setContentView(R.layout.wear_activity_start);
			WatchViewStub stub = (WatchViewStub) findViewById(R.id.watch_view_stub);

			// Same fill steps as the callbacks in onCreate and updateDisplay; a change to one of
			// the three copies usually has to be made in all of them.
			stub.setOnLayoutInflatedListener(new WatchViewStub.OnLayoutInflatedListener() {
				@Override
				public void onLayoutInflated(WatchViewStub stub) {
					mContainerView = (BoxInsetLayout) findViewById(R.id.container);
					mspendMeter = (ImageView) findViewById(R.id.spendMeterImage);
					mBalance = (TextView) findViewById(R.id.tvMovenBalanceandLbl);
					mTableLayout = (TableLayout) findViewById(R.id.transactionTable);
					mspentSoFarLbl = (TextView) findViewById(R.id.spentSoFarLbl);
					mSpentSoFarAmount = (TextView) findViewById(R.id.spentSoFarAmountLbl);
					NumberFormat nf = NumberFormat.getCurrencyInstance();
					float velocity = sharedPreferences.getFloat("velocity", 0);
					float currAmt = sharedPreferences.getFloat("total", 0);
					float balance = sharedPreferences.getFloat("balance", 0);
					Boolean hasTrend = sharedPreferences.getBoolean("hasTrend", false);
					snf.setMaximumFractionDigits(0);

					Date date = new Date();
					SimpleDateFormat formatter = new SimpleDateFormat("MMMM");
					CharSequence currentDate = formatter.format(date);

					setSpendMeterView(hasTrend, velocity);

					mspentSoFarLbl.setText("SPENT SO FAR IN " + currentDate);
					String spentSoFarAmountText = snf.format(Math.abs(currAmt));
					mSpentSoFarAmount.setText(spentSoFarAmountText);
					StringBuilder balBuilder = new StringBuilder();
					balBuilder.append("Balance ");
					String rawBalanceText = nf.format(balance);
					balBuilder.append(rawBalanceText);
					Spanned balanceText = Html.fromHtml(balBuilder.substring(0, balBuilder.length() - 3) + "<sup><small>" + balBuilder.substring(balBuilder.length() - 2) + "</small></sup>");
					mBalance.setText(balanceText);

					String transactions = sharedPreferences.getString("transactions", "");

					try {
						if (!transactions.equals("")) {
							JSONObject resultObject = new JSONObject(transactions);
							JSONArray transArray = resultObject.getJSONArray("result");
							int count = transArray.length();
							for (int i = 0; i < count; i++) {
								JSONObject transObject = transArray.getJSONObject(i);
								Log.d(TAG, transObject.toString());
								if (i == count - 1) {
									// last transaction has no separator
									appendTransaction(transObject, false);
								} else {
									appendTransaction(transObject, true);
								}
							}

						}
					} catch (JSONException e) {
						e.printStackTrace();
					}


				}
			});
		}
    }

	@Override
	protected void onStart() {
		super.onStart();
		// Registers for data item changes before connecting; onConnected registers again once the
		// client is connected.
		Wearable.DataApi.addListener(googleApiClient, this);
		googleApiClient.connect();
	}

	@Override
	protected void onStop() {
		// The listener is removed and the client disconnected only when it is connected, so a
		// client that never finished connecting is left as it is.
		if (null != googleApiClient && googleApiClient.isConnected()) {
			Wearable.DataApi.removeListener(googleApiClient, this);
			googleApiClient.disconnect();
		}
		super.onStop();
	}


	@Override
	public void onEnterAmbient(Bundle ambientDetails) {
		super.onEnterAmbient(ambientDetails);
	}
	
	@Override
	public void onUpdateAmbient() {
		super.onUpdateAmbient();
	}

	@Override
	public void onExitAmbient() {
		super.onExitAmbient();
	}
	
	@Override
	public void onConnected(Bundle connectionHint) {
		// Connecting is the trigger for every pulse request, so each start of the activity asks
		// the paired device for fresh data.
		Wearable.DataApi.addListener(googleApiClient, this);
		Log.v(TAG, "Connected to Google Api Service");
		requestPulseData();
	}
	
	public void requestPulseData() {
        // The put runs on a new thread because await() blocks until the Data API answers, which
        // must not happen on the UI thread.
        new Thread(new Runnable() {
            public void run() {

                PutDataMapRequest putDataMapRequest = PutDataMapRequest.create("/getPulse");

                // The timestamp, to the second, makes each request's content differ from the last
                // one, so the Data API sees a changed item even though the Pulse value is always
                // "Get".
                SimpleDateFormat sdf = new SimpleDateFormat("MM-dd-yyyy HH:mm:ss a");
                String dateString = sdf.format(new Date());

                putDataMapRequest.getDataMap().putString("timestamp", dateString);
                putDataMapRequest.getDataMap().putString("Pulse", "Get");

                PutDataRequest putDataRequest = putDataMapRequest.asPutDataRequest();

                PendingResult<DataApi.DataItemResult> pendingResult = Wearable.DataApi.putDataItem(googleApiClient, putDataRequest);
                
                DataApi.DataItemResult dataItemResult = pendingResult.await();

                // Success means the item was stored; the answer itself comes later as a /setPulse
                // item through onDataChanged.
                if (dataItemResult.getStatus().isSuccess()) {
                    Log.v(TAG, "Data sent successfully");
                }
                else
                {
                    int statuscode = dataItemResult.getStatus().getStatusCode();
                    String message = dataItemResult.getStatus().getStatusMessage();
                    Log.v(TAG, "Data error with code: " + statuscode + " and message: " + message);
                }
            }
        }).start();
        
    }
	
	@Override
    public void onPause() {
        super.onPause();
    }

	@Override
	public void onConnectionSuspended(int cause) {

	}
	
	
	/**
	 * Persists one /setPulse DataMap and redraws the screen from the preferences; it calls
	 * setContentView, so it must run on the UI thread, which is why onDataChanged posts it there.
	 */
	private void updateDisplay(DataMap dataMap)
	{
		// Keys missing from the DataMap read as 0 for floats and false for booleans.
		float typical = dataMap.getFloat("typical");
		float velocity = dataMap.getFloat("velocity");
		float currAmt = dataMap.getFloat("total");
		float balance = dataMap.getFloat("balance");
		float difference = dataMap.getFloat("difference");
		Boolean hasTrend = dataMap.getBoolean("hasTrend");
		snf.setMaximumFractionDigits(0);

		final SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("com.obradex.wear", MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();

		editor.putFloat("typical", typical);
		editor.putFloat("velocity", velocity);
		editor.putFloat("total", currAmt);
		editor.putFloat("balance", balance);
		editor.putFloat("difference", difference);
		editor.putBoolean("hasTrend", hasTrend);



		// The stored transaction list is replaced only when the map carries one, so a sync without
		// a list keeps the last list.
		String trans = dataMap.getString("transactions", null);
		if (trans != null) {
			editor.putString("transactions", trans);
		}

		// A stored transactionId and Category overwrite values taken earlier from a launch intent.
		if (sharedPreferences.contains("transactionId")) {
			selectedTransaction = sharedPreferences.getString("transactionId", null);
			Log.v(TAG, "transactionid: " + selectedTransaction);
			changedCategory = sharedPreferences.getString("Category", null);
			Log.v(TAG, "category: " + changedCategory);
		}

		// The editor is committed only inside this branch, and a false or missing deviceTrust
		// leaves mDeviceTrust as it was.
		Boolean trust = dataMap.getBoolean("deviceTrust");
		if (trust)
		{
			mDeviceTrust = true;
			editor.putBoolean("devicetrust", mDeviceTrust);
			editor.commit();
		}

		if (!mDeviceTrust) {
			setContentView(R.layout.wear_trust_start);
			WatchViewStub stub  = (WatchViewStub) findViewById(R.id.watch_trust_view_stub);
		}
		else
		{
			setContentView(R.layout.wear_activity_start);
			WatchViewStub stub = (WatchViewStub) findViewById(R.id.watch_view_stub);

			// Rebuilds the same summary views as onCreate, reading the values back from the
			// preferences.
			stub.setOnLayoutInflatedListener(new WatchViewStub.OnLayoutInflatedListener() {
				@Override
				public void onLayoutInflated(WatchViewStub stub) {
					mContainerView = (BoxInsetLayout) findViewById(R.id.container);
					mspendMeter = (ImageView) findViewById(R.id.spendMeterImage);
					mBalance = (TextView) findViewById(R.id.tvMovenBalanceandLbl);
					mTableLayout = (TableLayout) findViewById(R.id.transactionTable);
					mspentSoFarLbl = (TextView) findViewById(R.id.spentSoFarLbl);
					mSpentSoFarAmount = (TextView) findViewById(R.id.spentSoFarAmountLbl);
					NumberFormat nf = NumberFormat.getCurrencyInstance();
					float velocity = sharedPreferences.getFloat("velocity", 0);
					float currAmt = sharedPreferences.getFloat("total", 0);
					float balance = sharedPreferences.getFloat("balance", 0);
					Boolean hasTrend = sharedPreferences.getBoolean("hasTrend", false);
					snf.setMaximumFractionDigits(0);

					Date date = new Date();
					SimpleDateFormat formatter = new SimpleDateFormat("MMMM");
					CharSequence currentDate = formatter.format(date);

					setSpendMeterView(hasTrend, velocity);

					mspentSoFarLbl.setText("SPENT SO FAR IN " + currentDate);
					String spentSoFarAmountText = snf.format(Math.abs(currAmt));
					mSpentSoFarAmount.setText(spentSoFarAmountText);
					StringBuilder balBuilder = new StringBuilder();
					balBuilder.append("Balance ");
					String rawBalanceText = nf.format(balance);
					balBuilder.append(rawBalanceText);
					Spanned balanceText = Html.fromHtml(balBuilder.substring(0, balBuilder.length() - 3) + "<sup><small>" + balBuilder.substring(balBuilder.length() - 2) + "</small></sup>");
					mBalance.setText(balanceText);

					String transactions = sharedPreferences.getString("transactions", "");

					try {
						if (!transactions.equals("")) {
							JSONObject resultObject = new JSONObject(transactions);
							JSONArray transArray = resultObject.getJSONArray("result");
							int count = transArray.length();
							for (int i = 0; i < count; i++) {
								JSONObject transObject = transArray.getJSONObject(i);
								Log.d(TAG, transObject.toString());
								if (i == count - 1) {
									// last transaction has no separator
									appendTransaction(transObject, false);
								} else {
									appendTransaction(transObject, true);
								}
							}

						}
					} catch (JSONException e) {
						e.printStackTrace();
					}


				}
			});
		}
	}
	
	@Override
    public void onMessageReceived(MessageEvent messageEvent) {
		// Decodes the message payload with the platform default charset and only logs it.
		Log.v(TAG, new String(messageEvent.getData()));
	}

    /**
     * Maps an exact, case-sensitive category name to its icon drawable; any other name, such as
     * "shopping" in lower case, gets the no-category icon, and a null name throws
     * NullPointerException at the first equals.
     */
    protected int getCategoryIcon(String category) {
        int iconResource;
        if (category.equals("Shopping")) {
            iconResource = R.drawable.shopping;
        }
        else if (category.equals("Groceries")) {
            iconResource = R.drawable.grocery;
        }
        else if (category.equals("Home")) {
            iconResource = R.drawable.home;
        }
        else if (category.equals("Dining Out")) {
            iconResource = R.drawable.dining;
        }
        else if (category.equals("Entertainment")) {
            iconResource = R.drawable.entertainment;
        }
        else if (category.equals("Travel")) {
            iconResource = R.drawable.travel;
        }
        else if (category.equals("Cash")) {
            iconResource = R.drawable.cash;
        }
        else if (category.equals("Fees")) {
            iconResource = R.drawable.fees;
        }
        else if (category.equals("Transportation")) {
            iconResource = R.drawable.transportation;
        }
        else if (category.equals("Health")) {
            iconResource = R.drawable.health;
        }
        else if (category.equals("Education")) {
            iconResource = R.drawable.education;
        }
        else if (category.equals("Utilities")) {
            iconResource = R.drawable.utilities;
        }
        else if (category.equals("Savings")) {
            iconResource = R.drawable.savings;
        }
        else if (category.equals("Income")) {
            iconResource = R.drawable.income;
        }
        else if (category.equals("Taxes")) {
            iconResource = R.drawable.taxes;
        }
        else if (category.equals("Business Expenses")) {
            iconResource = R.drawable.business;
        }
        else if (category.equals("Donations")) {
            iconResource = R.drawable.donation;
        }
        else if (category.equals("Account Transfers")) {
            iconResource = R.drawable.cat_transfer;
        }
        else if (category.equals("Payments")) {
            iconResource = R.drawable.payments;
        }
        else if (category.equals("Gifts")) {
            iconResource = R.drawable.gift;
        }
        else if (category.equals("Investments")) {
            iconResource = R.drawable.investments;
        }
        else {
            iconResource = R.drawable.no_cat;
        }
        return iconResource;
    }
   
    /**
     * With a trend, a velocity above 1.0 (for example 1.2) selects the over-spending image and
     * background, and 1.0 or below (for example 0.8) selects the under pair; without a trend the
     * balanced pair is used whatever the velocity. Both views must already be looked up, so it is
     * called from the layout callbacks.
     */
    protected void setSpendMeterView(Boolean hasTrend, float velocity)
    {
    	if (hasTrend) {
			if(velocity > 1.0)
			{
				mspendMeter.setImageResource(R.drawable.m_47_hdpi);
				mContainerView.setBackgroundResource(R.drawable.android_background_over);
			}
			else
			{
				mspendMeter.setImageResource(R.drawable.m_33_hdpi);
				mContainerView.setBackgroundResource(R.drawable.android_background_under);
			}
	 
		}
		else
		{
			mspendMeter.setImageResource(R.drawable.m_00_hdpi);
			mContainerView.setBackgroundResource(R.drawable.android_background_balance);
		}	
    }
    
	@Override
    public void onDataChanged(DataEventBuffer dataEventBuffer) {
		Log.v(TAG, "new data received");

		// Only items at the /setPulse path are handled; items at any other path, including this
		// activity's own /getPulse request, are only logged.
		for (DataEvent event : dataEventBuffer) {
            DataItem item = event.getDataItem();
            Log.v(TAG, "item url: " + item.getUri() + " path: " +item.getUri().getPath());
            if (item.getUri().getPath().equals("/setPulse")) {
                final DataMap dataMap = DataMapItem.fromDataItem(item).getDataMap();
                String timestamp = dataMap.getString("timestamp");
                Log.v(TAG,"timestamp: "+timestamp);        
                
                // Posting to the UI thread keeps setContentView and the view updates on the main
                // thread whatever thread delivers the event; dataMap is final so the Runnable can
                // capture it.
                runOnUiThread(new Runnable() {
                    public void run() {
                    	updateDisplay(dataMap);
                        
                    }
                });
            }
        }
    }
	
	/**
	 * Builds one clickable row from a transaction JSON object with statement, amount, tag, id and
	 * date fields and appends it to mTableLayout. A missing field or unparsable date is caught and
	 * logged, and the row is then not added, since addView is the last step. The id must be an
	 * integer string, or Integer.parseInt throws NumberFormatException, which is not caught here.
	 */
	private void appendTransaction(JSONObject transaction, Boolean showSeparator) {
		NumberFormat nf = NumberFormat.getCurrencyInstance();
		try {
			// The vendor is the text before the first double space, e.g. "CORNER CAFE  MAIN ST"
			// gives "CORNER CAFE".
			String[] parsedStr = transaction.getString("statement").split("  ");
			String vendor = parsedStr[0].trim();

			StringBuilder builder = new StringBuilder();

			for (int i = 1; i < parsedStr.length; i++) {

				String line = parsedStr[i].replace("  ", "");
				if(line.length() > 0)
				{
					if((i+1) == (parsedStr.length - 1))
					{
						builder.append(line + ", ");
					}
					else
					{
						builder.append(line + " ");
					}

				}

			}

			// Formatted with the default locale's currency format, e.g. 12.5 becomes $12.50 in a
			// US locale.
			String amount = nf.format(transaction.getDouble("amount"));
		    String category = transaction.getString("tag");
			String transactionId = transaction.getString("id");

			transactionIds.add(transactionId);

			// The date must match yyyy-MM-dd'T'HH:mm:ss.SSS with a literal Z, and is read as UTC
			// before MovenTime formats it.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
			sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
			String dateString = MovenTime.formattedDate(sdf.parse(transaction.getString("date")));

			TableRow tableRow = new TableRow(this);
			TableRow.LayoutParams layoutParams = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams
					.MATCH_PARENT);
			// The click takes the row id minus 100 as the transaction id, opens
			// ChangeCategoryActivity with FLAG_ACTIVITY_CLEAR_TOP, and clears the pending
			// selection so the next redraw shows stored tags unless a new change arrives.
			tableRow.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					selectedTableRowId = v.getId() - 100;

					Intent intent = new Intent();
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("transactionId", selectedTableRowId);
					intent.setClass(getApplicationContext(), ChangeCategoryActivity.class);
					startActivity(intent);
					selectedTransaction = null;
					changedCategory = null;

				}
			});

			layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
			tableRow.setLayoutParams(layoutParams);
			// View ids are the transaction id plus a fixed offset per view (100 for the row, 200
			// to 700 for inner views), so id 42 gives a row id of 142 and the click handler
			// recovers 42.
			tableRow.setId(Integer.parseInt(transactionId) + 100);

			LinearLayout linearLayout_wrapper = new LinearLayout(this);
			linearLayout_wrapper.setOrientation(LinearLayout.VERTICAL);
			linearLayout_wrapper.setBackgroundColor(Color.BLACK);
			linearLayout_wrapper.setId(Integer.parseInt(transactionId) + 700);
			linearLayout_wrapper.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams
					.MATCH_PARENT));
			tableRow.addView(linearLayout_wrapper);

			LinearLayout linearLayout_horiz = new LinearLayout(this);
			linearLayout_horiz.setOrientation(LinearLayout.HORIZONTAL);
			linearLayout_horiz.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams
					.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT));
			linearLayout_horiz.setPadding(0, 1, 3, 0);
			linearLayout_horiz.setId(Integer.parseInt(transactionId) + 200);
			linearLayout_horiz.setGravity(Gravity.CENTER_VERTICAL);
			linearLayout_wrapper.addView(linearLayout_horiz);

			LinearLayout linearLayoutImages = new LinearLayout(this);
			linearLayoutImages.setOrientation(LinearLayout.HORIZONTAL);
			TableRow.LayoutParams imgLayoutParams = new TableRow.LayoutParams();
			imgLayoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
			imgLayoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
			imgLayoutParams.rightMargin = 6;
			linearLayoutImages.setLayoutParams(imgLayoutParams);
			linearLayout_horiz.addView(linearLayoutImages);

			// category image
			final ImageView imageView = new ImageView(this);
			TableRow.LayoutParams ilp = new TableRow.LayoutParams();
			ilp.rightMargin = 2;
			// Category icon is fixed at 50 by 50 pixels, centred vertically beside the text
			// column.
			ilp.height = 50;
			ilp.width = 50;
			ilp.gravity = Gravity.CENTER_VERTICAL;

			imageView.setLayoutParams(ilp);
			// A pending category change for this exact transaction takes precedence over the row's
			// tag; the ids are compared as strings.
			if (selectedTransaction != null && selectedTransaction.equals(transactionId) && changedCategory != null) {
				imageView.setImageResource(getCategoryIcon(changedCategory));
			}
			else {
				imageView.setImageResource(getCategoryIcon(category));
			}
			imageView.setId(Integer.parseInt(transactionId) + 300);
			imageView.requestLayout();
			linearLayoutImages.addView(imageView);

			LinearLayout linearLayout_vert = new LinearLayout(this);
			linearLayout_vert.setOrientation(LinearLayout.VERTICAL);
			linearLayout_vert.setId(Integer.parseInt(transactionId) + 400);
			linearLayout_vert.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
			linearLayout_horiz.addView(linearLayout_vert);

			// Amount
			TextView transAmount = new TextView(this);
			transAmount.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
			transAmount.setText(amount);
			transAmount.setTextColor(Color.WHITE);
			transAmount.setTextSize(18);
			transAmount.setTypeface(Typeface.DEFAULT_BOLD);
			transAmount.setId(Integer.parseInt(transactionId) + 500);
			linearLayout_vert.addView(transAmount);

			// Vendor
			TextView transVendor = new TextView(this);
			transVendor.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams
					.WRAP_CONTENT));
			transVendor.setText(vendor);
			transVendor.setTextColor(Color.WHITE);
			transVendor.setTextSize(16);
			transVendor.setId(Integer.parseInt(transactionId) + 500);
			linearLayout_vert.addView(transVendor);
			// Keeps the text column at least 160 pixels wide whatever the length of the vendor
			// name.
			linearLayout_vert.setMinimumWidth(160);

			// Date
			TextView transDate = new TextView(this);
			transDate.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
			transDate.setText(dateString);
			transDate.setTextColor(Color.parseColor("#1F77AD"));
			transDate.setTextSize(14);
			transDate.setId(Integer.parseInt(transactionId) + 600);
			linearLayout_vert.addView(transDate);

			// The separator is a 4-pixel strip below the row's content; the screen builders pass
			// false for the last row so the list ends without one.
			if (showSeparator) {
				View v = new View(this);
				v.setBackgroundColor(Color.parseColor("#7D040404"));
				v.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, 4));
				linearLayout_wrapper.addView(v);
			}
			mTableLayout.addView(tableRow, new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams
					.WRAP_CONTENT));
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (ParseException e2) {
			e2.printStackTrace();
		}
	}

}
