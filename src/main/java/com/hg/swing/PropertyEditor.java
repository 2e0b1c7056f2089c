/*
 * A form panel that collects FormFields through addField. build lays them out as a two-column
 * grid, one row per field in insertion order, with each label right-aligned and each component
 * stretched. getValues reads every field back into a map from name to string. Fields added after
 * build appear only once build is called again.
 */
package com.hg.swing;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * 属性表单：每个字段一行，左为标签右为输入组件
 */
public class PropertyEditor extends JPanel {
	private ArrayList fields = new ArrayList();

	public PropertyEditor() {
		super(new BorderLayout());
	}

	public void addField(FormField field) {
		fields.add(field);
	}

	/**
	 * 按加入的次序排列字段
	 */
	public void build() {
		// Clearing first lets build be called again without duplicating rows.
		removeAll();
		JPanel form = new JPanel(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		// One constraints object is reused, and every property is reset for each column, because
		// the layout copies the constraints when the component is added.
		c.insets = new Insets(2, 2, 2, 2);
		for (int i = 0; i < fields.size(); i++) {
			FormField f = (FormField) fields.get(i);
			c.gridy = i;
			c.gridx = 0;
			c.weightx = 0;
			c.fill = GridBagConstraints.NONE;
			c.anchor = GridBagConstraints.EAST;
			form.add(new JLabel(f.label), c);
			c.gridx = 1;
			c.weightx = 1;
			c.fill = GridBagConstraints.HORIZONTAL;
			c.anchor = GridBagConstraints.WEST;
			// Only the height is forced; the component's preferred width is kept.
			if (f.height > 0) {
				f.component.setPreferredSize(new java.awt.Dimension(f.component.getPreferredSize().width, f.height));
			}
			form.add(f.component, c);
		}
		// Placing the form at NORTH keeps rows at their preferred height at the top instead of
		// stretching them over the panel.
		add(form, BorderLayout.NORTH);
		revalidate();
	}

	/**
	 * 字段名称到值
	 */
	public HashMap getValues() {
		HashMap m = new HashMap();
		for (int i = 0; i < fields.size(); i++) {
			FormField f = (FormField) fields.get(i);
			// If two fields share a name, the later one overwrites the earlier.
			m.put(f.name, f.getValue());
		}
		return m;
	}
}
