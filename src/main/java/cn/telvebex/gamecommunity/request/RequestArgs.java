/*
 * Keeps a request's string fields in the order their keys were first put; putting a key again
 * replaces its value but keeps its place.
 */
package cn.telvebex.gamecommunity.request;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The arguments of a request, sent as form fields.
 */
public class RequestArgs {

	private final Map<String, String> mValues = new LinkedHashMap<String, String>();

	public void put(String key, String value) {
		mValues.put(key, value);
	}

	public String getValue(String key) {
		return mValues.get(key);
	}

	Map<String, String> getValues() {
		return mValues;
	}
}
