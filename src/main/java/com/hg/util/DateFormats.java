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
}
