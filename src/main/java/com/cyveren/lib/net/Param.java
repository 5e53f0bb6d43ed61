package com.cyveren.lib.net;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Ordered name/value pairs of a request. Appending a name that is already there replaces its
 * value in place; a null value is kept as "".
 */
public class Param {

	/**
	 * Names are unique in this list; append keeps that.
	 */
	private ArrayList<NameValuePair> pairs = new ArrayList<NameValuePair>();

	public Param append(String name, String value) {
		// A replaced name keeps its first position, so toString keeps the order of first appends.
		NameValuePair pair = new BasicNameValuePair(name, value == null ? "" : value);
		for (int i = 0; i < pairs.size(); i++) {
			if (pairs.get(i).getName().equals(name)) {
				pairs.set(i, pair);
				return this;
			}
		}
		pairs.add(pair);
		return this;
	}

	public Param append(Param p) {
		// A null p adds nothing. Otherwise its pairs go in its order, replacing names already
		// here.
		if (p != null) {
			for (NameValuePair pair : p.pairs) {
				append(pair.getName(), pair.getValue());
			}
		}
		return this;
	}

	public void remove(String name) {
		// Walks backwards, so a removal doesn't skip the entry after it.
		for (int i = pairs.size() - 1; i >= 0; i--) {
			if (pairs.get(i).getName().equals(name)) {
				pairs.remove(i);
			}
		}
	}

	public ArrayList<NameValuePair> toList() {
		// A copy: sorting or changing it leaves this Param as it is.
		return new ArrayList<NameValuePair>(pairs);
	}

	/**
	 * "a=1&b=2" with the names in ascending order, so equal sets give equal text.
	 */
	public String toAscString() {
		ArrayList<NameValuePair> sorted = toList();
		Collections.sort(sorted, new Comparator<NameValuePair>() {
			@Override
			public int compare(NameValuePair a, NameValuePair b) {
				// compareTo orders by UTF-16 code units, so "B" comes before "a".
				return a.getName().compareTo(b.getName());
			}
		});
		return join(sorted);
	}

	/**
	 * "a=1&b=2" in the order appended; values go out as they are, so callers encode them first.
	 */
	@Override
	public String toString() {
		return join(pairs);
	}

	private static String join(ArrayList<NameValuePair> list) {
		StringBuilder sb = new StringBuilder();
		for (NameValuePair pair : list) {
			// An empty Param gives "".
			if (sb.length() > 0) {
				sb.append('&');
			}
			sb.append(pair.getName()).append('=').append(pair.getValue());
		}
		return sb.toString();
	}
}
