/*
 * Popup menu that lists every function name in FunctionRegistry, sorted, lowercased and followed
 * by "()", and inserts the chosen one into the component that opened it. Each call to show clears
 * and rebuilds the items and stores the invoker as the target. actionPerformed then writes the
 * item text into that target, through insertAtCursor for a DocCanvas or by replacing the selection
 * of a text component.
 */
package com.ralritia;

import com.hg.sql.FunctionRegistry;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collections;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.text.JTextComponent;

/**
 * 表达式的自动补全:列出可调用的函数,选中后以"名称()"插入到光标处
 */
public class CompletionPopup extends JPopupMenu implements ActionListener {
	protected DocDesigner owner;
	private Component target;

	public CompletionPopup(DocDesigner owner) {
		this.owner = owner;
	}

	/**
	 * context为光标前的文字,在invoker的(x,y)处弹出
	 */
	public void show(Component invoker, String context, int x, int y) {
		target = invoker;
		removeAll();
		ArrayList names = new ArrayList(FunctionRegistry.functionMap.keySet());
		Collections.sort(names);
		for (int i = 0; i < names.size(); i++) {
			JMenuItem item = new JMenuItem(((String) names.get(i)).toLowerCase() + "()");
			item.addActionListener(this);
			add(item);
		}
		show(invoker, x, y);
	}

	public void actionPerformed(ActionEvent e) {
		String text = ((JMenuItem) e.getSource()).getText();
		if (target instanceof DocCanvas) {
			((DocCanvas) target).insertAtCursor(text);
		} else if (target instanceof JTextComponent) {
			((JTextComponent) target).replaceSelection(text);
		}
		// Focus goes back to the target after insertion, so typing continues where the function
		// was inserted.
		target.requestFocus();
	}
}
