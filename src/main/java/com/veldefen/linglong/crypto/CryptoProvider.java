/*
 * Exposes one SQLite table, keymap in crypto.db with the columns _id and publickey, as a content
 * provider under the authority secretkey. Insert, query, update and delete all act on that table
 * using only the caller's selection and values, and the uri path does not pick rows. Writes that
 * change at least one row send a change notification. Each database call goes through
 * NBSSQLiteInstrumentation whenever the database handle is non-null.
 */
package com.veldefen.linglong.crypto;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.util.Log;

import com.networkbench.agent.impl.instrumentation.NBSSQLiteInstrumentation;

public class CryptoProvider extends ContentProvider {
    public static final String TAG = "CryptoProvider";
    /**
     * getType returns this for every uri, whatever its path.
     */
    private static final String VND_ANDROID_DIR_SMS = "vnd.android.cursor.item/publickey";
    public static final String AUTHORITY = "secretkey";
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY);
    public static final String TABLE_KEYMAP = "keymap";
    
    private SQLiteOpenHelper dbHelper;

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
        int count = db instanceof SQLiteDatabase
                ? NBSSQLiteInstrumentation.delete(db, TABLE_KEYMAP, selection, selectionArgs)  : db.delete(TABLE_KEYMAP, selection, selectionArgs);
        // Listeners are notified only when rows were actually removed. A selection that matches
        // nothing returns 0 and sends no notification.
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
	}

	@Override
	public String getType(Uri uri) {
		return VND_ANDROID_DIR_SMS;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
        long rowId = db instanceof SQLiteDatabase
                ? NBSSQLiteInstrumentation.insert(db, TABLE_KEYMAP, null, values) : db.insert(TABLE_KEYMAP, null, values);
        // SQLite insert returns -1 on failure. On success it returns the row id, which equals _id
        // because _id is an INTEGER PRIMARY KEY, so _id 42 yields CONTENT_URI followed by /42.
        if (rowId > 0) {
            Uri newUri = Uri.parse(CONTENT_URI + "/" + rowId);
            getContext().getContentResolver().notifyChange(newUri, null);
            return newUri;
        } else {
            Log.e(TAG, "insert: failed! " + values.toString());
        }
        return null;
	}

	@Override
	public boolean onCreate() {
		// Only builds the helper here. The database file is opened or created on the first
		// getReadableDatabase or getWritableDatabase call.
		dbHelper = new KeyMapDatabaseHelper(getContext());
        return false;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor ret = db instanceof SQLiteDatabase
                ? NBSSQLiteInstrumentation.query(db, TABLE_KEYMAP, projection, selection, selectionArgs, null, null, sortOrder): db.query(TABLE_KEYMAP, projection, selection, selectionArgs, null, null, sortOrder);
        // Lets observers of the returned cursor hear about changes notified under a URI built from
        // the provider's base URI.
        ret.setNotificationUri(getContext().getContentResolver(), Uri.withAppendedPath(CONTENT_URI, ""));
        return ret;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
        int count = db instanceof SQLiteDatabase
                ? NBSSQLiteInstrumentation.update(db, TABLE_KEYMAP, values, selection, selectionArgs) : db.update(TABLE_KEYMAP, values, selection, selectionArgs);
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
	}
	
	/**
	 * Creates and resets the keymap schema. Its onCreate runs only when crypto.db does not exist
	 * yet.
	 */
	public class KeyMapDatabaseHelper extends SQLiteOpenHelper {
        private static final String TAG = "KeyMapDatabaseHelper";
        private static final String DATABASE_NAME = "crypto.db";
        private static final int DATABASE_VERSION = 1;

        private KeyMapDatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            createTables(db);
        }

        /**
         * A file with a higher version than DATABASE_VERSION has its table dropped and rebuilt
         * empty, so opening it does not fail.
         */
        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            dropTable(db);
            onCreate(db);
        }

        private void createTables(SQLiteDatabase db) {
            createTable(db);
        }

        private void createTable(SQLiteDatabase db) {
            if (!(db instanceof SQLiteDatabase))
            {
                db.execSQL("CREATE TABLE " + TABLE_KEYMAP + " (_id INTEGER PRIMARY KEY,publickey TEXT);");
            }else {
                NBSSQLiteInstrumentation.execSQL(db,"CREATE TABLE " + TABLE_KEYMAP + " (_id INTEGER PRIMARY KEY,publickey TEXT);");
            }
        }

        private void dropTable(SQLiteDatabase db) {
            if (!(db instanceof SQLiteDatabase))
            {
                db.execSQL("DROP TABLE IF EXISTS " + TABLE_KEYMAP);
            }else {
                NBSSQLiteInstrumentation.execSQL(db,"DROP TABLE IF EXISTS " + TABLE_KEYMAP);
            }

        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Both branches drop and recreate the table, so any upgrade discards every stored key;
            // the default branch only adds a log line. This runs only once DATABASE_VERSION is
            // raised above the version of an existing file.
            switch (oldVersion) {
                case 1:
                    dropTable(db);
                    createTables(db);
                    break;
                default:
                    Log.e(TAG, "Destroying all old data.");
                    dropTable(db);
                    createTables(db);
                    break;
            }
        }
    }
}
