/*
 * Text helpers: lenient integer parsing and debug logging of a string array.
 */
package net.fenvato.android;

import android.util.Log;

import java.util.Arrays;

public final class TextUtil {

	private TextUtil() {
	}

	/**
	 * 0 when the text is not a number.
	 */
	public static int toInt(String text) {
		try {
			// " 42 " gives 42. Null or non-numeric text throws, and the catch turns that into 0.
			return Integer.parseInt(text.trim());
		} catch (Exception e) {
			return 0;
		}
	}

	public static void log(String tag, String[] values) {
		Log.d(tag, Arrays.toString(values));
	}
}
