/*
 * Per-request helper for a servlet. It reads request parameters, maps a SESSION_ID cookie to a
 * UserSpace in a static shared map, and enforces a process-wide cap on live instances. Each
 * constructor call takes one slot through acquire and throws when maxConcurrent is reached;
 * release gives a slot back. License fields are static, set by loadLicense and reported by
 * getLicenseInfo.
 */
package com.ralritia;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SessionManager {
	private HttpServletRequest request;
	private HttpServletResponse response;
	private static String licensee = "个人";
	private final static String EMPTY_SERIAL = "0000-0000-0000-0000";
	private static String serial = EMPTY_SERIAL;
	private static int maxConcurrent = 1; // 最大并发数
	private static long startDate = 0; // 授权开始日期
	private static long endDate = 0; // 授权结束日期
	private static Map sessions = Collections.synchronizedMap(new HashMap());
	private static int concurrentCount = 0; // 当前并发数

	/**
	 * Fields are read in a fixed order: serial, licensee, limit, start and end.
	 */
	public static void loadLicense(byte[] b) throws IOException {
		DataInputStream in = new DataInputStream(
				new ByteArrayInputStream(com.hg.util.StringUtil.decode(new String(
						b))));
		Date now = new Date();
		serial = in.readUTF();
		licensee = in.readUTF();
		maxConcurrent = in.readInt();
		startDate = in.readLong();
		endDate = in.readLong();
		// Outside the startDate..endDate range the limit drops to 1, while serial and licensee
		// stay as loaded.
		if (now.before(new Date(startDate)) || now.after(new Date(endDate))) {
			maxConcurrent = 1;
		}
	}

	public SessionManager(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		// acquire runs first, so a request over the limit throws before any field is set.
		acquire();
		this.request = request;
		this.response = response;
	}

	public String getParam(String s) {
		return getParam(s, "");
	}

	public String getParam(String s, String s1) {
		String s2 = request.getParameter(s);
		return s2 == null ? s1 : s2;
	}

	public int getIntParam(String s, int i) {
		try {
			// The default goes in as a string, so a missing parameter parses back to i; a
			// non-numeric value also returns i.
			return Integer.parseInt(getParam(s, String.valueOf(i)));
		} catch (Exception e) {
			return i;
		}
	}

	public double getDoubleParam(String s, double d) {
		try {
			return Double.parseDouble(getParam(s, String.valueOf(d)));
		} catch (Exception e) {
			return d;
		}
	}

	/**
	 * 请求参数列表
	 */
	public HashMap getParameterMap() {
		HashMap hashmap = new HashMap();
		for (Enumeration enumeration = request.getParameterNames(); enumeration
				.hasMoreElements();) {
			String s = (String) enumeration.nextElement();
			hashmap.put(s, request.getParameter(s));
		}

		// With a bound session, _username comes from the UserSpace and replaces any request
		// parameter of that name.
		if (getSessionId() != null && sessions.containsKey(getSessionId())) {
			UserSpace userspace = (UserSpace) sessions.get(getSessionId());
			hashmap.put("_username", userspace.getUserName());
		} else {
			String s1 = getParam("_username");
			if (s1.length() > 0)
				hashmap.put("_username", s1);
		}
		return hashmap;
	}

	public String getSessionId() {
		String s = null;
		// Returns the first SESSION_ID cookie's value, or null when there are no cookies or none
		// match.
		Cookie acookie[] = request.getCookies();
		if (acookie != null) {
			for (int i = 0; i < acookie.length; i++) {
				if (acookie[i].getName().equals("SESSION_ID"))
					return acookie[i].getValue();
			}
		}
		return s;
	}

	public UserSpace getSession() {
		return (UserSpace) sessions.get(getSessionId());
	}

	public void bindSession(String s, UserSpace userspace) throws Exception {
		// Registers the session in the shared map and sets the cookie, so later requests find it
		// through getSessionId.
		sessions.put(s, userspace);
		Cookie cookie = new Cookie("SESSION_ID", s);
		response.addCookie(cookie);
	}

	/**
	 * 申请并发
	 */
	private void acquire() throws Exception {
		// For example, with maxConcurrent 1 the first instance raises the count to 1, and the next
		// one throws until release is called.
		if (concurrentCount + 1 > maxConcurrent) {
			com.hg.util.LogUtil.error(new StringBuffer("超出最大并发数:").append(maxConcurrent)
					.toString());
			throw new Exception(new StringBuffer("超出最大并发数:").append(
					maxConcurrent).toString());
		} else {
			concurrentCount++;
			return;
		}
	}

	public String removeSession() {
		// Only the map entry is removed; the cookie is not cleared here.
		sessions.remove(getSessionId());
		return "ok";
	}

	/**
	 * 释放并发
	 */
	public void release() {
		concurrentCount--;
	}

	public static String getLicenseInfo() {
		StringBuffer stringbuffer = new StringBuffer();
		stringbuffer.append("XDOC Server ").append(
				"8.0.6");
		// License details are appended only when serial differs from EMPTY_SERIAL.
		if (!serial.equals("0000-0000-0000-0000")) {
			stringbuffer.append("\n授权给: ").append(licensee);
			stringbuffer.append("\n序列号: ").append(serial);
			// Style 3 is DateFormat.SHORT.
			DateFormat dateformat = DateFormat.getDateInstance(3);
			stringbuffer.append("\n有效期:").append(
					dateformat.format(new Date(startDate))).append("~").append(
					dateformat.format(new Date(endDate)));
			stringbuffer.append("\n最大并发:").append(maxConcurrent);
			stringbuffer.append("\n当前并发:").append(concurrentCount);
		}
		return stringbuffer.toString();
	}
}
