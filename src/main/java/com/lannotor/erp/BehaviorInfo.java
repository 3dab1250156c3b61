/*
 * A behavior record, keyed by group, name and path, with a use counter, that maps to both the
 * behavior table and JSON. Both constructors first set defaults (group NONE, empty strings,
 * counter 0), and the JSON constructor then overwrites only the keys present. toJSON writes the
 * five data fields under the same column names, which serve as JSON keys in both directions.
 */
package com.lannotor.erp;

import org.json.JSONException;
import org.json.JSONObject;

public class BehaviorInfo extends BaseProp {
    public int bgroup;
    public String name;
    public String path;
    public String description;
    public long counter;

    public BehaviorInfo() {
    	super();
		this.setDefault();
    }
	
	public BehaviorInfo(JSONObject json) {
    	super();
		this.setDefault();
		if (json != null) {
			// A value of the wrong type stops parsing at that key, keeping the fields read before
			// it and the defaults after it.
			try {
				if (json.has(BehaviorInfoEntry.COLNAME_BGROUP))      this.bgroup      = json.getInt(BehaviorInfoEntry.COLNAME_BGROUP);
				if (json.has(BehaviorInfoEntry.COLNAME_NAME))        this.name        = json.getString(BehaviorInfoEntry.COLNAME_NAME);
				if (json.has(BehaviorInfoEntry.COLNAME_PATH))        this.path        = json.getString(BehaviorInfoEntry.COLNAME_PATH);
				if (json.has(BehaviorInfoEntry.COLNAME_DESCRIPTION)) this.description = json.getString(BehaviorInfoEntry.COLNAME_DESCRIPTION);
			} catch (JSONException e) {
			}
		}
    }
	
	private void setDefault() {
		this.bgroup       = BehaviorGroup.NONE;
		this.name         = "";
		this.path         = "";
		this.description  = "";
		this.counter      = 0;
	}
	
	public JSONObject toJSON() throws JSONException {
		JSONObject json = new JSONObject();
		json.put(BehaviorInfoEntry.COLNAME_BGROUP, this.bgroup);
		json.put(BehaviorInfoEntry.COLNAME_NAME, this.name);
		json.put(BehaviorInfoEntry.COLNAME_PATH, this.path);
		json.put(BehaviorInfoEntry.COLNAME_DESCRIPTION, this.description);
		json.put(BehaviorInfoEntry.COLNAME_COUNTER, this.counter);
		return json;
	}

	public static abstract class BehaviorInfoEntry implements BaseEntry {
		public static final String TABLE_NAME = "behavior";
		public static final String COLNAME_BGROUP = "bgroup";
		public static final String COLNAME_NAME = "name";
		public static final String COLNAME_PATH = "path";
		public static final String COLNAME_DESCRIPTION = "description";
		public static final String COLNAME_COUNTER = "counter";
	}
}
