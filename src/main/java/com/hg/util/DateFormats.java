/*
 * Formats the current time or a given date as yyyy-MM-dd HH:mm:ss, or today as yyyy-MM-dd, in the
 * default time zone. Each call makes its own SimpleDateFormat, so no formatter is shared between
 * threads.
 */
package com.hg.util;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 日期格式
 */
public class DateFormats {
	public static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	/** 格式同now() */
	public static String format(Date date) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
	}

	/** 当天日期，如2009-05-05 */
	public static String currentDate() {
		return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
	}
}
