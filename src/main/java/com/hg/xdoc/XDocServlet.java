package com.hg.xdoc;

import com.hg.util.FileOutput;
import com.hg.util.SysMgr;
import com.ralritia.DocServlet;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 文档服务器的Servlet:系统目录为Web应用的目录,每个请求由一个新的DocServlet处理
 */
public class XDocServlet extends HttpServlet {
	public void init() throws ServletException {
		super.init();
		SysMgr.homePath = FileOutput.normalizePath(getServletContext().getRealPath("/"));
		DocServlet.init();
	}

	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		new DocServlet().process(req, resp);
	}

	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		new DocServlet().process(req, resp);
	}
}
