/*
 * Shared state for viewer views: the host JpdViewer, the list of documents, the current Document2
 * and an optional frame whose title follows the document title. Most view methods here return
 * neutral defaults: no scroll area, position {0,0,0}, scale 1 and an empty selectCell, so navTo
 * does nothing unless selectCell is overridden. drawHighlight is a static helper that maps an area
 * from page units to screen and paints it.
 */
package com.hg.pdfviewer;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.util.ArrayList;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JToolBar;

/**
 * 文档视图(页面视图ViewerPanel、幻灯片视图SlideView)的基类:工具栏、目录是否显示、当前文档及定位
 */
public class BaseViewer {
	public JToolBar toolBar;
	public JCheckBoxMenuItem correctItem = new JCheckBoxMenuItem(Resource.getString("Correct"));
	public JCheckBoxMenuItem antialiasItem = new JCheckBoxMenuItem(Resource.getString("Antialias"));
	public Document2 document;
	public JpdViewer host;
	protected ArrayList documents;
	protected JFrame frame;
	private boolean barVisible = true;
	/**
	 * Both visibility flags are only recorded here.
	 */
	private boolean navVisible = true;

	public BaseViewer(JpdViewer host, ArrayList docs) {
		this.host = host;
		this.documents = docs;
	}

	public boolean isBarVisible() {
		return barVisible;
	}

	public void setBarVisible(boolean visible) {
		barVisible = visible;
	}

	public boolean isNavVisible() {
		return navVisible;
	}

	public void setNavVisible(boolean visible) {
		navVisible = visible;
	}

	public Component getToolBar() {
		return toolBar;
	}

	public JComponent getViewComponent() {
		// Defaults to the scroll area, which is null in this class.
		return getScrollArea();
	}

	/**
	 * 显示页面的组件
	 */
	public JComponent getScrollArea() {
		return null;
	}

	public String getTitle() {
		return document == null ? "" : document.title;
	}

	public void setDocument(Document2 doc) {
		document = doc;
		// The title is shown whenever the document or the frame is set, so whichever arrives
		// second puts it on the window.
		showTitle();
	}

	/**
	 * 当前位置:{页, x, y}
	 */
	public int[] getPosition() {
		return new int[] { 0, 0, 0 };
	}

	public void navTo(int page, int x, int y) {
		selectCell(page, x, y);
	}

	public void selectCell(int page, int x, int y) {
	}

	public void setFrame(JFrame frame) {
		this.frame = frame;
		showTitle();
	}

	/**
	 * 窗口标题为文档的标题
	 */
	private void showTitle() {
		// An empty title leaves the frame's existing title unchanged.
		if (frame != null && getTitle().length() > 0) {
			frame.setTitle(getTitle());
		}
	}

	public Point2D getScale() {
		return getScalePoint();
	}

	public Point2D getScalePoint() {
		return new Point2D.Double(1, 1);
	}

	public Destination findDestination(String name) {
		// Returns null for an unknown name; document must be set first.
		return (Destination) document.destinations.get(name);
	}

	/**
	 * 突出显示页面上的区域:area为页面单位,页面左上角在origin,按sx、sy缩放
	 */
	public static void drawHighlight(Graphics2D g, Shape area, Point origin, double sx, double sy) {
		// The translation is applied after the scale, so area point (10,20) with origin (5,5) and
		// sx = sy = 2 lands at (25,45).
		AffineTransform t = AffineTransform.getTranslateInstance(origin.x, origin.y);
		t.scale(sx, sy);
		Shape s = t.createTransformedShape(area);
		// A translucent blue fill (alpha 40 of 255) first, then an opaque blue outline on top.
		g.setColor(new Color(0, 0, 255, 40));
		g.fill(s);
		g.setColor(Color.BLUE);
		g.draw(s);
	}
}
