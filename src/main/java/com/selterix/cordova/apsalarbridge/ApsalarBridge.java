/*
 * Forwards JavaScript calls to the Apsalar analytics SDK. addEvent records an event named by the
 * first argument, and addUserEvent also attaches a "user" attribute from the second. A missing
 * argument makes args.getString throw JSONException, and other actions return false.
 */
package com.selterix.cordova.apsalarbridge;

import com.apsalar.sdk.Apsalar;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class ApsalarBridge extends CordovaPlugin {

    @Override
    public boolean execute(final String action, final JSONArray args, final CallbackContext callbackContext) throws JSONException {
    	String eventName;
    	
    	if( action.equals( "addEvent" ) ) {
    		eventName = args.getString(0);
    		Apsalar.event( eventName );
    		callbackContext.success();
    	}
    	else if( action.equals( "addUserEvent" ) ) {
    		eventName = args.getString(0);
    		String userName = args.getString(1);
    		Apsalar.event( eventName, "user", userName );
    		callbackContext.success();
    	}
        else
        	return false;
            
        return true;
    }
 }
