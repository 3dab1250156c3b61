/*
 * Common fields for stored records: an id, an active flag defaulting to 1, and insert and update
 * times set at creation; BaseEntry names the shared columns.
 */
package com.lannotor.erp;

import android.provider.BaseColumns;

import java.util.Date;

public abstract class BaseProp {
	public long _ID;
	public int active = 1;
	public Date insert_time;
	public Date update_time;

	public BaseProp() {
		this.insert_time = new Date();
        this.update_time = new Date();
	}

	public static interface BaseEntry extends BaseColumns {
		public static final String COLNAME_ACTIVE = "active";
	    public static final String COLNAME_INSERT_TIME = "insert_time";
	    public static final String COLNAME_UPDATE_TIME = "update_time";
	}
}
