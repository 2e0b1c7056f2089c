/*
 * A modal dialog that builds a select statement. The left pane picks a source: a list of tables
 * and views from the JdbcDataSource, or an XML tree set by setRoot. Each choice goes through
 * setQuery, which stores the from text, lists the source's columns and rebuilds the SQL. updateSql
 * runs on field selection, condition edits and setQuery, and writes into the text area. The caller
 * shows the dialog, then reads confirmed and getSql, which returns the area's text including any
 * hand edits.
 */
package com.hg.swing;

import com.hg.data.Field;
import com.hg.sql.SqlColumn;
import com.hg.swing.xmltree.ElementItem;
import com.hg.swing.xmltree.TreePanel;
import com.hg.swing.xmltree.XmlFieldExtractor;
import com.hg.swing.xmltree.XmlTreeNode;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;

import org.dom4j.Element;

/**
 * 查询设计：选择数据来源(数据库表、XML结点或给定的来源)和字段，输入条件，得到select语句。
 * 选中的字段为查询列，没有选中时为全部字段
 */
public class QueryDialog extends JDialog {
	/**
	 * Set true only by the OK button; Cancel leaves it unchanged.
	 */
	public boolean confirmed;
	/** 条件面板 */
	public JPanel criterionPanel;
	private JdbcDataSource source;
	/**
	 * The text after "from": a table name, an xs('...') expression or whatever setQuery received.
	 * It is empty until a source is chosen, which gives "select * from ".
	 */
	private String from = "";
	/**
	 * The Field objects of the current source, kept parallel to the entries of fieldModel.
	 */
	private ArrayList fields = new ArrayList();
	/**
	 * Holds column expressions rather than Fields, so they can be joined straight into the SQL.
	 */
	private DefaultListModel fieldModel = new DefaultListModel();
	/**
	 * JList's default selection mode allows several fields to be selected.
	 */
	private JList fieldList = new JList(fieldModel);
	private JTextField whereField = new JTextField();
	private JTextArea sqlArea = new JTextArea();
	private JPanel sourcePanel = new JPanel(new BorderLayout());
	private TreePanel treePanel;

