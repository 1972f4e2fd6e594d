/*
 * Parses order timestamps and reformats them to minute precision, building a new China-locale
 * SimpleDateFormat on each call.
 */
package com.welmelio.order.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TimeUtils {

	/** 订单时间去掉秒 */
	public static String formatTime(String time) {
		Date date = getDate(time, "yyyy-MM-dd HH:mm:ss");
		// Input that fails to parse is returned unchanged rather than as null.
		return date == null ? time : new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(date);
	}

	/** 不符合格式时返回null */
	public static Date getDate(String time, String pattern) {
		try {
			return time == null ? null : new SimpleDateFormat(pattern, Locale.CHINA).parse(time);
		} catch (ParseException e) {
			return null;
		}
	}
}
