/*
 * Reads SIM and line details from the system TelephonyManager; each method looks the service up
 * again from the given context and returns its value directly.
 */
package com.welmelio.order.util;

import android.content.Context;
import android.telephony.TelephonyManager;

public class SimCardUtils {

	public static String getIMSI(Context context) {
		TelephonyManager telephonyManager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager.getSubscriberId();
	}

	/**
	 * 判断SIM卡是否可用
	 */
	public static boolean isReady(Context context) {
		TelephonyManager telephonyManager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		// Only SIM_STATE_READY counts as ready, so every other SIM state returns false.
		return TelephonyManager.SIM_STATE_READY == telephonyManager.getSimState();
	}

	/**
	 * 获取手机号码
	 */
	public static String getLocalNumber(Context context) {
		TelephonyManager telephonyManager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager.getLine1Number();
	}
}
