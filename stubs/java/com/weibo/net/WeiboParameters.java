// Stand-in for the Sina Weibo SDK's WeiboParameters: the request parameters, kept in order;
// no Weibo server is reached.
package com.weibo.net;

import java.util.LinkedHashMap;
import java.util.Map;

public class WeiboParameters {
	private final Map<String, String> values = new LinkedHashMap<String, String>();

	public void add(String key, String value) {
		values.put(key, value);
	}

	String getValue(String key) {
		return values.get(key);
	}
}
