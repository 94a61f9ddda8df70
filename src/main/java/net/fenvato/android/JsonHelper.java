/*
 * Helpers for the score server's JSON answers that return a marker value instead of throwing when
 * a key is absent. They also build a one-field message object.
 */
package net.fenvato.android;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads of the score server's answers that tell a missing key from a value.
 */
public final class JsonHelper {

	/**
	 * Integer.MIN_VALUE marks a missing key, so a value that really equals MIN_VALUE cannot be
	 * told apart from a missing one.
	 */
	public static final int NO_VALUE = Integer.MIN_VALUE;

	private JsonHelper() {
	}

	public static int getInt(JSONObject object, String key) {
		// The has check covers absent keys; the optInt fallback also gives NO_VALUE when the key
		// exists but its value is not a number.
		return object.has(key) ? object.optInt(key, NO_VALUE) : NO_VALUE;
	}

	public static String getString(JSONObject object, String key) {
		return object.has(key) ? object.optString(key) : null;
	}

	/**
	 * The value of the first element that holds the key, or null when none does.
	 */
	public static String getString(JSONArray array, String key) {
		// A null array is treated as empty, and elements that are not objects are skipped.
		for (int i = 0; array != null && i < array.length(); i++) {
			JSONObject object = array.optJSONObject(i);
			if (object != null && object.has(key)) {
				return object.optString(key);
			}
		}
		return null;
	}

	public static JSONObject toMessage(String key, String text) {
		JSONObject object = new JSONObject();
		try {
			object.put(key, text);
		} catch (JSONException e) {
			// a string key and value are always accepted
		}
		return object;
	}
}
