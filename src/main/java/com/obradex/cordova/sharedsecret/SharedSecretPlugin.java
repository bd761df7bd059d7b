package com.obradex.cordova.sharedsecret;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class SharedSecretPlugin extends CordovaPlugin {

    private static final String LOG_TAG = "SharedSecretPlugin";

    @Override
    public boolean execute(final String action, final JSONArray args, final CallbackContext callbackContext) throws JSONException {
        //We do not block the UI thread.
        //Therefore it is executed asynchronously.
        cordova.getThreadPool().execute(new Runnable() {
            public void run() {
                try {
                    executeLow(action, args, callbackContext);
                } catch (JSONException je) {
                    // A missing or non-string argument makes args.getString throw JSONException,
                    // which ends up here as an error callback rather than escaping the worker
                    // thread.
                    Log.e(LOG_TAG, je.getMessage());
                    callbackContext.error(je.getMessage());
                }
            }
        });

        //We execute asynchronously the actual process
        //and we always return true
        return true;
    }

    private void executeLow(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        Log.d(LOG_TAG, "executeLow action " + action + "!");
        
        // Arguments are positional: 0 is the provider authority, 1 the service path segment, 2 the
        // key, and for setSecret 3 the new value.
        if( action.equals( "getSecret" ) ) {
            getSecret( args.getString(0), args.getString(1), args.getString(2), false, callbackContext );
        }
        else if( action.equals( "getSecretOnce" ) ) {
            getSecret( args.getString(0), args.getString(1), args.getString(2), true, callbackContext );
        }
        else if( action.equals( "setSecret" ) ) {
            setSecret( args.getString(0), args.getString(1), args.getString(2), args.getString(3), callbackContext );
        }
        else
            callbackContext.error( "Unknown method" );
    }
    
    /**
     * With clearSecret true the read is destructive: an existing row is deleted after it is read,
     * and a missing one is left alone.
     */
    private void getSecret( String shared, String service, String key, Boolean clearSecret, CallbackContext callbackContext ) {

        if( shared == null || shared.length() == 0 )
            callbackContext.error( "shared cannot be empty" );
        else if( service == null || service.length() == 0 )
            callbackContext.error( "service cannot be empty" );
        else if( key == null || key.length() == 0 )
            callbackContext.error( "key cannot be empty" );
        else {
            Uri uri = new Uri.Builder()
            .scheme(ContentResolver.SCHEME_CONTENT )
            .authority( shared )
            .appendPath( service )
            .build();

            ContentResolver cr = cordova.getActivity().getContentResolver();

            String current = getValue( cr, uri, key );
            
            // Clearing runs after the read, so the caller still gets the old value even though the
            // row is gone.
            if( clearSecret )
            	updateValue( cr, uri, key, "", current );
            // Null means the query returned no cursor or no row; both are reported to the caller
            // as "".
            if( current == null )
                current = "";
            callbackContext.success( current );
        }
    }
    
    /**
     * The result is the previous value, not the new one, and an empty value deletes the key.
     */
    private void setSecret( String shared, String service, String key, String value, CallbackContext callbackContext ) {

        if( shared == null || shared.length() == 0 )
            callbackContext.error( "shared cannot be empty" );
        else if( service == null || service.length() == 0 )
            callbackContext.error( "service cannot be empty" );
        else if( key == null || key.length() == 0 )
            callbackContext.error( "key cannot be empty" );
        else {
            Uri uri = new Uri.Builder()
            .scheme(ContentResolver.SCHEME_CONTENT )
            .authority( shared )
            .appendPath( service )
            .build();

            ContentResolver cr = cordova.getActivity().getContentResolver();

            // Reading first lets updateValue choose between insert, update, delete and doing
            // nothing.
            String current = getValue( cr, uri, key );
            updateValue( cr, uri, key, value, current );
            
            if( current == null )
                current = "";
            callbackContext.success( current );
        }
    }
    
    /**
     * Returns the value column of the first matching row, or null when the cursor is null or
     * empty; the key is bound through "?" rather than spliced into the selection.
     */
    private String getValue( ContentResolver cr, Uri uri, String key ) {
        String value = null;
  
        Log.d(LOG_TAG, "Looking for '" + key + "'" );
        
        Cursor theCursor = cr.query( uri, new String[] { "value" }, "key = ?", new String[] { key }, null);
        if( theCursor == null )
        	Log.d(LOG_TAG, "Error looking for find key '" + key + "'");
        else if( theCursor.getCount() < 1 ) {
        	Log.d(LOG_TAG, "No key ''" + key + "'" );
        	theCursor.close();
        }
        else {
        	// A fresh cursor sits before the first row, so one moveToNext lands on it; any further
        	// rows are ignored.
        	theCursor.moveToNext();
        	value = theCursor.getString(0);
        	theCursor.close();
        }
        
        return value;
    }
    
    /**
     * Current null with a non-empty value inserts, current null with an empty value does nothing,
     * current present with an empty or null value deletes, an equal value does nothing, and
     * anything else updates; for example current "x" and value "" deletes the row.
     */
    private void updateValue( ContentResolver cr, Uri uri, String key, String value, String current ) {
        
        if( current == null ) {
			if( value != null && value.length() > 0 ) {
				Log.d(LOG_TAG, "Inserting key '" + key + "'");
		        ContentValues cv = new ContentValues();
		        cv.put("key", key );
		        cv.put("value", value );
		        cr.insert( uri, cv );
			}
			else {
				Log.d(LOG_TAG, "No need to delete key '" + key + "'");
			}
        }
        else {
			if( value == null || value.length() == 0 ) {
				Log.d(LOG_TAG, "Deleting key '" + key + "'");
				cr.delete( uri, "key = ?", new String[] { key } );
			}
			else if( current.equals( value ) ) {
				Log.d(LOG_TAG, "No update required for key '" + key + "'" );
			}
			else {
				Log.d(LOG_TAG, "Updating key '" + key + "'");
		        ContentValues cv = new ContentValues();
		        cv.put("key", key );
		        cv.put("value", value );
		        // No selection is passed; the provider in SharedSecretProvider picks the row by
		        // the "key" entry in the values instead.
		        cr.update( uri, cv, null, null );
			}
        }
    }
 }
