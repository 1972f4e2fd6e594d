/*
 * Stateless static helpers for blank checks, numeric text, two-decimal rounding, activity
 * recreation and relative-time labels.
 */
package com.welmelio.order.util;

import android.app.Activity;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;

public class AppUtil {

	public static boolean isEmpty(String s) {
		return s == null || s.trim().length() == 0;
	}

	public static boolean isEmpty(Collection<?> list) {
		return list == null || list.isEmpty();
	}

	/** 整数或小数 */
	public static boolean isNumeric(String s) {
		// The whole string must match, with no sign allowed: "12" and "3.50" pass, while "-1",
		// ".5" and "1." fail.
		return s != null && s.matches("\\d+(\\.\\d+)?");
	}

	/** 保留两位小数 */
	public static double formatterDouble(double d) {
		// valueOf rounds the decimal text of the double, so 1.005 gives 1.01.
		return BigDecimal.valueOf(d).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
	}

	/** 重新执行onCreate，保留原intent */
	public static void restartActivity(Activity activity) {
		activity.recreate();
	}

	/** 距今多久，如“5分钟前” */
	public static String getTimeDiff(Date date) {
		if (date == null) {
			return "";
		}
		// Division truncates, so 150 minutes gives "2小时前"; a future date gives a negative count
		// and falls on the first label.
		long minutes = (System.currentTimeMillis() - date.getTime()) / 60000;
		if (minutes < 1) {
			return "刚刚";
		} else if (minutes < 60) {
			return minutes + "分钟前";
		} else if (minutes < 24 * 60) {
			return minutes / 60 + "小时前";
		}
		return minutes / (24 * 60) + "天前";
	}
}
