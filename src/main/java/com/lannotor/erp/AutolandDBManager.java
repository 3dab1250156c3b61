/*
 * Stores usage counts for behaviors in the behavior table of an AutolandDBHelper database.
 * addBehavior looks up rows with the same group, name and path through getBehavior. It then either
 * raises the first match's counter by one and stamps update_time, or inserts a new row with
 * counter 1 and both timestamps set to now. getBehavior also serves plain reads and returns every
 * row, ordered by group, when given null. The database is opened in the constructor and fetched
 * again from the helper on each call.
 */
package com.lannotor.erp;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteCantOpenDatabaseException;
import android.database.sqlite.SQLiteDatabase;

import com.lannotor.erp.BehaviorInfo.BehaviorInfoEntry;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class AutolandDBManager {
	private AutolandDBHelper helper = null;
	private SQLiteDatabase db = null;
	
	/**
	 * Getting the writable database here opens or creates the file at once, so open failures
	 * surface from the constructor.
	 */
	public AutolandDBManager(Context context, String dbName) throws SQLiteCantOpenDatabaseException {
		this.helper = new AutolandDBHelper(context, dbName);
		this.db = this.helper.getWritableDatabase();
	}

	/**
	 * The helper is not cleared, so later calls ask it for a database again.
	 */
	public void close() {
    	if (this.helper != null) this.helper.close();
    }
	
	public boolean addBehavior(BehaviorInfo behavior) {
		// Returns false only for a null behavior or a missing helper; the results of update and
		// insert are not checked.
		if (behavior == null || this.helper == null) return false;
		
		this.db = this.helper.getWritableDatabase();
		List<BehaviorInfo> behaviors = getBehavior(behavior);
		
		ContentValues values = new ContentValues();
		String timestamp = (new SimpleDateFormat(AutolandDBHelper.DATE_FORMAT)).format(new Date());
		// Matching uses bgroup, name and path only, so a repeated call stores neither its
		// description nor its active value; a row with counter 4 becomes 5.
		if (behaviors.size() > 0) {
			BehaviorInfo existing = behaviors.get(0);
			// Item has already existed, just increase counter
			values.put(BehaviorInfoEntry.COLNAME_COUNTER, existing.counter+1);
			values.put(BehaviorInfoEntry.COLNAME_UPDATE_TIME, timestamp);
			// The WHERE clause matches every row with the same key, so any duplicate rows all get
			// the first row's counter plus one.
			this.db.update(BehaviorInfoEntry.TABLE_NAME, values, 
					String.format("%s = ? AND %s = ? AND %s = ?", 
							BehaviorInfoEntry.COLNAME_BGROUP, BehaviorInfoEntry.COLNAME_NAME, BehaviorInfoEntry.COLNAME_PATH), 
					new String[]{Integer.toString(existing.bgroup), existing.name, existing.path});
		} else {
			// Item has not existed, then create a new item
			values.put(BehaviorInfoEntry.COLNAME_BGROUP, behavior.bgroup);
			values.put(BehaviorInfoEntry.COLNAME_NAME, behavior.name);
			values.put(BehaviorInfoEntry.COLNAME_PATH, behavior.path);
			values.put(BehaviorInfoEntry.COLNAME_DESCRIPTION, behavior.description);
			values.put(BehaviorInfoEntry.COLNAME_COUNTER, 1);
			values.put(BehaviorInfoEntry.COLNAME_ACTIVE, behavior.active);
			values.put(BehaviorInfoEntry.COLNAME_INSERT_TIME, timestamp);
			values.put(BehaviorInfoEntry.COLNAME_UPDATE_TIME, timestamp);
			this.db.insert(BehaviorInfoEntry.TABLE_NAME, null, values);
		}
		return true;
	}
	
	public List<BehaviorInfo> getBehavior(BehaviorInfo behavior) {
		List<BehaviorInfo> behaviors = new ArrayList<BehaviorInfo>();
		if (this.helper == null) return behaviors;
		
		this.db = this.helper.getReadableDatabase();
		String[] selectionArgs = null;
		String  selection = null;

		// A null behavior selects all rows; otherwise all three key fields must match exactly.
		if (behavior != null) {
			selection    = String.format("%s = ? AND %s = ? AND %s = ?", BehaviorInfoEntry.COLNAME_BGROUP, BehaviorInfoEntry.COLNAME_NAME, BehaviorInfoEntry.COLNAME_PATH);
			selectionArgs = new String[]{Integer.toString(behavior.bgroup), behavior.name, behavior.path};
		}
		
		// Only five columns are read, so _ID, active and the timestamps of each result keep their
		// constructor values.
		Cursor cursor = this.db.query(false, BehaviorInfoEntry.TABLE_NAME, 
                new String[]{
									BehaviorInfoEntry.COLNAME_BGROUP,
									BehaviorInfoEntry.COLNAME_NAME,
									BehaviorInfoEntry.COLNAME_PATH,
									BehaviorInfoEntry.COLNAME_DESCRIPTION,
									BehaviorInfoEntry.COLNAME_COUNTER
								}, 
                selection, selectionArgs, null, null, BehaviorInfoEntry.COLNAME_BGROUP, null);
		
		while (cursor.moveToNext()) {
			BehaviorInfo entry = new BehaviorInfo();
			entry.bgroup       = cursor.getInt(0);
			entry.name         = cursor.getString(1);
			entry.path         = cursor.getString(2);
			entry.description  = cursor.getString(3);
			entry.counter      = cursor.getInt(4);
			behaviors.add(entry);
		}
		
		cursor.close();

    	return behaviors;
	}
}
