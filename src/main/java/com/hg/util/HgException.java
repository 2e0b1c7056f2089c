/*
 * The application's checked exception. Wrapping a cause copies its message, which may be null, and
 * the stack trace can be turned into text.
 */
package com.hg.util;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * 系统异常
 */
public class HgException extends Exception {
	public HgException(String msg) {
		super(msg);
	}

	public HgException(String msg, Exception e) {
		super(msg, e);
	}

	public HgException(Exception e) {
		super(e.getMessage(), e);
	}

	/**
	 * 异常的堆栈信息
	 */
	public static String getStackTraceMsg(Throwable e) {
		StringWriter sw = new StringWriter();
		e.printStackTrace(new PrintWriter(sw));
		return sw.toString();
	}

	public String getStackTraceMsg() {
		return getStackTraceMsg(this);
	}
}
