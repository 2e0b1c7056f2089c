package com.ralritia;

import com.hg.swing.PopupField;
import com.hg.util.StringUtil;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;

/**
 * Popup field for choosing which border lines to draw. A pattern string has up to eight '0'/'1'
 * characters for left, top, right, bottom, the two diagonals, the horizontal middle and the
 * vertical middle. The popup, its toggle buttons and okAction are static, so every instance shares
 * them. showPicker points okAction at the field that opened the popup and loads that field's value
 * into the buttons. confirm then writes the toggles back through okAction. An empty pattern stands
 * for the plain outer box "1111" everywhere.
 */
public class PatternPicker extends PopupField {
	static public JPopupMenu popup = new JPopupMenu();
	static public JComponent anchor;
	/**
	 * Replaced on each showPicker, so confirm always writes to the field that opened the popup
	 * last.
	 */
	static public ActionListener okAction;
	static JToggleButton bits[];
	static {
		popup.setLayout(new BorderLayout());
		JPanel p = new JPanel(new BorderLayout());
		// Indexes 0 to 3 stay blank side buttons, while 4 to 7 are replaced with buttons labelled
		// for their line. They are placed around the invert button roughly where each line appears
		// in a box.
		bits = new JToggleButton[8];
		for (int i = 0; i < bits.length; i++)
			bits[i] = new JToggleButton(" ");
		bits[4] = new JToggleButton("\\");
		bits[5] = new JToggleButton("/");
		bits[6] = new JToggleButton("-");
		bits[7] = new JToggleButton("|");
		p.add(bits[0], BorderLayout.WEST);
		JPanel p2 = new JPanel(new BorderLayout());
		p2.add(bits[1], BorderLayout.CENTER);
		p2.add(bits[4], BorderLayout.WEST);
		p2.add(bits[5], BorderLayout.EAST);
		p.add(p2, BorderLayout.NORTH);
		p.add(bits[2], BorderLayout.EAST);
		JPanel p3 = new JPanel(new BorderLayout());
		p3.add(bits[3], BorderLayout.CENTER);
		p3.add(bits[6], BorderLayout.WEST);
		p3.add(bits[7], BorderLayout.EAST);
		p.add(p3, BorderLayout.SOUTH);
		JButton rev = new JButton("反选");
		rev.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				for (int i = 0; i < bits.length; i++) {
					bits[i].setSelected(!bits[i].isSelected());
				}
			}
		});
		p.add(rev, BorderLayout.CENTER);
		
		// Presets, read through the bit order: "0000" draws nothing, "0001" only the bottom,
		// "1111" the box, "111111" the box and both diagonals, "11110011" the box and both middle
		// lines, and "11111111" all eight.
		String patterns[] = {"0000", "0001", "1111", "111111", "11110011", "11111111"};
		JToolBar tb = new JToolBar();
		tb.setRollover(true);
		tb.setFloatable(false);
		ActionListener patternAction = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				JButton btn = (JButton) e.getSource();
				applyPattern(btn.getName());
				// A preset applies and confirms at once, without waiting for the OK button.
				confirm();
			}
		};
		for (int i = 0; i < patterns.length; i++) {
			JButton bpattern = new JButton(patternIcon(patterns[i]));
			bpattern.setName(patterns[i]);
			bpattern.addActionListener(patternAction);
			tb.add(bpattern);
		}
		popup.add(tb, BorderLayout.NORTH);
		popup.add(p, BorderLayout.CENTER);
		JButton bok = new JButton("确定");
		bok.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				confirm();
			}
		});
		popup.add(bok, BorderLayout.SOUTH);
		popup.setPopupSize(200, 220);
	}

	public void setValue(String v) {
		super.setValue(v);
		// Keeps the button's icon in step with every value set.
		button.setIcon(patternIcon(v));
	}

	protected void showPicker() {
		okAction = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				setValue(getPattern());
				fireValueChanged();
			}
		};
		applyPattern(getValue());
		popup.show(this, 0, getHeight());
	}

	/**
	 * 返回边框格式图标
	 * 
	 * @param pattern
	 *            String 格式字串 : 左 上 右 下 斜1(\) 斜2(/) 中2 中1
	 * @return Icon
	 */
	static public Icon patternIcon(String pattern) {
		// Lines are drawn on a 15×15 square inside a white 16×16 image. The pattern is padded with
		// '0' to eight characters, so in "11" only left and top are drawn.
		if (pattern.length() == 0)
			pattern = "1111"; // 外框
		Rectangle2D.Double bound = new Rectangle2D.Double(0, 0, 15, 15);
		GeneralPath gp = new GeneralPath();
		String sp = StringUtil.padRight(pattern, 8, "0");
		int i = 0;
		if (sp.charAt(i++) == '1') {
			gp.moveTo(0, (float) bound.getHeight());
			gp.lineTo(0, 0);
		}
		if (sp.charAt(i++) == '1') {
			gp.moveTo(0, 0);
			gp.lineTo((float) bound.getWidth(), 0);
		}
		if (sp.charAt(i++) == '1') {
			gp.moveTo((float) bound.getWidth(), 0);
			gp.lineTo((float) bound.getWidth(), (float) bound.getHeight());
		}
		if (sp.charAt(i++) == '1') {
			gp.moveTo((float) bound.getWidth(), (float) bound.getHeight());
			gp.lineTo(0, (float) bound.getHeight());
		}
		if (sp.charAt(i++) == '1') {
			gp.moveTo(0, 0);
			gp.lineTo((float) bound.getWidth(), (float) bound.getHeight());
		}
		if (sp.charAt(i++) == '1') {
			gp.moveTo((float) bound.getWidth(), 0);
			gp.lineTo(0, (float) bound.getHeight());
		}
		if (sp.charAt(i++) == '1') {
			gp.moveTo(0, (float) bound.getHeight() / 2);
			gp.lineTo((float) bound.getWidth(), (float) bound.getHeight() / 2);
		}
		if (sp.charAt(i++) == '1') {
			gp.moveTo((float) bound.getWidth() / 2, 0);
			gp.lineTo((float) bound.getWidth() / 2,
					(float) bound.getHeight());
		}
		BufferedImage bm = new BufferedImage(16, 16,
				BufferedImage.TYPE_INT_RGB);
		Graphics2D g2 = (Graphics2D) bm.getGraphics();
		g2.setColor(Color.WHITE);
		g2.fillRect(0, 0, 16, 16);
		g2.setColor(Color.BLACK);
		g2.draw(gp);
		ImageIcon icon = new ImageIcon(bm);
		return icon;
	}

	static public String getPattern() {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < bits.length; i++) {
			sb.append(bits[i].isSelected() ? "1" : "0");
		}
		// The plain box is returned as "", the same form the empty-string rule reads back as
		// "1111", so the default round-trips unchanged.
		if (sb.toString().equals("11110000"))
			return "";
		return sb.toString();
	}

	/**
	 * Shows the popup without installing a new okAction, so confirming still writes to whichever
	 * field set it last.
	 */
	static public void showPattern(String pattern) {
		applyPattern(pattern);
		popup.setVisible(true);
	}

	static private void applyPattern(String pattern) {
		if (pattern.length() == 0)
			pattern = "1111"; // 外框
		String sp = StringUtil.padRight(pattern, 8, "0");
		for (int i = 0; i < bits.length; i++) {
			bits[i].setSelected(sp.charAt(i) == '1');
		}
	}

	static protected void confirm() {
		// okAction reads the toggles before the popup is hidden.
		okAction.actionPerformed(null);
		popup.setVisible(false);
	}
}
