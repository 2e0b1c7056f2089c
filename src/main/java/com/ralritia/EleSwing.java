/*
 * Draws a Swing component as a static picture inside a document element. paint picks the component
 * kind from the compType attribute, fills it from the value attribute, then sets font, border,
 * size and foreground color. paintChildren then prints it and, recursively, its nested components
 * onto the given Graphics. Any exception along the way is caught in paint and drawn as red text in
 * place of the component.
 */
package com.ralritia;

import com.hg.swing.ComboBox;
import com.hg.swing.TextField;
import com.hg.util.NumberUtil;
import com.hg.xdoc.ExtEle;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JProgressBar;
import javax.swing.JRadioButton;
import javax.swing.JSlider;

public class EleSwing extends ExtEle {
	public void paint(Graphics g) {
		try {
			String compType = getAttribute("compType", "text");
			JComponent com = null;
			String str = getAttribute("value", "");
			String border = getAttribute("border", "");
			if (compType.equals("button")) {
				com = new JButton(str);
			} else if (compType.equals("text")) {
				com = new TextField(str);
			} else if (compType.equals("textarea")) {
				com = new javax.swing.JTextArea(str);
			} else if (compType.equals("label")) {
				com = new JLabel(str);
			} else if (compType.equals("password")) {
				com = new JPasswordField(str);
			} else if (compType.equals("combo")) {
				com = new ComboBox();
				((ComboBox) com).addItem(str);
			} else if (compType.equals("check")) {
				// The value holds a label and an optional flag: "Agree,true" gives a checked box
				// labelled Agree, while "Agree" or "Agree,false" leaves it unchecked.
				String[] tmp = str.split(",");
				JCheckBox checkbox = new JCheckBox(tmp[0]);
				checkbox.setSelected(tmp.length > 1 && tmp[1].equals("true"));
				com = checkbox;
			} else if (compType.equals("radio")) {
				String[] tmp = str.split(",");
				JRadioButton radio = new JRadioButton(tmp[0]);
				radio.setSelected(tmp.length > 1 && tmp[1].equals("true"));
				com = radio;
			} else if (compType.equals("progress")) {
				com = new JProgressBar(0, 100);
				// If the value is not a number, the failure is swallowed, so the bar keeps its
				// starting value of 0 and shows no percentage text.
				try {
					((JProgressBar) com).setValue(NumberUtil.toInt(str));
					((JProgressBar) com).setStringPainted(true);
				} catch (Exception e) {
				}
			} else if (compType.equals("slider")) {
				com = new JSlider(0, 100);
				try {
					((JSlider) com).setValue(NumberUtil.toInt(str));
				} catch (Exception e) {
				}
			} else if (compType.equals("border")) {
				com = new JPanel();
			} else if (compType.equals("frame")) {
				com = new JInternalFrame(str, true, true, true, true);
			} else if (compType.equals("dialog")) {
				com = new JInternalFrame(str, false, true, false, false);
			} else if (compType.length() > 0) {
				// Any other type is taken as a class name, loaded without running its static
				// initializer and built through its no-argument constructor. A class that is not a
				// JComponent fails the cast and ends in the red error text. Such a component gets
				// the value only as its tooltip.
				com = Class.forName(compType, false, EleSwing.class.getClassLoader())
						.asSubclass(JComponent.class).newInstance();
				com.setToolTipText(str);
			}
			if (com != null) {
				com.setFont(new Font("", 0, 14));
				if (border.equals("raised")) {
					com.setBorder(BorderFactory.createRaisedBevelBorder());
				} else if (border.equals("lower")) {
					com.setBorder(BorderFactory.createLoweredBevelBorder());
				} else if (border.equals("etche")) {
					com.setBorder(BorderFactory.createEtchedBorder());
				} else if (border.equals("empty")) {
					com.setBorder(BorderFactory.createEmptyBorder());
				} else {
					// Without a recognized border the default border stays and the background is
					// made fully transparent.
					com.setBackground(new Color(0, 0, 0, 0));
				}
				// The title wraps whatever border was chosen above, so "border" with "raised"
				// gives a titled raised bevel.
				if (compType.equals("border")) {
					com.setBorder(BorderFactory.createTitledBorder(com
							.getBorder(), str));
				}
				// The component is never added to a shown window, so its size must be set here for
				// layout and printing to work.
				com.setSize(getWidth(), getHeight());
				if (getColor() != null) {
					com.setForeground(getColor());
				}
				paintChildren(g, com);
			}
			com = null;
		} catch (Exception e) {
			g.setFont(FontCache.getFont("", 0, 12.0F));
			g.setColor(Color.RED);
			g.drawString(e.getMessage() != null ? e.getMessage() : e.toString(), 0, 12);
		}
	}

	/**
	 * Lays out and prints the component, then repeats this for each Swing child, using a graphics
	 * copy translated and clipped to that child's bounds and disposed afterwards; other children
	 * are only laid out.
	 */
	private void paintChildren(Graphics g, JComponent com) {
		com.doLayout();
		com.print(g);
		for (int i = 0; i < com.getComponentCount(); i++) {
			Component comp = com.getComponent(i);
			comp.doLayout();
			if (comp instanceof JComponent) {
				Graphics2D g2d = (Graphics2D) g.create(comp.getX(),
						comp.getY(), comp.getWidth(), comp.getHeight());
				paintChildren(g2d, (JComponent) comp);
				g2d.dispose();
			}
		}
	}
}
