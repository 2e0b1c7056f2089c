/*
 * A black caret rectangle that its own Swing timer, started in the constructor, toggles every 500
 * ms by flipping shown and repainting. Moving the caret with setBounds shows it at once and
 * restarts the interval.
 */
package com.ralritia;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;
import javax.swing.Timer;

/**
 * 闪烁的光标,由获得焦点的画布加入
 */
public class CaretView extends JComponent implements ActionListener {
	private boolean shown = true;
	private Timer timer = new Timer(500, this);

	public CaretView() {
		timer.start();
	}

	public void actionPerformed(ActionEvent e) {
		shown = !shown;
		repaint();
	}

	/**
	 * 移动后立即显示,重新开始闪烁
	 */
	public void setBounds(int x, int y, int width, int height) {
		super.setBounds(x, y, width, height);
		shown = true;
		timer.restart();
	}

	protected void paintComponent(Graphics g) {
		if (shown) {
			g.setColor(Color.BLACK);
			g.fillRect(0, 0, getWidth(), getHeight());
		}
	}
}
