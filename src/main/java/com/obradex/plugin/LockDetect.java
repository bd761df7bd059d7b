/*
 * Answers "enabled" with "Enabled" when LockType.getCurrent returns 1 and "Disabled" for any other
 * value, and "getDeviceName" with the device model string. Any other action returns false, which
 * Cordova reports to JavaScript as an unknown action.
 */
package com.obradex.plugin;

import android.content.ContentResolver;
import android.os.Build;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class LockDetect extends CordovaPlugin {

	@Override
	public boolean execute(String action, JSONArray data, CallbackContext callbackContext) throws JSONException {

		if (action.equals("enabled")) {
			int secureMode = LockType.getCurrent(getContentResolver());
			if (secureMode == 1) {
				callbackContext.success("Enabled");
			} else  {
				callbackContext.success("Disabled");
			}
			return true;
			
		} else if (action.equals("getDeviceName")) {
			callbackContext.success(Build.MODEL);
			return true;
		} else {
			return false;
		}
	}

	private ContentResolver getContentResolver() {
		return cordova.getActivity().getContentResolver();

	}

}
