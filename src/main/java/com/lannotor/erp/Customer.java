/*
 * A Person that adds an area code and a level, empty and 0 by default; CustomerEntry names the
 * customer table and these two columns.
 */
package com.lannotor.erp;

public final class Customer extends Person {
    public String areacode;
    public int level;

    public Customer() {
    	super();
    	this.areacode = "";
    	this.level = 0;
    }

	public static abstract class CustomerEntry implements PersonEntry, BaseEntry {
    	public static final String TABLE_NAME = "customer";
    	public static final String COLNAME_AREACODE = "areacode";
    	public static final String COLNAME_LEVEL = "level";
    }
}
