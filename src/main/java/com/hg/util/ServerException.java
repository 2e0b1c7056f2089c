package com.hg.util;

import java.sql.SQLException;

/**
 * 服务器返回的错误，带服务器端的出错信息
 */
public class ServerException extends SQLException {
	public String detail;

	public ServerException(String msg, String detail) {
		super(msg);
		this.detail = detail;
	}
}