	public QueryDialog(JdbcDataSource source) {
		this.source = source;
		setTitle("查询设计");
		setModal(true);
		// Nothing checks getValueIsAdjusting here, so the SQL is also rebuilt while a selection is
		// being dragged.
		fieldList.addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				updateSql();
			}
		});
		// All three document events rebuild the SQL, so each keystroke in the condition updates
		// it.
		whereField.getDocument().addDocumentListener(new DocumentListener() {
			public void insertUpdate(DocumentEvent e) {
				updateSql();
			}

			public void removeUpdate(DocumentEvent e) {
				updateSql();
			}

			public void changedUpdate(DocumentEvent e) {
				updateSql();
			}
		});
		criterionPanel = new JPanel(new BorderLayout());
		criterionPanel.add(new JLabel("条件 "), BorderLayout.WEST);
		criterionPanel.add(whereField, BorderLayout.CENTER);

		JPanel fieldPanel = new JPanel(new BorderLayout());
		fieldPanel.add(new JLabel("字段"), BorderLayout.NORTH);
		fieldPanel.add(new JScrollPane(fieldList), BorderLayout.CENTER);
		fieldPanel.add(criterionPanel, BorderLayout.SOUTH);
		JSplitPane top = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, sourcePanel, fieldPanel);
		top.setDividerLocation(240);
		sqlArea.setLineWrap(true);
		JSplitPane center = new JSplitPane(JSplitPane.VERTICAL_SPLIT, top, new JScrollPane(sqlArea));
		center.setDividerLocation(260);

		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		JButton ok = new JButton("确定", Resource.getIcon("ok"));
		ok.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				confirmed = true;
				// Hiding the modal dialog returns control to the code that called
				// setVisible(true).
				setVisible(false);
			}
		});
		JButton cancel = new JButton("取消", Resource.getIcon("cancel"));
		cancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				setVisible(false);
			}
		});
		buttons.add(ok);
		buttons.add(cancel);
		getContentPane().add(center, BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		// Without a data source, the left pane stays empty until setRoot is called.
		if (source != null) {
			loadTables();
		}
		setSize(640, 480);
		setLocationRelativeTo(null);
	}

	/**
	 * 数据库的表和视图，选中的表为来源
	 */
	private void loadTables() {
		final DefaultListModel tables = new DefaultListModel();
		try {
			// "%" matches every table name, only tables and views are listed, and null catalog and
			// schema leave the search unnarrowed.
			ResultSet rs = source.getConnection().getMetaData().getTables(null, null, "%", new String[]{"TABLE", "VIEW"});
			while (rs.next()) {
				tables.addElement(rs.getString("TABLE_NAME"));
			}
			rs.close();
		} catch (Exception e) {
			// On failure the error is shown and a list of whatever was read is still installed.
			Dialogs.showError(this, e);
		}
		final JList tableList = new JList(tables);
		tableList.addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				// Waiting until adjusting ends runs the metadata query only for the final
				// selection.
				if (!e.getValueIsAdjusting() && tableList.getSelectedValue() != null) {
					String table = (String) tableList.getSelectedValue();
					// The table name is used unquoted as the from text.
					setQuery(table, columnsOf(table));
				}
			}
		});
		sourcePanel.removeAll();
		sourcePanel.add(new JScrollPane(tableList), BorderLayout.CENTER);
	}

	private List columnsOf(String table) {
		ArrayList list = new ArrayList();
		try {
			DatabaseMetaData md = source.getConnection().getMetaData();
			// The table name is passed as a pattern, so "_" or "%" in a name act as wildcards.
			ResultSet rs = md.getColumns(null, null, table, "%");
			while (rs.next()) {
				list.add(new Field(rs.getString("COLUMN_NAME"), rs.getInt("DATA_TYPE")));
			}
			rs.close();
		} catch (Exception e) {
			Dialogs.showError(this, e);
		}
		// After an error the list is empty, so setQuery lists no fields and the SQL becomes
		// "select * from <table>".
		return list;
	}

	/**
	 * 以XML树选择来源：选中结点的来源为xs('路径')，字段为结点的属性和子元素
	 */
	public void setRoot(Element root) {
		// Each call replaces the source pane, including any table list shown there.
		treePanel = new TreePanel();
		treePanel.setEditable(false);
		treePanel.setRoot(root);
		treePanel.tree.addTreeSelectionListener(new TreeSelectionListener() {
			public void valueChanged(TreeSelectionEvent e) {
				if (e.getPath() != null) {
					Object o = ((XmlTreeNode) e.getPath().getLastPathComponent()).getUserObject();
					if (o instanceof ElementItem) {
						Element el = ((ElementItem) o).element;
						// Single quotes in the element path are doubled for the SQL literal, so
						// the path /a/b'c becomes xs('/a/b''c'). Selecting an attribute node
						// changes nothing.
						setQuery("xs('" + el.getPath().replaceAll("'", "''") + "')", XmlFieldExtractor.fieldsOf(el));
					}
				}
			}
		});
		sourcePanel.removeAll();
		sourcePanel.add(treePanel, BorderLayout.CENTER);
	}

	/**
	 * 设置来源(表名、xs(...)或子查询)和可选的字段
	 */
	public void setQuery(String sql, List columns) {
		from = sql;
		// A copy, so later changes to the caller's list do not reach the dialog.
		fields = new ArrayList(columns);
		// Clearing can fire a selection change and run updateSql early; the call at the end writes
		// the final text.
		fieldModel.clear();
		for (int i = 0; i < fields.size(); i++) {
			fieldModel.addElement(columnOf((Field) fields.get(i)));
		}
		updateSql();
	}

	/**
	 * 查询列：XML字段为xv('.路径') 别名，其它为字段名
	 */
	private static String columnOf(Field f) {
		// XML fields, recognized by the ALISE property, become an xv expression followed by the
		// alias. For example, name "/@id" with alias "id" gives "xv('./@id') id", and name "/"
		// gives "xv() " plus the alias.
		if (f instanceof SqlColumn && ((SqlColumn) f).properties.get("ALISE") != null) {
			String alias = (String) ((SqlColumn) f).properties.get("ALISE");
			String expr = f.name.equals("/") ? "xv()" : "xv('." + f.name + "')";
			return expr + " " + alias;
		}
		// Database columns are used by their plain name.
		return f.name;
	}

	private void updateSql() {
		StringBuffer sb = new StringBuffer("select ");
		// The selected indices come in list order, so the columns follow the list and not the
		// click order.
		int[] indices = fieldList.getSelectedIndices();
		Object[] selected = new Object[indices.length];
		for (int i = 0; i < indices.length; i++) {
			selected[i] = fieldModel.get(indices[i]);
		}
		// No selection means every listed field, and no listed fields means "*". For example,
		// unselected fields a and b with from T and condition x>1 give "select a,b from T where
		// x>1".
		if (selected.length == 0) {
			selected = fieldModel.toArray();
		}
		if (selected.length == 0) {
			sb.append("*");
		}
		for (int i = 0; i < selected.length; i++) {
			if (i > 0) {
				sb.append(",");
			}
			sb.append(selected[i]);
		}
		sb.append(" from ").append(from);
		// The condition is added only while criterionPanel is visible and the text is not blank;
		// hiding the panel drops the where clause.
		if (criterionPanel.isVisible() && whereField.getText().trim().length() > 0) {
			sb.append(" where ").append(whereField.getText().trim());
		}
		// Replaces whatever was typed into the area since the last rebuild.
		sqlArea.setText(sb.toString());
	}

	public String getSql() {
		// Returns the area's content, so hand edits made after the last rebuild are included.
		return sqlArea.getText();
	}

	/**
	 * 设计的结果，即查询语句
	 */
	public String getResult() {
		return getSql();
	}
}
