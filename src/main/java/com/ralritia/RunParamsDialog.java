/*
 * Modal dialog that builds one form field per ParamDef in params, choosing the widget from the
 * definition's kind and prefilling it with the definition's value. Each field is keyed by its
 * ParamDef key. That lets collectValues and fillValues move values between the form and a
 * key-to-value map, in params order. The dialog height is summed from the widgets while they are
 * built and is capped at 500.
 */
package com.ralritia;

import com.hg.pdfviewer.DateField;
import com.hg.swing.ColorButton;
import com.hg.swing.FileField;
import com.hg.swing.FormField;
import com.hg.swing.OptionField;
import com.hg.swing.TextArea;
import com.hg.swing.TextField;
import com.hg.util.HgException;
import com.hg.util.MapUtil;

import java.awt.Color;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;

public class RunParamsDialog extends DocDialog {
	public ArrayList params;
	private XDoc doc;
	private JPanel formPanel;
	private DocDesigner docModel;

	public JPanel getFormPanel() {
		return formPanel;
	}

	public RunParamsDialog(ArrayList arraylist, XDoc xdoc, DocDesigner doceditor) {
		setTitle("运行参数");
		params = arraylist;
		doc = xdoc;
		docModel = doceditor;
		buildUI();
		setModal(true);
	}

	public void buildUI() {
		// Running pixel height of the form. Two text fields 20 high give 40, plus 80 for the
		// buttons, so 120. Ten text areas give 10 × 81 + 80 = 890, which is cut to 500.
		int i = 0;
		for (int j = 0; j < params.size(); j++) {
			ParamDef paramdef = (ParamDef) params.get(j);
			JComponent jcomponent;
			if (paramdef.kind.equals("textarea")) {
				jcomponent = new TextArea();
				i++;
			} else if (paramdef.kind.equals("list")
					|| paramdef.kind.equals("combo")
					|| paramdef.kind.equals("select")
					|| paramdef.kind.equals("radio")
					|| paramdef.kind.equals("check")) {
				// Selection style passed to OptionField: 1 for list, combo and select, 2 for
				// radio, 3 for check.
				int k = 1;
				if (paramdef.kind.equals("check")) {
					k = 3;
				} else if (paramdef.kind.equals("radio")) {
					k = 2;
				}
				// A note starting with "sql:" is turned into options through DocFormats against
				// the doc. If that throws HgException, the field gets no options.
				if (paramdef.note.startsWith("sql:"))
					try {
						jcomponent = new OptionField(k, DocFormats.getOptions(doc,
								paramdef.note));
					} catch (HgException hgexception) {
						jcomponent = new OptionField(k, "");
					}
				else
					jcomponent = new OptionField(k, paramdef.note);
			} else if (paramdef.kind.equals("password")) {
				jcomponent = new JPasswordField();
			} else if (paramdef.kind.equals("hidden")) {
				jcomponent = new TextField();
				jcomponent.setVisible(false);
			} else if (paramdef.kind.equals("file")) {
				jcomponent = new FileField(0);
			} else if (paramdef.kind.equals("image")) {
				jcomponent = new ImageEditPanel(docModel);
			} else if (paramdef.kind.equals("color")) {
				jcomponent = new ColorButton(Color.BLACK);
			} else if (paramdef.kind.equals("date")) {
				jcomponent = new DateField();
			} else {
				jcomponent = new com.hg.swing.TextField();
			}
			FormField formfield = new FormField(paramdef.key, paramdef.getLabel(), jcomponent);
			if (paramdef.kind.equals("textarea")) {
				jcomponent.setPreferredSize(new Dimension(0, 80));
				i += 80;
				formfield.height = 100;
			} else {
				i += jcomponent.getPreferredSize().height;
				jcomponent.setPreferredSize(new Dimension(0, jcomponent
						.getPreferredSize().height));
			}
			formfield.setValue(paramdef.value);
			fields.add(formfield);
		}

		formPanel = createFormPanel();
		getContentPane().add(new JScrollPane(formPanel), "Center");
		getContentPane().add(createButtonPanel(), "South");
		i += 80;
		if (i > 500)
			i = 500;
		setSize(400, i);
		layoutDialog();
	}

	public HashMap collectValues() {
		HashMap hashmap = new HashMap();
		for (int i = 0; i < params.size(); i++) {
			ParamDef paramdef = (ParamDef) params.get(i);
			hashmap.put(paramdef.key, getValue(paramdef.key));
		}

		return hashmap;
	}

	/**
	 * A key missing from the map keeps the field's current value, which is passed as the fallback.
	 */
	public void fillValues(HashMap hashmap) {
		for (int i = 0; i < params.size(); i++) {
			ParamDef paramdef = (ParamDef) params.get(i);
			setValue(paramdef.key, MapUtil.getString(hashmap, paramdef.key,
					getValue(paramdef.key)));
		}

	}
}
