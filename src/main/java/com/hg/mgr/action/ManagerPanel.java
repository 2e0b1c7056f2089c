/*
 * Lists database instances through SHOW DATABASES and stages changes to them. Add, edit and remove
 * append a statement to pending and adjust the table row at once; saveChanges sends all pending
 * statements as one semicolon-joined script through the JdbcDataSource and then lists again.
 * Separately, the run button passes a ScriptTask holding the script area's current text to
 * TaskRunner. Each toolbar action forwards to one of the package-private methods here.
 */
package com.hg.mgr.action;

import com.hg.data.RowSet;
import com.hg.sql.SqlNames;
import com.hg.swing.Dialogs;
import com.hg.swing.JdbcDataSource;
import com.hg.swing.Resource;
import com.hg.util.HgException;
import com.hg.util.ThreadPool;

import java.awt.BorderLayout;
import java.awt.Window;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

/**
 * 数据库实例的管理面板。添加、修改、删除先记为待执行的管理脚本(CREATE DATABASE、CREATE OR REPLACE DATABASE、
 * DROP DATABASE)，保存时执行；任务在后台执行脚本框中的管理脚本并显示结果。
 * 它的动作类各在自己的文件中,如RunTaskAction、AddEntryAction。
 */
public class ManagerPanel extends JPanel {
	JdbcDataSource source;
	DefaultTableModel entries = new DefaultTableModel(new Object[] { "数据库", "状态" }, 0);
	JTable table = new JTable(entries);
	/**
	 * Statements in the order the user made them; only refreshView clears them, and saveChanges
	 * ends by calling it.
	 */
	ArrayList pending = new ArrayList();
	JTextArea script = new JTextArea("SHOW DATABASES");
	JTextArea result = new JTextArea();

	public ManagerPanel(JdbcDataSource source) {
		super(new BorderLayout());
		this.source = source;
		JToolBar toolBar = new JToolBar();
		JButton run = new JButton(Resource.getIcon("run"));
		run.setToolTipText("执行脚本");
		run.addActionListener(new RunTaskAction(this, run));
		toolBar.add(run);
		toolBar.add(new AddEntryAction(this, "添加", Resource.getIcon("add"), this));
		toolBar.add(new EditEntryAction(this, "修改", Resource.getIcon("edit"), this));
		toolBar.add(new RemoveEntryAction(this, "删除", Resource.getIcon("delete"), this));
		toolBar.add(new RefreshViewAction(this, "刷新", Resource.getIcon("refresh"), this));
		toolBar.add(new SaveChangesAction(this, "保存", Resource.getIcon("save"), this));
		toolBar.add(new CloseViewAction(this, "关闭", Resource.getIcon("close"), this));
		add(toolBar, BorderLayout.NORTH);
		result.setEditable(false);
		JSplitPane taskPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, new JScrollPane(script), new JScrollPane(result));
		JSplitPane split = new JSplitPane(JSplitPane.VERTICAL_SPLIT, new JScrollPane(table), taskPane);
		split.setResizeWeight(0.6);
		add(split, BorderLayout.CENTER);
		// Listing once at construction fills the table and leaves pending empty.
		refreshView();
	}

	/**
	 * 后台执行脚本框中管理脚本的任务
	 */
	ThreadPool.Task createTask() {
		// The script text is captured now, so later edits in the script area do not change a task
		// already created.
		return new ScriptTask(this, script.getText());
	}

	static class ScriptTask implements ThreadPool.Task {
		final ManagerPanel owner;
		final String sql;

		ScriptTask(ManagerPanel owner, String sql) {
			this.owner = owner;
			this.sql = sql;
		}

		public void process() throws Exception {
			RowSet rs = owner.source.execute(sql);
			StringBuffer sb = new StringBuffer();
			// A null RowSet means the statement returned no rows; otherwise the output is a
			// tab-separated header line of column names, then one line per row.
			for (int c = 0; rs != null && c < rs.fieldSize(); c++) {
				sb.append(c > 0 ? "\t" : "").append(rs.fieldAt(c).name);
			}
			for (int r = 0; rs != null && r < rs.size(); r++) {
				sb.append("\n");
				for (int c = 0; c < rs.fieldSize(); c++) {
					sb.append(c > 0 ? "\t" : "").append(rs.get(r).get(c));
				}
			}
			owner.result.setText(rs == null ? "执行完成" : sb.toString());
		}
	}

	/** 管理员用户和口令的定义，取消时为null */
	private String askDefinition(String db) {
		String user = JOptionPane.showInputDialog(this, "数据库" + db + "的管理员:", "sa");
		if (user == null) {
			return null;
		}
		String pass = JOptionPane.showInputDialog(this, "管理员" + user + "的口令:");
		// Cancelling either prompt yields null; the password goes through SqlNames.quote, so user
		// sa and password p give " USER sa PASSWORD " followed by p as quoted.
		return pass == null ? null : " USER " + user + " PASSWORD " + SqlNames.quote(pass);
	}

	void addEntry() {
		String db = JOptionPane.showInputDialog(this, "数据库名:");
		// A cancelled, empty or blank name, or a cancelled definition, adds nothing.
		String def = db == null || db.trim().length() == 0 ? null : askDefinition(db.trim());
		if (def != null) {
			// The trimmed name is used both in the statement and in the new row, e.g. CREATE
			// DATABASE db1 USER sa PASSWORD with the quoted password.
			pending.add("CREATE DATABASE " + db.trim() + def);
			entries.addRow(new Object[] { db.trim(), "新建" });
		}
	}

	void editEntry() {
		int row = table.getSelectedRow();
		if (row < 0) {
			return;
		}
		String db = (String) entries.getValueAt(row, 0);
		String def = askDefinition(db);
		if (def != null) {
			pending.add("CREATE OR REPLACE DATABASE " + db + def);
			// The row stays in the table and only its status changes.
			entries.setValueAt("重建", row, 1);
		}
	}

	void removeEntry() {
		int row = table.getSelectedRow();
		if (row >= 0) {
			pending.add("DROP DATABASE " + entries.getValueAt(row, 0));
			// The row disappears at once, but the drop runs only on save; refreshing before that
			// brings the row back.
			entries.removeRow(row);
		}
	}

	/**
	 * 重新列出数据库实例，放弃未保存的修改
	 */
	void refreshView() {
		// Pending statements are cleared first, so unsaved changes are lost even if the listing
		// then fails.
		pending.clear();
		entries.setRowCount(0);
		try {
			RowSet rs = source.execute("SHOW DATABASES");
			for (int i = 0; i < rs.size(); i++) {
				// STARTED is compared to TRUE without case; any other value, null included, shows
				// the instance as stopped.
				boolean started = "TRUE".equalsIgnoreCase(rs.get(i).getString("STARTED"));
				entries.addRow(new Object[] { rs.get(i).getString("NAME"), started ? "运行" : "停止" });
			}
		} catch (HgException e) {
			Dialogs.showError(this, e);
		}
	}

	void saveChanges() {
		if (pending.size() > 0) {
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < pending.size(); i++) {
				// Each statement is followed by a semicolon, e.g. two pending statements A and B
				// become "A;B;".
				sb.append(pending.get(i)).append(";");
			}
			try {
				source.execute(sb.toString());
			} catch (HgException e) {
				Dialogs.showError(this, e);
			}
		}
		// The list reloads even after an error, so pending statements are dropped whether or not
		// they ran.
		refreshView();
	}

	void closeView() {
		// Closes the whole window containing the panel, if there is one.
		Window w = SwingUtilities.getWindowAncestor(this);
		if (w != null) {
			w.dispose();
		}
	}
}
