/*
 * Builds the manager window: a tree of server database instances on the left and a ManagerPanel on
 * the right, both sharing one JdbcDataSource connected as the management instance $mgr. In a web
 * page init derives the source from the serverUrl parameter. Run as a program, main creates the
 * source from settings first, so init skips that step and reuses it.
 */
package com.hg.mgr;

import com.hg.mgr.action.ManagerPanel;
import com.hg.mgr.tree.ManagerTree;
import com.hg.swing.Dialogs;
import com.hg.swing.JdbcDataSource;
import com.hg.util.HgException;
import com.hg.util.NumberUtil;
import com.hg.util.SysMgr;

import java.net.URL;

import javax.swing.JApplet;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;

/**
 * 数据库管理器：左边是服务器上的数据库实例树，右边是管理面板。经管理连接(实例$mgr，用户和口令取自设置
 * mgr.user、mgr.password)连接服务器：网页中经参数serverUrl处的JdbcServlet，程序中经设置mgr.host、mgr.port处的JDBC服务器。
 */
public class VDBApplet extends JApplet {
	JdbcDataSource source;

	public void init() {
		// main assigns source before calling init, so the serverUrl parameter is read only when
		// running as an applet.
		if (source == null) {
			try {
				URL url = new URL(getParameter("serverUrl"));
				source = new JdbcDataSource(url.getHost() + url.getPath() + "/jdbc", url.getPort(), "$mgr",
						SysMgr.getProperty("mgr.user", ""), SysMgr.getProperty("mgr.password", ""), true);
			} catch (Exception e) {
				Dialogs.showError(e);
				return;
			}
		}
		ManagerTree tree = null;
		try {
			tree = new ManagerTree(source);
			tree.loadModel("com.hg.mgr.tree.ServerNode");
		} catch (HgException e) {
			// A failed tree load only shows the error; the split pane and management panel are
			// still built.
			Dialogs.showError(e);
		}
		JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, new JScrollPane(tree), new ManagerPanel(source));
		split.setDividerLocation(200);
		getContentPane().add(split);
	}

	public static void main(String[] args) {
		SysMgr.init();
		VDBApplet applet = new VDBApplet();
		applet.source = new JdbcDataSource(SysMgr.getProperty("mgr.host", "127.0.0.1"),
				NumberUtil.toInt(SysMgr.getProperty("mgr.port", "1977"), 1977), "$mgr",
				SysMgr.getProperty("mgr.user", ""), SysMgr.getProperty("mgr.password", ""), false);
		applet.init();
		JFrame frame = new JFrame("HGSQL管理器8.0.6");
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.getContentPane().add(applet);
		frame.setSize(800, 500);
		frame.setVisible(true);
	}
}
