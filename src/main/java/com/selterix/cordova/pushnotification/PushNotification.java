package com.selterix.cordova.pushnotification;

import android.app.NotificationManager;
import android.content.Context;

import com.selterix.moven.Moven;
import com.selterix.moven.MovenNotificationManager;
import com.selterix.moven.MovenPushNotificationIntentService;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Plugin is responsible for getting push notifications from Moven and forward them to mobile app.
 * Uses MovenNotificationManager to get pending Moven notifications.
 */

public class PushNotification extends CordovaPlugin {
    /**
     * Shared singleton instance, so notifications queued elsewhere through getInstance() before
     * this plugin is used are still returned here.
     */
    MovenNotificationManager notifications = MovenNotificationManager.getInstance();

    /**
     * Overridden execute method
     *
     * @param action          name of the requested action
     * @param args            JSONArray with optional parameters
     * @param callbackContext interface for proper feedback
     * @return True when plugin consumed the action, otherwise False.
     */
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        // Unknown actions fall through to false, which tells Cordova the action was not handled.
        // Each handler answers the callback itself.
        return "registerDevice".equals(action) ? registerDevice(args, callbackContext) :
                "setApplicationIconBadgeNumber".equals(action) ? setApplicationIconBadgeNumber(args, callbackContext) :
                        "getPendingNotifications".equals(action) ? getPendingNotifications(args, callbackContext)
                                : false;
    }

    /**
     * Retrieves the device token from Moven
     *
     * @param args            JSONArray with optional parameters
     * @param callbackContext interface for proper feedback
     * @return True when plugin consumed the action, otherwise False
     */
    private boolean registerDevice(JSONArray args, CallbackContext callbackContext) {
        boolean returnValue = false;
        // The cast requires the hosting activity to be a Moven; any other activity throws
        // ClassCastException here.
        Moven activity = (Moven) cordova.getActivity();
        String deviceToken = activity.getDeviceID(activity.getApplicationContext());
        // A null token is answered with an error and the method returns false. A JSON failure is
        // also answered with an error, so the callback is answered exactly once on every path.
        if (deviceToken != null) {
            try {
                callbackContext.success(new JSONObject().put("deviceToken", deviceToken));
                returnValue = true;
            } catch (JSONException e) {
                callbackContext.error(e.getMessage());
            }
        } else {
            callbackContext.error("No device token");
        }
        return returnValue;
    }

    /**
     * Not implemented; always reports success.
     *
     * @param args            JSONArray with optional parameters
     * @param callbackContext interface for proper feedback
     * @return Returns True always
     */
    private boolean setApplicationIconBadgeNumber(JSONArray args, CallbackContext callbackContext) {
        callbackContext.success();
        return true;
    }

    /* Cancels notification - it will not be displayed in notification bar box.
    *  @param  txnId    Transaction ID
    */
    private void markNotificationRead(String txnId) {
        // Cancels by tag plus NOTIFICATION_ID. Only a notification posted under this transaction
        // id as its tag is removed.
        NotificationManager mNotificationManager = (NotificationManager) cordova.getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.cancel(txnId, MovenPushNotificationIntentService.NOTIFICATION_ID);
    }

    /**
     * Returns the latest pending notification stored in MovenNotificationManager
     * and marks it as read when it is a transaction notification.
     *
     * @param args            JSONArray with optional parameters
     * @param callbackContext interface for proper feedback
     */
    private boolean getPendingNotifications(JSONArray args, CallbackContext callbackContext) {
        // Popping removes the notification, so each one is handed out only once. If anything below
        // throws, it is still gone from the stack.
        String notificationString = notifications.getPendingNotification();
        // The single string is wrapped in an array, so "{...}" becomes { "notifications": [{...}]
        // } and an empty string becomes an empty array. The caller always gets the same shape.
        String notificationsString = "{ \"notifications\": [" + notificationString + "] }";
        boolean returnValue;
        try {
            // Parsing happens before the length check, so malformed pending text ends in the error
            // callback and is not returned.
            JSONObject jsonNotifications = new JSONObject(notificationsString);
            if (notificationString.length() > 0) {
                JSONObject jsonNotification = new JSONObject(notificationString);
                // A notification without notificationType throws JSONException and is reported as
                // an error. So does a transaction without txn or its "i" field.
                if ((jsonNotification != null) && ("transaction".equals(jsonNotification.getString("notificationType")))) {
                    JSONObject txn = jsonNotification.getJSONObject("txn");
                    if (txn != null) {
                        markNotificationRead(txn.getString("i"));
                    }
                }
            }
            // The wrapping object is sent whether it holds zero notifications or one.
            callbackContext.success(jsonNotifications);
            returnValue = true;
        } catch (Exception e) {
            callbackContext.error(e.getMessage());
            returnValue = false;
        }
        return returnValue;
    }
}
