/*
 * Stores key/value strings in SQLite, with the URI authority as the database name and the URI path
 * without its leading slash as the table name. Every query, insert, update and delete opens that
 * database through a new DBHelper. The helper makes sure the table exists with a text primary key
 * and a non-null value. Rows are matched by key, and each change notifies observers of the URI.
 */
package com.obradex.cordova.sharedsecret;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.util.Log;

import java.util.HashMap;

public class SharedSecretProvider extends ContentProvider {

    private static final String LOG_TAG = "SharedSecretProvider";
    
    private static HashMap<String, String> sharedSecretMap;
    
    private static final String[] projection = new String[]{"value"};
    
    /**
     * Passed to SQLiteOpenHelper; raising it makes existing databases run onUpgrade, which drops
     * the table.
     */
    static final int DATABASE_VERSION = 1;
    
    /**
     * Replaced on every request, so it only holds the helper for the database used last.
     */
    DBHelper dbHelper;

    public SharedSecretProvider() {
        Log.i( LOG_TAG, "Class loaded " + this.getClass().getName() );
    }
    
    @Override
    public boolean onCreate() {
        Log.i( LOG_TAG, "onCreate()" );
        // Nothing is prepared here because databases are opened per request from the URI.
        return true;
    }
    
    /**
     * getWritableDatabase creates the file if needed and runs onCreate or onOpen, so the table
     * exists before the caller uses it.
     */
    private SQLiteDatabase getDatabase( String databaseName, String tableName )
    {
    	Context context = getContext();
    	dbHelper = new DBHelper( context, databaseName, tableName );
    	SQLiteDatabase database = dbHelper.getWritableDatabase();
    	
    	return database;
    }
    
    private static String quoteIdentifier( String name )
    {
    	// Embedded quotes are doubled and the name is wrapped in quotes, so my"t becomes "my""t"
    	// and is read as one table name.
    	return "\"" + name.replace( "\"", "\"\"" ) + "\"";
    }
    
    /**
     * Used only by insert, to notify observers with a URI that names the new row's key.
     */
    private Uri getContentUri( String shared, String service, String key )
    {
    	String uri = "content://" + shared + "/" + service + "/" + key;
    	return Uri.parse( uri );
    }
    
    @Override
    public Cursor query( Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder )
    {
    	String databaseName = uri.getAuthority();
    	String tableName = uri.getPath().substring( 1 );
    	// The selection string is ignored; the key is taken from the first selection argument, so
    	// callers must supply one.
    	String key = selectionArgs[0];
 	
    	SQLiteDatabase database = getDatabase( databaseName, tableName );
    	
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        queryBuilder.setTables( quoteIdentifier( tableName ) );
        
        Cursor cursor = queryBuilder.query( database, projection, "key=?", new String[]{ key }, null, null, null );
        
        // Lets this cursor be notified when insert, update or delete call notifyChange on the same
        // URI.
        cursor.setNotificationUri( getContext().getContentResolver(), uri );

        return cursor;
    }
    
    @Override
    public Uri insert( Uri uri, ContentValues values )
    {
    	String databaseName = uri.getAuthority();
    	String tableName = uri.getPath().substring( 1 );
    	String key = values.getAsString( "key" );
    	String value = values.getAsString( "value" );
 	
    	SQLiteDatabase database = getDatabase( databaseName, tableName );

    	ContentValues kv = new ContentValues();
    	kv.put("key", key );
    	kv.put("value", value );
    	      
    	long rowID = database.insert( quoteIdentifier( tableName ), "", kv);
    	
    	// SQLiteDatabase.insert returns -1 on failure, for example when the key already exists as
    	// primary key, and that case becomes an SQLException.
    	if( rowID > 0 ) {
	        Uri newUri = getContentUri( databaseName, tableName, key );
	        
	        getContext().getContentResolver().notifyChange( newUri, null );
	        
	        return newUri;
    	}
    	
        throw new SQLException( "Fail to add a new record into " + uri );
    }
    
    @Override
    public int update( Uri uri, ContentValues values, String selection, String[] selectionArgs )
    {
    	String databaseName = uri.getAuthority();
    	String tableName = uri.getPath().substring( 1 );
    	String key = values.getAsString( "key" );
    	String value = values.getAsString( "value" );
 	
    	SQLiteDatabase database = getDatabase( databaseName, tableName );

    	ContentValues kv = new ContentValues();
    	kv.put("key", key );
    	kv.put("value", value );

    	// Selection and selectionArgs are ignored; the row is found by the key inside the values,
    	// and a missing key gives a count of 0 without inserting.
    	int count = database.update( quoteIdentifier( tableName ), kv, "key = ?", new String[]{ key } );
    	
    	Log.d( LOG_TAG, "Update changed " + count + " rows" );
    	
        getContext().getContentResolver().notifyChange( uri, null );
            
    	return count;
    }
    
    @Override
    public int delete( Uri uri, String selection, String[] selectionArgs )
    {
    	String databaseName = uri.getAuthority();
    	String tableName = uri.getPath().substring( 1 );

    	SQLiteDatabase database = getDatabase( databaseName, tableName );
    	
    	// As in query, the key must be the first selection argument.
    	String key = selectionArgs[0];
    	
    	int count = database.delete( quoteIdentifier( tableName ), "key = ?", new String[]{ key } );

        getContext().getContentResolver().notifyChange( uri, null );
            
    	return count;
    }
    
    @Override
    public String getType ( Uri uri ) {
        // Every URI reports the same type regardless of path.
        return "text/plain";
    }
    
    /**
     * One database file can hold many tables, one per service. onCreate runs only when the file is
     * first made, so onOpen adds the table when a later request names a different service.
     */
    private static class DBHelper extends SQLiteOpenHelper {

    	private String databaseName;
    	private String tableName;
    	
    	public DBHelper( Context context, String newDatabaseName, String newTableName )
		{
			super( context, newDatabaseName, null, DATABASE_VERSION, null );
			
			databaseName = newDatabaseName;
			tableName = newTableName;
		}

		@Override
		public void onCreate( SQLiteDatabase db )
		{
	        Log.i( LOG_TAG, "onCreate(db)" );

	        String sql = " CREATE TABLE " + quoteIdentifier( tableName ) +
	                      " (key TEXT PRIMARY KEY, value TEXT NOT NULL);";
	        
			db.execSQL( sql );
		}

		@Override
		public void onOpen( SQLiteDatabase db )
		{
			db.execSQL( " CREATE TABLE IF NOT EXISTS " + quoteIdentifier( tableName ) +
			            " (key TEXT PRIMARY KEY, value TEXT NOT NULL);" );
		}

		@Override
		public void onUpgrade( SQLiteDatabase db, int oldVersion, int newVersion )
		{
			// Upgrading drops only the current table and recreates it empty, so its stored secrets
			// are lost.
			Log.w( DBHelper.class.getName(), "Upgrading database from version " + oldVersion + " to " + newVersion + ". Old data will be destroyed" );
        
    		db.execSQL( "DROP TABLE IF EXISTS " + quoteIdentifier( tableName ) );
    		onCreate( db );
		}
    }
}
