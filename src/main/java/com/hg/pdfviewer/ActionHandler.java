/*
 * Serves as Swing Action and as mouse, key and change listener for the viewer. actionPerformed
 * dispatches on the numeric id through a switch to JpdViewer or to the ViewerPanel and its page
 * view, while the listener methods always go to the panel. Ids that use the panel, and every
 * listener method, need an instance made with the ViewerPanel constructor. Dragging keeps the last
 * screen position and scrolls the panel by each step's offset.
 */
package com.hg.pdfviewer;

import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

import javax.swing.AbstractAction;
import javax.swing.JMenuItem;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * 阅读器的操作,按编号:0缩放(滑块、比例框)和按键,3打印,6页面上的鼠标,12切换幻灯片视图,13图像校正,14抗锯齿,
 * 15关于,16保存,17上一页,18下一页,19首页,20末页,21转到输入的页,22打开,24全屏,26适合宽度,27适合页面,
 * 28实际大小,29缩略图
 */
public class ActionHandler extends AbstractAction implements MouseListener, MouseMotionListener, KeyListener,
		ChangeListener {
	private JpdViewer viewer;
	private ViewerPanel panel;
	private int id;
	private Point dragPoint;

	public ActionHandler(JpdViewer viewer, int id) {
		this.viewer = viewer;
		this.id = id;
	}

	public ActionHandler(ViewerPanel panel, int id) {
		// The panel's host becomes the viewer, so viewer-side ids also work on panel instances.
		this(panel.host, id);
		this.panel = panel;
	}

	public void actionPerformed(ActionEvent e) {
		// Ids not listed here fall through and do nothing.
		switch (id) {
		case 0:
			panel.onZoomTextChanged();
			break;
		case 3:
			viewer.print();
			break;
		case 12:
			viewer.changeType();
			break;
		case 13:
		case 14:
			// 菜单项自己切换选中状态,按键时由这里切换
			JMenuItem item = id == 13 ? viewer.getView().correctItem : viewer.getView().antialiasItem;
			// Swing has already toggled a clicked menu item; for other sources such as key
			// bindings the item is toggled here, so the item's selection always decides the flag.
			if (e.getSource() != item) {
				item.setSelected(!item.isSelected());
			}
			if (id == 13) {
				// The flags are static on Document2, so the change affects every open document on
				// the next repaint.
				Document2.correct = item.isSelected();
			} else {
				Document2.antialias = item.isSelected();
			}
			viewer.repaint();
			break;
		case 15:
			viewer.about();
			break;
		case 16:
			viewer.save();
			break;
		case 17:
			panel.pageView.previousPage();
			break;
		case 18:
			panel.pageView.nextPage();
			break;
		case 19:
			panel.pageView.firstPage();
			break;
		case 20:
			panel.pageView.lastPage();
			break;
		case 21:
			panel.pageView.goToTypedPage();
			break;
		case 22:
			viewer.open();
			break;
		case 24:
			viewer.fullScreen();
			break;
		case 26:
			panel.setZoomMode(PageView.ZOOM_FIT_WIDTH);
			break;
		case 27:
			panel.setZoomMode(PageView.ZOOM_FIT_PAGE);
			break;
		case 28:
			panel.setZoomMode(PageView.ZOOM_FIXED);
			break;
		case 29:
			panel.toggleFixedZoomState();
			break;
		}
	}

	public void stateChanged(ChangeEvent e) {
		panel.toggleFixedZoom();
	}

	public void keyPressed(KeyEvent e) {
		panel.pageView.handleKey(e);
	}

	public void keyReleased(KeyEvent e) {
	}

	public void keyTyped(KeyEvent e) {
	}

	public void mouseClicked(MouseEvent e) {
		// Only the left button is handled; AWT still delivers the first click of a double click
		// with count 1, so handleClick runs before handleDoubleClick.
		if (e.getButton() == MouseEvent.BUTTON1) {
			if (e.getClickCount() == 2) {
				panel.handleDoubleClick(e.getPoint());
			} else {
				panel.handleClick(e.getPoint());
			}
		}
	}

	public void mousePressed(MouseEvent e) {
		// Screen coordinates are used so that scrolling the component does not shift the reference
		// point during a drag.
		dragPoint = e.getLocationOnScreen();
		// The popup trigger is checked on both press and release because platforms differ in which
		// event carries it.
		if (e.isPopupTrigger()) {
			panel.pageView.showContextMenu(e.getPoint());
		}
	}

	public void mouseReleased(MouseEvent e) {
		dragPoint = null;
		if (e.isPopupTrigger()) {
			panel.pageView.showContextMenu(e.getPoint());
		}
	}

	public void mouseEntered(MouseEvent e) {
	}

	public void mouseExited(MouseEvent e) {
	}

	/**
	 * 拖动页面
	 */
	public void mouseDragged(MouseEvent e) {
		if (dragPoint != null) {
			Point p = e.getLocationOnScreen();
			// E.g. moving from (100,50) to (110,45) scrolls by (10,-5); the new point then becomes
			// the reference for the next step.
			panel.scrollBy(p.x - dragPoint.x, p.y - dragPoint.y);
			dragPoint = p;
		}
	}

	public void mouseMoved(MouseEvent e) {
		panel.handleMouseMove(e.getPoint());
	}
}
