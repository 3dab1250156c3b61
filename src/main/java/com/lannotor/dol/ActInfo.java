/*
 * Holds a vehicle activation record parsed from a semicolon-separated string and turns it back
 * into a JSON object. Parse builds the instance, the string constructor copies the fields Parse
 * produced, and toJSON writes the four fields under the keys in ActInfoEntry.
 */
package com.lannotor.dol;

import com.lannotor.Common;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActInfo {

	public static abstract class ActInfoEntry {
		public static final String PROP_USE = "use"; // 是否激活
		public static final String PROP_LANG = "lang"; // 語言
		public static final String PROP_EXPIRE_TIME = "expire_time"; // 過期日期
		public static final String PROP_VEHICLES = "vehicles"; // 車型列表
	}

	public boolean use = false;
	public int lang = 0;
	public String expire_time = "";
	public Object vehicles = new JSONArray();

	public ActInfo() {

	}

	/**
	 * Requires a non-null string with at least four cells, because otherwise Parse returns null
	 * and copying its fields throws.
	 */
	public ActInfo(String vehicletype) {
		ActInfo info = Parse(vehicletype);
		use = info.use;
		lang = info.lang;
		expire_time = info.expire_time;
		vehicles = info.vehicles;
	}

	public static ActInfo Parse(String actinfo) {
		// `use`;`lang`;`expire_time`;`vehicles`
		// vehicles: JSON object or JSON array
		if (actinfo == null)
			return null;
		// split drops trailing empty cells, so "1;0;x;" gives three cells and returns null, and
		// any cells after the fourth are ignored.
		String[] cells = actinfo.split(";");
		if (cells.length < 4) {
			Common.DebugLog("ActInfo.Parse", "cell < 4");
			return null;
		}

		ActInfo info = new ActInfo();
		info.use = cells[0].equals("1");
		info.lang = Integer.parseInt(cells[1]);
		info.expire_time = cells[2];
		try {
			// For example, ["A"] becomes a JSONArray and {"a":1} becomes a JSONObject, while
			// malformed text falls back to an empty array.
			if (cells[3].startsWith("{\"")) {
				info.vehicles = new JSONObject(cells[3]);
			} else {
				info.vehicles = new JSONArray(cells[3]);
			}
		} catch (JSONException e) {
			info.vehicles = new JSONArray();
		}
		return info;
	}

	public JSONObject toJSON() throws JSONException {

		JSONObject channel = new JSONObject();
		channel.put(ActInfoEntry.PROP_USE, use);
		channel.put(ActInfoEntry.PROP_LANG, lang);
		channel.put(ActInfoEntry.PROP_EXPIRE_TIME, expire_time);
		channel.put(ActInfoEntry.PROP_VEHICLES, vehicles);
		return channel;
	}

}
