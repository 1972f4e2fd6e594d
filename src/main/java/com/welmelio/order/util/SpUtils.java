/*
 * Typed reads and writes against one private SharedPreferences file, fetched on each call; setters
 * commit synchronously, so the value is stored by the time they return.
 */
package com.welmelio.order.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * SharedPreferences读写
 */
public class SpUtils {
	/**
	 * One shared file name puts every caller's keys in a single namespace, so keys must not
	 * collide.
	 */
	private static final String NAME = "welmelio_order";

	private static SharedPreferences sp(Context context) {
		return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
	}

	public static boolean getBoolean(Context context, String key, boolean defValue) {
		return sp(context).getBoolean(key, defValue);
	}

	public static void setBoolean(Context context, String key, boolean value) {
		// The success flag that commit returns is discarded.
		sp(context).edit().putBoolean(key, value).commit();
	}

	public static String getString(Context context, String key, String defValue) {
		return sp(context).getString(key, defValue);
	}

	public static void setString(Context context, String key, String value) {
		sp(context).edit().putString(key, value).commit();
	}

	public static int getInteger(Context context, String key, int defValue) {
		return sp(context).getInt(key, defValue);
	}

	public static void setInteger(Context context, String key, int value) {
		sp(context).edit().putInt(key, value).commit();
	}
}
