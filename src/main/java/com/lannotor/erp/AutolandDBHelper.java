/*
 * Opens a SQLite database file under the external storage directory in the Autoland.ErpDir folder
 * and creates its behavior table there. The constructor builds the full path, so the helper uses
 * that file rather than app-private storage. AutolandDBManager opens it through
 * getWritableDatabase or getReadableDatabase, which call onCreate for a new file or onUpgrade when
 * DATABASE_VERSION rises, as SQLiteOpenHelper does.
 */
package com.lannotor.erp;

import android.content.Context;
import android.database.sqlite.SQLiteCantOpenDatabaseException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;

import com.lannotor.Autoland;
import com.lannotor.Common;
import com.lannotor.erp.BehaviorInfo.BehaviorInfoEntry;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class AutolandDBHelper extends SQLiteOpenHelper {
	public static final int DATABASE_VERSION = 1;
	public static final String DATABASE_NAME = "AutolandDb.db";
	/**
	 * Format of the timestamp text that AutolandDBManager writes to the time columns.
	 */
	public static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
	private String TAG = "AutolandDBHelper";
	private Context context;
	private static final String TYPE_TEXT = " TEXT";
	private static final String TYPE_INTEGER = " INTEGER";
	private static final String TYPE_BLOB = " BLOB";
	private static final String COMMA_SEP = ",";
	/**
	 * Combined with TYPE_INTEGER this makes _ID an INTEGER PRIMARY KEY AUTOINCREMENT column.
	 */
	private static final String _ID_DEFINE = " PRIMARY KEY AUTOINCREMENT NOT NULL";
	
	private static final String SQL_CREATE_BEHAVIOR =
			"CREATE TABLE IF NOT EXISTS " + BehaviorInfoEntry.TABLE_NAME + " (" +
					BehaviorInfoEntry._ID + TYPE_INTEGER + _ID_DEFINE + COMMA_SEP +
					BehaviorInfoEntry.COLNAME_BGROUP + TYPE_TEXT + COMMA_SEP +
					BehaviorInfoEntry.COLNAME_NAME + TYPE_TEXT + COMMA_SEP +
					BehaviorInfoEntry.COLNAME_PATH + TYPE_TEXT + COMMA_SEP +
					BehaviorInfoEntry.COLNAME_DESCRIPTION + TYPE_TEXT + COMMA_SEP +
					BehaviorInfoEntry.COLNAME_COUNTER + TYPE_INTEGER + COMMA_SEP +
					BehaviorInfoEntry.COLNAME_ACTIVE + TYPE_INTEGER + COMMA_SEP +
					BehaviorInfoEntry.COLNAME_INSERT_TIME + TYPE_TEXT + COMMA_SEP +
					BehaviorInfoEntry.COLNAME_UPDATE_TIME + TYPE_TEXT + " )";

	/**
	 * A null or empty dbName falls back to DATABASE_NAME; otherwise ".db" is appended, so "shop"
	 * becomes the file shop.db inside ErpDir on external storage.
	 */
	public AutolandDBHelper(Context context, String dbName) throws SQLiteCantOpenDatabaseException {
		// parameter of the super call is (Context context, String name, SQLiteDatabase.CursorFactory factory, int version)
		super(context, (new StringBuilder())
				.append((Environment.getExternalStorageDirectory())).append(File.separator)
				.append(Autoland.ErpDir).append(File.separator)
				.append(dbName != null && !dbName.isEmpty() ? String.format("%s.db", dbName) : AutolandDBHelper.DATABASE_NAME).toString(), null, DATABASE_VERSION);
		this.context = context;
	}

	public void onCreate(SQLiteDatabase db) {
        	db.execSQL(SQL_CREATE_BEHAVIOR);
	}
	
	public void backup() {
    	
    }
	
	/**
	 * Runs one step per version from oldVersion up to newVersion inside a single transaction, each
	 * step executing and logging its query list; going from 1 to 3 runs two steps.
	 */
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Common.DebugLog(TAG, "onUpgrade");
		db.beginTransaction();
		while (newVersion > oldVersion) {
			List<String> vtQueries = new ArrayList<String> ();
			StringBuilder msg = new StringBuilder(String.format("[oldVersion: %d]", oldVersion));
			for(String query: vtQueries) {
				msg.append(String.format("\n%s", query));
				db.execSQL(query);
			} //end of for
			Common.DebugLog(TAG, msg.toString());
			oldVersion++;
		} //end of while
		// Marked successful only after every step ran without throwing.
		db.setTransactionSuccessful();
		db.endTransaction();
	}
}
