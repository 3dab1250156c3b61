/*
 * Holds a vehicle make row, its id and name. MakeEntry names the make table and its name column,
 * and inherits the _ID column name from BaseColumns.
 */
package com.lannotor.erp;

import android.provider.BaseColumns;

public final class Make {
    public long _ID;
    public String name;

    public Make(long ID, String name) {
        this._ID = ID;
        this.name = name;
    }

    public static abstract class MakeEntry implements BaseColumns {
        public static final String TABLE_NAME = "make";
        public static final String COLNAME_NAME         = "name";
    }
}
