/*
 * Turns a date and time into text in one fixed pattern, and turns a null date into an empty
 * string.
 */
package kd.mmc.mrp.common.util;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 日期工具类
 */
public class DateUtils {

	private static final String DATE_TIME_PATTERN = "yyyy/MM/dd HH:mm:ss";

	private DateUtils() {
	}

	/**
	 * 日期时间转文本，格式 yyyy/MM/dd HH:mm:ss（与 to_date(...,'yyyy/MM/dd HH:mm:ss') 对应）；空日期返回空串
	 */
	public static String formatDateTime(Date date) {
		if (date == null) {
			return "";
		}
		// Creates a new SimpleDateFormat on each call because that class is not thread-safe.
		return new SimpleDateFormat(DATE_TIME_PATTERN).format(date);
	}
}
