package com.cyveren.lib.analytics;

import com.cyveren.lib.util.Logger;
import com.cyveren.webapi.bean.Bean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One recorded event, as Analytics.onEvent fills it.
 */
public class AnalyticsBean extends Bean {

	/**
	 * Fixed, so events already kept by Repository still deserialise after compatible field
	 * changes.
	 */
	private static final long serialVersionUID = 1L;

	public int type;
	public int item_id;
	public String time;
	public int data1;
	public int data2;
	public int data3;
	public String data4;
	public String ver;

	/**
	 * @return the event as JSON, or null when it can't be written
	 */
	public JSONObject toJSON() {
		try {
			JSONObject json = new JSONObject();
			json.put("type", type);
			json.put("item_id", item_id);
			json.put("time", time);
			json.put("data1", data1);
			json.put("data2", data2);
			json.put("data3", data3);
			// JSONObject.put with null removes the name, so a null data4, time or ver is left out
			// of the JSON.
			json.put("data4", data4);
			json.put("ver", ver);
			return json;
		} catch (JSONException e) {
			Logger.w(e);
			return null;
		}
	}
}
