/*
 * Hosts the Cordova web app in an Android activity and links it to native storage, home-screen
 * widgets, a paired wearable, push registration and external payment apps. The nested JsObject is
 * registered on the WebView as js_android_interface. Page script reads and writes floats,
 * encrypted tokens, the language and a root URL through it, and each of its setters saves to the
 * "com.selterix.moven.prefs" preferences file. Token and language changes call back into the
 * activity's updateWidget, which broadcasts an update to both widget providers and then pushes a
 * timestamped data item to the wearable. onCreate restores the saved locale, starts Apsalar,
 * registers for GCM when no id is stored for the current app version, connects the wearable client
 * and loads the page. onNewIntent passes notification and transaction extras into the page as
 * javascript: URLs, or on to the wearable nodes.
 */
package com.selterix.moven;

import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.apsalar.sdk.Apsalar;
import com.facebook.AppEventsLogger;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.MessageApi;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebView;
import org.json.JSONObject;

/**
 * The activity also serves as the connection and message callback of its own GoogleApiClient,
 * registered in onCreate and in onConnected.
 */
public class Moven extends CordovaActivity
    implements GoogleApiClient.ConnectionCallbacks, MessageApi.MessageListener {

    // app info
    public static final String PROP_APP_VERSION = "appVersion";
    /**
     * Keys in the GCM preferences file named by getGcmPreferences, not in the
     * "com.selterix.moven.prefs" file that JsObject uses; the stored id lives beside the
     * versionCode it was registered under.
     */
    public static final String PROP_DEVICE_ID = "deviceId";

    //Apsalar info
    public static final String APSALAR_OFF = "OFF";

    // Wear message path
    private static final String MESSAGE_PATH = "/changeCat";

    /**
     * Application context assigned at the start of onCreate; updateWidget and registerInBackground
     * read it from background threads, so neither may run before onCreate.
     */
    static Context context;

    private static class JsObject {
        Moven parent;
        private static Context context;
        /**
         * Named float values from the page. Any key can be held here, but saveValueMap persists
         * only difference, velocity, total and balance.
         */
        private Map<String, Float> valueMap = new HashMap<String,Float>();
        /**
         * These four string fields hold values exactly as stored. For deviceId, deviceToken and
         * authToken that is the KeyStoreManager ciphertext, not the plain token.
         */
        private String deviceId;
        private String deviceToken;
        private String authToken;
        private String rootURLString;
        private String language;
        /**
         * Encrypts and decrypts the three tokens; it is created in the constructor before
         * loadInitialValues runs.
         */
        KeyStoreManager keyStoreManager;

	    private CordovaWebView _appView;

        /**
         * Builds the bridge: keeps the activity for callbacks, sets up the keystore helper, then
         * loads the saved values so getters answer at once.
         */
        public JsObject(Context context, CordovaWebView appView, Moven parent) {
            JsObject.context = context;
            _appView = appView;
            this.parent = parent;

            // Each of the three checked exceptions is only printed, and the constructor goes on to
            // load the saved values.
            try {
                keyStoreManager = new KeyStoreManager(JsObject.context);
            } catch (InvalidAlgorithmParameterException e) {
                e.printStackTrace();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            } catch (NoSuchProviderException e) {
                e.printStackTrace();
            }
            // Runs after keyStoreManager is set up. It reads values only, so nothing is decrypted
            // here.
            loadInitialValues();
        }

        /**
         * Load initial values
         */
        private void loadInitialValues() {
            // The same file onCreate reads "language" from, so a language saved here is applied on
            // the next launch.
            SharedPreferences preferences = context.getSharedPreferences("com.selterix.moven.prefs",
                    Context.MODE_PRIVATE);  // 0 - for private mode
            // Only keys already present are loaded. An absent key leaves its map entry missing, so
            // get returns 0, or leaves its field null, so the getters return "" or null.
            if (preferences.contains("difference")) {
                valueMap.put("difference", preferences.getFloat("difference", 0.0f));
            }
            if (preferences.contains("velocity")) {
                valueMap.put("velocity", preferences.getFloat("velocity", 0.0f));
            }
            if (preferences.contains("total")) {
                valueMap.put("total", preferences.getFloat("total", 0.0f));
            }
            if (preferences.contains("balance")) {
                valueMap.put("balance", preferences.getFloat("balance", 0.0f));
            }
            if (preferences.contains("deviceId")) {
                this.deviceId = preferences.getString("deviceId", "");
            }
            if (preferences.contains("deviceToken")) {
                this.deviceToken = preferences.getString("deviceToken", "");
            }
            if (preferences.contains("authToken")) {
                this.authToken = preferences.getString("authToken", "");
            }
            if (preferences.contains("rootURL")) {
                this.rootURLString = preferences.getString("rootURL", "");
            }
            if (preferences.contains("language")) {
                this.language = preferences.getString("language", "");
            }
        }

        /**
         * Save value map to persistent store
         */
        private void saveValueMap() {
            SharedPreferences preferences = context.getSharedPreferences("com.selterix.moven.prefs",
                    Context.MODE_PRIVATE);  // 0 - for private mode
            SharedPreferences.Editor editor = preferences.edit();
            // With an empty map the four floats and the deviceTrust flag are not written. That
            // flag is true when the stored, encrypted device token is non-empty, so after
            // removeDeviceToken it is saved as false.
            if (!valueMap.isEmpty()) {

                // Arbitrary keys are dropped here. Example: set("steps", 5) makes get("steps")
                // return 5 until the process restarts, then 0, since "steps" is never written.
                if (valueMap.get("difference") != null) {
                    editor.putFloat("difference", valueMap.get("difference"));
                }
                if (valueMap.get("velocity") != null) {
                    editor.putFloat("velocity", valueMap.get("velocity"));
                }
                if (valueMap.get("total") != null) {
                    editor.putFloat("total", valueMap.get("total"));
                }
                if (valueMap.get("balance") != null) {
                    editor.putFloat("balance", valueMap.get("balance"));
                }
                // Update device trust setting
                editor.putBoolean("deviceTrust", this.deviceToken != null && !this.deviceToken.isEmpty());
            }

            // device id
            if (this.deviceId != null) {
                // Null fields are skipped, but the "" set by the remove methods is written, so a
                // removal overwrites the stored value.
                editor.putString("deviceId", this.deviceId);
            }

            // device access token
            if (this.deviceToken != null) {
                editor.putString("deviceToken", this.deviceToken);
            }

            // authToken
            if (this.authToken != null) {
                editor.putString("authToken", this.authToken);
            }

            // root URL
            if (this.rootURLString != null) {
                // A null root URL is skipped, so setRootURLString(null) leaves the previously
                // saved URL in the file for the next launch.
                editor.putString("rootURL", this.rootURLString);
            }

            // language
            if (this.language != null && this.language.length() > 0) {
                // Unlike the other strings, an empty language is not written, so clearing it
                // cannot erase a saved language.
                editor.putString("language", this.language);
            }

            // save the app version name to shared prefs
            try {
                // Saves versionName on every call; a lookup failure is printed and the rest of the
                // edit is still applied.
                PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                editor.putString("version", packageInfo.versionName);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            // apply() writes in the background and does not report failure; the in-memory fields
            // are already updated either way.
            editor.apply();
        }


	    /**
	     * Forwards to the activity, which refreshes both widget providers and the wearable.
	     */
	    private void updateWidget() {
            this.parent.updateWidget();
	    }

        /**
         * Stores any key and saves the whole map; only the four known keys survive a restart.
         */
        @JavascriptInterface
        public void set(String key, float val) {
            this.valueMap.put(key, val);
            this.saveValueMap();
        }

        @JavascriptInterface
        public float get(String key) {
            // A key never set reads as 0, the default the saved values load with.
            Float value = this.valueMap.get(key);
            return value != null ? value : 0.0f;
        }

        @JavascriptInterface
        public void setDeviceID(String token) {
            // Null or empty tokens are ignored and leave the stored id unchanged. Otherwise the id
            // is encrypted before it is kept and saved.
            if (token != null && ! token.equals("")) {
                this.deviceId = keyStoreManager.encryptString("MovenDeviceTrust", token);
                this.saveValueMap();
            }
        }

        @JavascriptInterface
        public String getDeviceID() {
            // An empty or null field gives "" without calling decryptString; otherwise the stored
            // ciphertext is decrypted on each call.
            return this.deviceId != null && ! this.deviceId.equals("") ? keyStoreManager.decryptString("MovenDeviceTrust", this.deviceId) : "";
        }

        @JavascriptInterface
        public void setDeviceToken(String token) {
            if (token != null && ! token.equals("")) {
                // Same scheme as setDeviceID. A non-empty stored token also makes saveValueMap
                // record deviceTrust as true when the value map is not empty.
                this.deviceToken = keyStoreManager.encryptString("MovenDeviceTrust", token);
                this.saveValueMap();
            }
        }

        @JavascriptInterface
        public String getDeviceToken() {
            return this.deviceToken != null && ! this.deviceToken.equals("") ? keyStoreManager.decryptString("MovenDeviceTrust", this.deviceToken) : "";
        }

        @JavascriptInterface
        public void removeDeviceToken() {
            // Uses "" rather than null so saveValueMap overwrites the stored token and
            // getDeviceToken returns "" without decrypting.
            this.deviceToken = "";
            this.saveValueMap();
        }

        @JavascriptInterface
        public void setAuthToken(String token) {
            if (token != null && ! token.equals("")) {
                // Encrypted with the same alias as the other tokens. The widgets and wearable are
                // refreshed only after the new value is saved.
                this.authToken = keyStoreManager.encryptString("MovenDeviceTrust", token);
                this.saveValueMap();
	            this.updateWidget();
            }
        }

        @JavascriptInterface
        public String getAuthToken() {
            return this.authToken != null && ! this.authToken.equals("") ? keyStoreManager.decryptString("MovenDeviceTrust", this.authToken) : "";
        }

        @JavascriptInterface
        public void removeAuthToken() {
            // Cleared to "" so the overwrite is persisted, then the widgets and wearable are
            // refreshed as for a new token.
            this.authToken = "";
            this.saveValueMap();
	        this.updateWidget();
        }

        @JavascriptInterface
        public void removeDeviceID() {
            // "" overwrites the stored id; getDeviceID then returns "".
            this.deviceId = "";
            this.saveValueMap();
        }

        @JavascriptInterface
        public void setLanguage(String newLanguage) {
            // A null or empty language is ignored. Otherwise it is saved, applied to the app
            // resources at once, and the widgets are refreshed.
            if (newLanguage != null && newLanguage.length() != 0) {
                this.language = newLanguage;
                this.saveValueMap();
                loadLanguage(JsObject.context, newLanguage);
	            this.updateWidget();
            }
        }

        @JavascriptInterface
        public String getLanguage() {
            // Returns "" rather than null when no language is held.
            return this.language != null && this.language.length() != 0 ? this.language : "";
        }

        @JavascriptInterface
        public void setRootURLString(String urlString) {
            // Taken as given, with no check. Null is accepted in memory but is not written to the
            // file.
            this.rootURLString =   urlString;
            this.saveValueMap();
        }

        @JavascriptInterface
        public String getRootURLString() {
            // Unlike the other getters, this one can return null when no URL was ever set.
            return this.rootURLString;
        }


	    /**
	     * Transaction details from the launching intent, set once in onCreate through
	     * setTransactionDetail.
	     */
	    private String _transactionId;
	    private String _category;
	    private String _isExternal;

		/**
		 * Stores the launch intent's transaction id, category and an isExternal flag of "true" or
		 * "false" for the page to read.
		 */
		public void setTransactionDetail(String transactionId, String category,
				String urlSuffix) {
			this._transactionId = transactionId;
			this._category = category;
			this._isExternal = urlSuffix;
		}

		@JavascriptInterface
		public String getTransactionId() {
			// Read-once: the first call returns the id and clears it, so a later call, for example
			// after a page reload, returns null.
			String transId = this._transactionId;
			this._transactionId = null;
			return transId;
		}

		@JavascriptInterface
		public String getCategory() {
			String category = this._category;
			this._category = null;
			return category;
		}

		@JavascriptInterface
		public void launchPayPal() {
			// The launch methods forward to the activity, which starts the target app or its store
			// page.
			parent.launchPayPal();
		}

		@JavascriptInterface
		public void launchVenmo() {
			parent.launchVenmo();
		}

		@JavascriptInterface
		public String getIsExternal() {
			// Not cleared on read, unlike the id and category; it keeps "true", "false" or null.
			return this._isExternal;
		}

		@JavascriptInterface
		public void launchAndroidPay() {
			parent.launchAndroidPay();
		}

		@JavascriptInterface
		public void launchSamsungPay() {
			parent.launchSamsungPay();
		}

		// javascript will call this to function to check if the app
		// is running on a Samsung device supporting Samsung Pay.
		// 		true - Samsung device supports Samsung Pay.
		// 		false - Samsung device does not support Samsung Pay.
		@JavascriptInterface
		public String isSamsung() {
			// Returns the strings "true" or "false" rather than a boolean. The manufacturer match
			// ignores case, and each model entry matches anywhere inside Build.MODEL.
			String manufacturer = Build.MANUFACTURER;
			if (manufacturer.compareToIgnoreCase("Samsung") == 0) {
				String model = Build.MODEL;
				if (model.contains("SM-G920")
						|| model.contains("SM-G930")
						|| model.contains("SM-G935")
						|| model.contains("SM-G890")
						|| model.contains("SM-G891")
						|| model.contains("SM-N920")
						|| model.contains("SM-G928")
						|| model.contains("SM-G925")) {
					return "true";
				} else {
					return "false";
				}
			}

			return "false";
		}


		// javascript will call this function to check if it needs to programmatically
		// toggle the modal. Returns true only for the Samsung models listed below.
		@JavascriptInterface
		public String shouldToggleModalForSamsungDevices() {
			// These three model entries all appear in isSamsung's list too, so any device that
			// returns "true" here also returns "true" there.
			String manufacturer = Build.MANUFACTURER;
			if (manufacturer.compareToIgnoreCase("Samsung") == 0) {
				String model = Build.MODEL;
				if (model.contains("SM-G935")
						|| model.contains("SM-G890")
						|| model.contains("SM-G891")) {
					return "true";
				} else {
					return "false";
				}
			}

			return "false";
		}

		@JavascriptInterface
		public void updateAndroidWidget() {
			// Lets the page ask for a refresh of the widgets and wearable without changing any
			// stored value.
			this.updateWidget();
		}
    }

	/**
	 * Broadcasts ACTION_APPWIDGET_UPDATE to each of the two widget providers on a new thread, then
	 * starts a separate wearable push; the two run at the same time.
	 */
	private void updateWidget() {
		new Thread(new Runnable() {
			public void run() {
				//update widget
				Intent intent = new Intent(context,MovenWidget.class);
				intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
				// Collects every placed instance of this provider. With no widgets placed the
				// array is empty and the broadcast still goes out.
				int[] ids = AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, MovenWidget.class));
				intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS,ids);
                context.sendBroadcast(intent);

                //update medwidget
                Intent medWidgetIntent = new Intent(context,MovenWidgetMed.class);
                medWidgetIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                int[] medWidgetIds = AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, MovenWidgetMed.class));
                medWidgetIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS,medWidgetIds);
                context.sendBroadcast(medWidgetIntent);
            }
        }).start();
        // Started right after the broadcast thread, not after it finishes, so the broadcasts and
        // the wearable push have no fixed order.
        updateWearable();
	}

	private void updateWearable() {
		new Thread(new Runnable() {
			public void run() {
				// The data item path; every call replaces the item at the same path.
				PutDataMapRequest dataMapRequest = PutDataMapRequest.create("/getPulse");

				// The formatted time makes each put differ from the last at one-second resolution,
				// and the Data API reports only items whose contents changed.
				SimpleDateFormat sdf = new SimpleDateFormat("MM-dd-yyyy HH:mm:ss a");
				String currentTimeStamp = sdf.format(new Date());

				dataMapRequest.getDataMap().putString("timestamp", currentTimeStamp);
				dataMapRequest.getDataMap().putString("Pulse", "Get");

				PutDataRequest putDataRequest = dataMapRequest.asPutDataRequest();
				// await() blocks until the put completes, which is why this runs on its own
				// thread; the Play services client does not allow await on the main thread.
				DataApi.DataItemResult result = Wearable.DataApi.putDataItem(googleApiClient, putDataRequest).await();
				if (result.getStatus().isSuccess()) {
					Log.v(TAG, "Data sent successfully");
				} else {
					int failedStatusCode = result.getStatus().getStatusCode();
					String errorMessage = result.getStatus().getStatusMessage();
					Log.v(TAG, "Data error with code: " + failedStatusCode + " and message: " + errorMessage);
				}
			}
		}).start();
	}

    /**
     * Applies a language code to the application's resources. It is used at launch and from
     * setLanguage; null or empty input leaves the current locale.
     */
    static void loadLanguage(Context context, String language) {

        Log.v(TAG, "Loading language '" + language + "'");

        // Exit if the language is empty!
        if (language == null || language.length() == 0) {
            return;
        }

        // As a precaution, let's ensure we're going to be lowercase.
        String localeCodeLowerCase = language.toLowerCase();

        // Set the new locale.
        Resources resources = context.getApplicationContext().getResources();
        Configuration config = resources.getConfiguration();
        // The code is lowercased first, so "EN" and "en" both give the locale "en".
        Locale newLocale = new Locale(localeCodeLowerCase);
        // setLocale exists from API 17; older releases assign the public locale field instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            config.setLocale(newLocale);
        } else
        {
            config.locale = newLocale;
        }

        // Changes the shared application resources in place, so strings loaded afterwards use the
        // new locale.
        resources.updateConfiguration(config, null);
    }

    /**
     * Resource values read in onCreate; fbAppId is used again in onResume.
     */
    String fbAppId;
    String apsalarApiKey;
    String apsalarSecret;
    JsObject js;
    /**
     * Shared notification manager; onCreate hands it the payload of a notification that launched
     * the activity.
     */
    MovenNotificationManager notifications = MovenNotificationManager.getInstance();

    /**
     * Runs the launch steps in order. The static context is set first because loadLanguage, GCM
     * storage and JsObject all use it, and the JS bridge is registered after the launch URL is
     * loaded.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = getApplicationContext();

        // WebView remote debugging is switched on only when this resource equals "debugenabled",
        // ignoring case.
        String debugEnabled = getResources().getString(R.string.DEBUG_WEBVIEWS_ENABLED);

        if (debugEnabled.equalsIgnoreCase("debugenabled")) {
            WebView.setWebContentsDebuggingEnabled(true);
        }

        // Load the language last chosen in the app
        String language = context.getSharedPreferences("com.selterix.moven.prefs",
                Context.MODE_PRIVATE).getString("language", "");
        // An empty saved language makes loadLanguage return early, so the device locale stays in
        // effect.
        loadLanguage(context, language);

        Bundle extras = getIntent().getExtras();
        // A cold start from a notification carries its payload here; onNewIntent handles the same
        // extra while the activity is running.
        if (extras != null && extras.containsKey("Notification")) {
            notifications.addPendingNotification(extras.getString("Notification"));
        }

        // Each of these string resources must exist: getIdentifier returns 0 for an unknown name
        // and getString(0) throws Resources.NotFoundException.
        fbAppId = Moven.context.getString(Moven.context.getResources().getIdentifier("fb_app_id", "string",
                Moven.context.getPackageName()));
        apsalarApiKey = Moven.context.getString(Moven.context.getResources().getIdentifier("apsalar_api_key", "string",
                Moven.context.getPackageName()));
        apsalarSecret = Moven.context.getString(Moven.context.getResources().getIdentifier("apsalar_secret", "string",
                Moven.context.getPackageName()));
        // Setting the API key resource to "OFF", in any case, skips the Apsalar session and later
        // its unregister call in onDestroy.
        if (isApsalarOn()) {
            Log.d(TAG, "Apsalar is turned on using account: " + apsalarApiKey);
            Apsalar.setFBAppId(fbAppId);
            // Start tracking them
            Apsalar.startSession(this, apsalarApiKey, apsalarSecret);
        } else {
            Log.d(TAG, "Apsalar is turned off");
        }

        // Registration is attempted only when Play services are available; otherwise
        // checkPlayServices has already shown a dialog or finished the activity.
        if (checkPlayServices()) {
            gcm = GoogleCloudMessaging.getInstance(this);
            deviceID = getDeviceID(context);
            // getDeviceID returns "" when no id is stored or when it was stored under another app
            // version; either case starts a new registration.
            if (deviceID.isEmpty()) {
                registerInBackground();
            }
        } else {
            Log.i(TAG, "No valid Google Play Services APK found.");
        }

	    // create google api client for weartech
	    if (googleApiClient == null) {
		    // Created once per activity instance. onConnected fires later when the asynchronous
		    // connect succeeds, and it adds the message listener.
		    googleApiClient = new GoogleApiClient.Builder(getApplicationContext())
			    .addApi(Wearable.API)
			    .addConnectionCallbacks(this).build();
		    Log.v(TAG, "GoogleApiClient created");
	    }

	    // connect() returns at once; until onConnected runs, a wearable push from updateWidget may
	    // fail and only log a status code.
	    if (!googleApiClient.isConnected()) {
		    googleApiClient.connect();
		    Log.v(TAG, "Connecting to GoogleApiClient...");
	    }

        // launchUrl comes from the Cordova activity configuration.
        loadUrl(launchUrl);

        js = new JsObject(context, appView, this);

        WebView wV = (WebView)appView.getEngine().getView();
        // The page script reaches the bridge under this global name.
        wV.addJavascriptInterface(js, "js_android_interface");

        if (extras != null && extras.containsKey("TransactionId") && extras.containsKey("Category")) {

	        // getBoolean gives false when the extra is missing or not a boolean, so urlSuffix is
	        // always "true" or "false".
	        String urlSuffix = extras.getBoolean("isExternal")?"true":"false";
	        js.setTransactionDetail(extras.getString("TransactionId"), extras.getString("Category"), urlSuffix);
        }
    }

	/**
	 * True for every key except "OFF" in any case; a null key also counts as on.
	 */
	private boolean isApsalarOn() {
		return !APSALAR_OFF.equalsIgnoreCase(apsalarApiKey);
	}

	/**
	 * Returns true only when Play services report SUCCESS. A recoverable error shows the system
	 * dialog, and an unrecoverable one finishes the activity; both return false.
	 */
	private boolean checkPlayServices() {
        boolean res = true;
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, this, CHECK_PLAY_SERVICES).show();
            } else {
                Log.i(TAG, "This device is not supported.");
                finish();
            }
            res = false;
        }
        return res;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rechecks each time the activity resumes so a fixed install clears the dialog; the result
        // is not used here.
        checkPlayServices();

        // Logs 'install' and 'app activate' App Events.
        AppEventsLogger.activateApp(context, fbAppId);
    }

	/**
	 * Ensures the JS bridge exists, then refreshes the widgets and wearable. It runs after every
	 * new intent.
	 */
	private void saveHealthStats() {
        // register the JS interface if it is missing
        if (js == null) {
            js = new JsObject(context, appView, this);
            WebView wV = (WebView) appView.getEngine().getView();
            wV.addJavascriptInterface(js, "js_android_interface");
        }
        updateWidget();
    }

	// GCM
	public static final int CHECK_PLAY_SERVICES = 1;
	/**
	 * GCM client and registration id; the id is also written from the background task in
	 * registerInBackground.
	 */
	GoogleCloudMessaging gcm;
	String deviceID;

	/**
	 * Registers on an AsyncTask thread because gcm.register blocks on the network.
	 */
	private void registerInBackground() {
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				String msg = "";
				try {
					if (gcm == null) {
						gcm = GoogleCloudMessaging.getInstance(Moven.context);
					}
					String GCM_ID = getResources().getString(R.string.gcmId);
					// On success the id is stored with the current versionCode. On IOException
					// nothing is stored, so the next launch finds no id and tries again.
					deviceID = gcm.register(GCM_ID);
					storeDeviceID(Moven.context, deviceID);
				} catch (IOException ex) {
					msg = "Error :" + ex.getMessage();
				}
				return msg;
			}
		}.execute(null, null, null);
	}

    /**
     * Returns versionCode, the integer that getDeviceID compares to decide whether a stored id is
     * still valid.
     */
    private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

	/**
	 * A separate file named after the class's simple name, "Moven".
	 */
	private SharedPreferences getGcmPreferences(Context context) {
		return this.getSharedPreferences(Moven.class.getSimpleName(), Context.MODE_PRIVATE);
	}

	/**
	 * Stores the id together with the versionCode it was registered under.
	 */
	private void storeDeviceID(Context context, String token) {
		final SharedPreferences prefs = getGcmPreferences(context);
		int appVersion = getAppVersion(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(PROP_DEVICE_ID, token);
		editor.putInt(PROP_APP_VERSION, appVersion);
		editor.apply();
	}

	/**
	 * Public wrapper that loads a URL through the Cordova base class.
	 */
	public void gotoURL(String url) {
		super.loadUrl(url);
	}

	/**
	 * Returns the stored GCM id, or "" when none is stored or the app version changed. The read
	 * default of Integer.MIN_VALUE never matches a real versionCode.
	 */
	public String getDeviceID(Context context) {
		final SharedPreferences prefs = getGcmPreferences(context);
		String deviceID = prefs.getString(PROP_DEVICE_ID, "");
		if (deviceID.isEmpty()) {
			Log.i(TAG, "Device not found.");
			return "";
		}
		// Check if app was updated; if so, it must clear the registration ID
		// since the existing regID is not guaranteed to work with the new
		// app version.
		int registeredVersion = prefs.getInt(PROP_APP_VERSION, Integer.MIN_VALUE);
		// Example: an id stored under version 12 and read after an update to 13 gives "", so
		// onCreate registers again.
		int currentVersion = getAppVersion(context);
		if (registeredVersion != currentVersion) {
			Log.i(TAG, "App version changed.");
			return "";
		} else {
			Log.i(TAG, "Device found.");
			return deviceID;
		}
	}

	/**
	 * Any exception from the Apsalar unregister is swallowed so that teardown always reaches the
	 * wearable cleanup and super.onDestroy.
	 */
	@Override
	public void onDestroy() {

        try {
            if (isApsalarOn()) {
                Apsalar.unregisterApsalarReceiver();
            }
        } catch (Exception e) {
            // ignore
        }

		// The listener is removed while the client still exists, then the client is disconnected.
		if (googleApiClient != null) {
			Wearable.MessageApi.removeListener(googleApiClient, this);
			googleApiClient.disconnect();
		}

		super.onDestroy();
	}

/**
 *  Notifications GCM ************************************
 */
	@Override
	public void onNewIntent(Intent intent) {
		// Handles intents delivered to the running activity: a notification payload, or a
		// transaction routed to the wearable or to the page. saveHealthStats and super then run in
		// every case.
		if (intent != null) {
			Bundle extras = intent.getExtras();
			// Both keys are needed: the payload is passed to the page and the id names the shown
			// notification to cancel.
			if (extras != null && extras.containsKey("Notification") && extras.containsKey("NotificationId")) {
				// The payload goes in as a quoted string and is parsed as JSON, so it is data, never script;
				// '%' is escaped because a javascript: URL is percent-decoded before it runs.
				String js = String.format("javascript: navigator.pushNotification.notificationCallback(JSON.parse(%s))",
						JSONObject.quote(extras.getString("Notification")).replace("%", "%25"));
				WebView wV = (WebView) appView.getEngine().getView();
				// JavaScript is enabled before the javascript: URL is loaded, since such a URL
				// only runs when script is on.
				wV.getSettings().setJavaScriptEnabled(true);
				appView.loadUrl(js);

				// Notification was tapped, so clear the notification
				NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				// Cancels by the tag from the extras plus the fixed id from MovenNotifier, so only
				// that one notification is removed.
				notificationManager.cancel(extras.getString("NotificationId"), MovenNotifier.NOTIFICATION_ID);
			} else if (extras != null && extras.containsKey("TransactionId") && extras.containsKey("Category")) {
				final String transactionId = extras.getString("TransactionId");

				// When the intent carries a "wearable" key, the id goes to the watch instead of
				// the page.
				if (extras.containsKey("wearable")) {
					new Thread(new Runnable() {
						public void run() {
							// Blocking await, so it runs on a new thread. With no connected nodes
							// the loop sends nothing.
							NodeApi.GetConnectedNodesResult nodes = Wearable.NodeApi.getConnectedNodes(googleApiClient).await();
							for (Node node : nodes.getNodes()) {
								// Each node gets the transaction id as bytes on the shared message
								// path; the results are only logged.
								Wearable.MessageApi.sendMessage(googleApiClient, node.getId(), MESSAGE_PATH, transactionId.getBytes())
										.setResultCallback(new ResultCallback<MessageApi.SendMessageResult>() {
											@Override
											public void onResult(MessageApi.SendMessageResult sendMessageResult) {
												if (!sendMessageResult.getStatus().isSuccess()) {
													Log.v(TAG, "Message send failed");
												} else {
													Log.v(TAG, "Message send success");
												}
											}
										});
							}
						}
					}).start();
				} else {
	                // Only the value "true" counts: a boolean true or the string "true" gives
	                // "true"; a missing extra gives "null" and thus "false".
	                String urlSuffix = "true".equals(String.valueOf(extras.get("isExternal")))?"true":"false";
	                // escape the values so they stay inside the quoted JS strings, also after the
	                // javascript: URL is percent-decoded
	                String transactionIdValue = String.valueOf(extras.get("TransactionId")).replace("\\", "\\\\").replace("'", "\\'").replace("%", "%25");
	                String categoryValue = String.valueOf(extras.get("Category")).replace("\\", "\\\\").replace("'", "\\'").replace("%", "%25");
                    // Example: id O'Brien and tag 50% become O\'Brien and 50%25; after
                    // percent-decoding the page sees the id O'Brien and the tag 50%.
                    String js = String.format("javascript: document.dispatchEvent(new CustomEvent('navigateURL', { detail:{id:'%s', tag:'%s', isExternal: %s}}));", transactionIdValue, categoryValue, urlSuffix);

                     WebView wV = (WebView) appView.getEngine().getView();
	                 wV.getSettings().setJavaScriptEnabled(true);
	                 appView.loadUrl(js);
	            }
			}
		}
		// Runs even for a null intent or one without any known extras.
		saveHealthStats();

		super.onNewIntent(intent);
	}

	/**
	 *  Wearable ************************************
 	 */

	private GoogleApiClient googleApiClient;
	@Override
	public void onMessageReceived(MessageEvent messageEvent) {

	}

	@Override
	public void onConnected(Bundle bundle) {
		// Adds the message listener and pushes a wearable update now that the client is connected.
		Wearable.MessageApi.addListener(googleApiClient, this);
		updateWearable();
	}

	@Override
	public void onConnectionSuspended(int i) {

	}

	/**
	 * Opens Venmo, or its Play Store page if it is not installed.
	 */
	public void launchVenmo() {
		// target the Venmo URL activity
		// set action viewing URIs
		Intent venmoIntent = new Intent();
		// An explicit component with a VIEW action. The install check and the resolveActivity
		// check both have to pass before it is started.
		venmoIntent.setComponent(new ComponentName("com.venmo", "com.venmo.web.VenmoURLActivity"));
		venmoIntent.setAction("android.intent.action.VIEW");

		// try to launch venmo app. If not installed, launch the Play Store to install it
		try
		{
			// package manager and string to hold android apps
			PackageManager pm = getPackageManager();
			String venmoPackageString = "com.venmo";

			// throws exception if the venmo application is not found
			pm.getPackageInfo(venmoPackageString, PackageManager.GET_ACTIVITIES);

			// app is installed, if it lives in packagemanager
			if (venmoIntent.resolveActivity(getPackageManager()) != null) {
				// resolveActivity can fail even with the package installed, for example when that
				// activity is missing; the store page opens instead.
				startActivity(venmoIntent);
			}
			else {
				// launch the play store
				Intent launchStore = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.venmo"));
				// Opens the app-store URI. If no app handles it, the ActivityNotFoundException is
				// caught below and the https page opens instead.
				startActivity(launchStore);
			}
		}
		catch (PackageManager.NameNotFoundException | ActivityNotFoundException e){
			// throws exception if target application
			// 		(com.venmo) is not installed
			Intent launchStore = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.venmo"));
			// Covers both the package not being installed and any launch above that finds no
			// activity.
			startActivity(launchStore);
		}
	}


	/**
	 * Opens PayPal, or its Play Store page if it is not installed.
	 */
	public void launchPayPal() {
		// target the PayPal startup activity
		// set action viewing URIs
		Intent paypalIntent = new Intent();

		// Same install-then-resolve sequence as launchVenmo, with the same two store fallbacks.
		paypalIntent.setComponent(new ComponentName("com.paypal.android.p2pmobile",
				"com.paypal.android.p2pmobile.startup.activities.StartupActivity"));
		paypalIntent.setAction("android.intent.action.VIEW");

		// try to launch PayPal app. If not installed, launch the Play Store to install it
		try
		{
			// package manager
			PackageManager pm = getPackageManager();

			// string pointing to PayPal package name
			String paypalPackageString = "com.paypal.android.p2pmobile";

			// throws exception if the PayPal application is not found
			pm.getPackageInfo(paypalPackageString, PackageManager.GET_ACTIVITIES);

			// app is installed, if it lives in packagemanager
			if (paypalIntent.resolveActivity(getPackageManager()) != null) {
				startActivity(paypalIntent);
			}
			else {
				// launch the play store
				Intent paypalLaunchStore = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.paypal.android.p2pmobile"));
				startActivity(paypalLaunchStore);
			}
		}
		catch (PackageManager.NameNotFoundException | ActivityNotFoundException e){
			// throws exception if target application
			// 		(com.paypal.android.p2pmobile) is not installed
			Intent paypalLaunchStore = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.paypal.android.p2pmobile"));
			startActivity(paypalLaunchStore);
		}
	}

	/**
	 * Opens Android Pay, or its Play Store page if it is not installed.
	 */
	public void launchAndroidPay() {
		// target the Android Pay card list activity
		Intent androidPayIntent = new Intent();
		// No action is set here; the explicit component alone picks the activity.
		androidPayIntent.setComponent(new ComponentName("com.google.android.apps.walletnfcrel",
				"com.google.commerce.tapandpay.android.cardlist.CardListActivity"));

		// try to launch Android Pay
		try
		{
			// package manager
			PackageManager pm = getPackageManager();

			// string pointing to Android Pay package name
			String androidPayPackageString = "com.google.android.apps.walletnfcrel";

			// throws exception if the Android Pay application is not found
			pm.getPackageInfo(androidPayPackageString, PackageManager.GET_ACTIVITIES);

			// app is installed, if it lives in packagemanager
			if (androidPayIntent.resolveActivity(getPackageManager()) != null) {
				startActivity(androidPayIntent);
			}
			else {
				// launch the play store
				Intent androidPayLaunchStore = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.apps.walletnfcrel&hl=en"));
				startActivity(androidPayLaunchStore);
			}
		}
		catch (PackageManager.NameNotFoundException e){
			// throws exception if target application
			// 		(com.google.android.apps.walletnfcrel) is not installed
			Intent androidPayLaunchStore = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.apps.walletnfcrel&hl=en"));
			// Only NameNotFoundException is caught here, so an ActivityNotFoundException from
			// startActivity reaches the caller.
			startActivity(androidPayLaunchStore);
		}
	}

	/**
	 * Same explicit-component launch as launchAndroidPay, with the https store page as the
	 * fallback in both failure paths.
	 */
	public void launchSamsungPay() {
		// com.samsung.android.spay
		Intent samsungPayIntent = new Intent();
		samsungPayIntent.setComponent(new ComponentName("com.samsung.android.spay",
				"com.samsung.android.spay.ui.SpayMainActivity"));

		// try to launch Samsung Pay
		try
		{
			// package manager
			PackageManager pm = getPackageManager();

			// string pointing to Samsung Pay package name
			String samsungPayPackageString = "com.samsung.android.spay";

			// throws exception if the Samsung Pay application is not found
			pm.getPackageInfo(samsungPayPackageString, PackageManager.GET_ACTIVITIES);

			// app is installed, if it lives in packagemanager
			if (samsungPayIntent.resolveActivity(getPackageManager()) != null) {
				startActivity(samsungPayIntent);
			}
			else {
				// launch the play store
				Intent samsungPayLaunchStore = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.samsung.android.spay&hl=en"));
				startActivity(samsungPayLaunchStore);
			}
		}
		catch (PackageManager.NameNotFoundException e){
			// throws exception if target application
			// 		(com.samsung.android.spay) is not installed
			Intent samsungPayLaunchStore = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.samsung.android.spay&hl=en"));
			// As in launchAndroidPay, an ActivityNotFoundException is not caught by this method.
			startActivity(samsungPayLaunchStore);
		}
	}
}
