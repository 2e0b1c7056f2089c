/*
 * Wraps the shared com.hg logger with four level methods; debug logs at FINE, which the default
 * logging setup does not print.
 */
package com.hg.util;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * 系统日志
 */
public class LogUtil {
	public static final Logger logger = Logger.getLogger("com.hg");

	public static void debug(String msg) {
		logger.fine(msg);
	}

	public static void info(String msg) {
		logger.info(msg);
	}

	public static void warn(String msg) {
		logger.warning(msg);
	}

	public static void error(String msg) {
		logger.log(Level.SEVERE, msg);
	}
}
