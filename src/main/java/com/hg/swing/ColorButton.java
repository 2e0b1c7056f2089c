/*
 * A button that acts as a colour ValueEditor. Pressing it opens a colour chooser starting at the
 * current colour. A chosen colour is stored, repainted as a strip along the bottom edge, and
 * reported to the listener. The value is exchanged as hex text through ColorUtil, and an empty
 * string stands for no colour.
 */
package com.hg.swing;

import com.hg.util.ColorUtil;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * 颜色按钮：下沿显示当前颜色，按下选择颜色后通知listener；值为#rrggbb，无颜色为空串
 */
public class ColorButton extends JButton implements ValueEditor {
	public ChangeListener listener;
	private Color color;

	public ColorButton(Color color) {
		this.color = color;
		addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The chooser returns null on cancel, and then both the colour and the listener
				// stay unchanged.
				Color c = JColorChooser.showDialog(ColorButton.this, getToolTipText(), ColorButton.this.color);
				if (c != null) {
					setColor(c);
					if (listener != null) {
						listener.stateChanged(new ChangeEvent(ColorButton.this));
					}
				}
			}
		});
	}

	public Color getColor() {
		return color;
	}

	public void setColor(Color color) {
		this.color = color;
		repaint();
	}

	public String getValue() {
		return color == null ? "" : ColorUtil.toHex(color, false);
	}

	public void setValue(String value) {
		// Text that ColorUtil cannot parse falls back to null, which clears the colour.
		setColor(ColorUtil.parse(value, null));
	}

	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		if (color != null) {
			g.setColor(color);
			// The strip is inset 4 pixels on each side and is 3 pixels high, ending 3 pixels above
			// the bottom. On a 100x30 button it covers x 4 to 96 and y 24 to 27.
			g.fillRect(4, getHeight() - 6, getWidth() - 8, 3);
		}
	}
}
