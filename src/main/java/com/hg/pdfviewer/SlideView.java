/*
 * Slide-show viewer built on BaseViewer. It keeps only a page index, hides the bar and navigation,
 * and repaints its own component whenever the page or the fit mode changes. Mouse and key handlers
 * move the index through navTo, which ignores pages out of range, so at either end further input
 * does nothing.
 */
package com.hg.pdfviewer;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;

import javax.swing.JComponent;

/**
 * 幻灯片视图:黑底上一次显示一页,适合宽度和(或)高度;单击、空格、右方向和PageDown到下一页,
 * 左方向和PageUp到上一页
 */
public class SlideView extends BaseViewer {
	private int page = 0;
	private boolean fitWidth = true;
	private boolean fitHeight = true;
	private JComponent view = new JComponent() {
		protected void paintComponent(Graphics g) {
			paintSlide((Graphics2D) g);
		}
	};

	public SlideView(JpdViewer host, ArrayList docs) {
		super(host, docs);
		setBarVisible(false);
		setNavVisible(false);
		// Made focusable so that the key listener can receive key presses.
		view.setFocusable(true);
		view.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				navTo(page + 1, 0, 0);
			}
		});
		view.addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				int key = e.getKeyCode();
				if (key == KeyEvent.VK_SPACE || key == KeyEvent.VK_RIGHT || key == KeyEvent.VK_PAGE_DOWN) {
					navTo(page + 1, 0, 0);
				} else if (key == KeyEvent.VK_LEFT || key == KeyEvent.VK_PAGE_UP) {
					navTo(page - 1, 0, 0);
				}
			}
		});
	}

	public void setFitWidth(boolean fit) {
		fitWidth = fit;
		view.repaint();
	}

	public void setFitHeight(boolean fit) {
		fitHeight = fit;
		view.repaint();
	}

	public JComponent getViewComponent() {
		return view;
	}

	public void setDocument(Document2 doc) {
		super.setDocument(doc);
		// A new document always starts at its first page.
		page = 0;
		view.repaint();
	}

	public int[] getPosition() {
		// Slides have no scroll position, so x and y are always 0.
		return new int[] { page, 0, 0 };
	}

	public void navTo(int page, int x, int y) {
		if (document != null && page >= 0 && page < document.pageCount) {
			this.page = page;
			view.repaint();
		}
	}

	private void paintSlide(Graphics2D g) {
		g.setColor(Color.BLACK);
		g.fillRect(0, 0, view.getWidth(), view.getHeight());
		if (document == null || page >= document.pageCount || document.pageWidth <= 0 || document.pageHeight <= 0) {
			return;
		}
		double sx = (double) view.getWidth() / document.pageWidth;
		double sy = (double) view.getHeight() / document.pageHeight;
		// When both fits are on, the smaller factor is used so that the whole page shows: a
		// 612×792 page in a 1000×600 view gives sx ≈ 1.63 and sy ≈ 0.76, so the scale is about
		// 0.76. With neither fit on, the page is drawn at one unit per pixel.
		double scale = fitWidth && fitHeight ? Math.min(sx, sy) : fitWidth ? sx : fitHeight ? sy : 1;
		// Working on a copy keeps the translate and scale from reaching the caller's Graphics.
		Graphics2D g2 = (Graphics2D) g.create();
		// Centers the page. The vertical offset is kept at 0 or more, so a page taller than the
		// view starts at its top, while the horizontal offset may go negative.
		g2.translate((view.getWidth() - document.pageWidth * scale) / 2, Math.max(0, (view.getHeight() - document.pageHeight * scale) / 2));
		g2.scale(scale, scale);
		g2.setColor(Color.WHITE);
		g2.fillRect(0, 0, document.pageWidth, document.pageHeight);
		Document2.prepareGraphics(g2);
		document.getPage(page).render(g2, false);
		g2.dispose();
	}
}
