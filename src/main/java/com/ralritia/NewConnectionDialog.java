/*
 * Form dialog that collects five values. When a confirm passes checkRequired on the name, it
 * copies them into a new ConnInfo before the inherited confirm runs, so connInfo holds the last
 * accepted entry.
 */
package com.ralritia;

import com.hg.swing.FormField;
import com.hg.swing.TextField;
import com.hg.util.ConnectionConfig;

import javax.swing.JPasswordField;

/**
 * 新建文档的数据库连接：名称、驱动、URL、用户和密码
 */
public class NewConnectionDialog extends DocDialog {
	public ConnInfo connInfo;

	public NewConnectionDialog() {
		setTitle("新建连接");
		fields.add(new FormField("name", "名称", new TextField()));
		fields.add(new FormField("driver", "驱动", new TextField()));
		fields.add(new FormField("url", "URL", new TextField()));
		fields.add(new FormField("user", "用户", new TextField()));
		fields.add(new FormField("password", "密码", new JPasswordField()));
		getContentPane().add(createFormPanel(), "Center");
		getContentPane().add(createButtonPanel(), "South");
		setSize(360, 220);
		layoutDialog();
	}

	public void showDialog() {
		// confirmed is cleared first so an earlier acceptance is not mistaken for this one.
		confirmed = false;
		setVisible(true);
	}

	protected void confirm() {
		// When checkRequired returns true, nothing is built, the inherited confirm is skipped, and
		// connInfo keeps its previous value.
		if (checkRequired("name"))
			return;
		connInfo = new ConnInfo();
		connInfo.name = getValue("name");
		connInfo.driver = getValue("driver");
		connInfo.url = getValue("url");
		connInfo.user = getValue("user");
		connInfo.password = getValue("password");
		super.confirm();
	}

	/**
	 * 带名称的连接设置
	 */
	public static class ConnInfo extends ConnectionConfig {
		public String name = "";
	}
}
