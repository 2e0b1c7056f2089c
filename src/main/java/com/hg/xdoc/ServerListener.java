package com.hg.xdoc;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 文档服务的请求监听:处理前、处理后及出错时调用
 */
public interface ServerListener {
	void before(HttpServletRequest request, HttpServletResponse response) throws Exception;

	void after();

	void onException(Exception ex);
}
