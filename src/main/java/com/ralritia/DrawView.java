/*
 * Edits a polygon whose vertices are stored in the points property as space-separated x,y pairs.
 * Each change rebuilds that string and passes it to setPoints, which sets the property and
 * repaints. Changes are adding a vertex on click, deleting the nearest one, moving, scaling or
 * generating a regular polygon.
 */
package com.ralritia;

import com.hg.util.NumberUtil;

import java.awt.event.MouseEvent;

/**
 * 多边形元素面板:绘制状态下单击加顶点,清除状态下单击删除最近的顶点
 */
public class DrawView extends ElementPanel {
	public boolean drawMode;
	public boolean clearMode;

	public DrawView(DocDesigner editor, SheetModel model) {
		super(editor, model);
	}

	public DrawView(DocDesigner editor, XDoc doc) {
		this(editor, new SheetModel(doc));
	}

	/**
	 * 顶点为框内切椭圆上均分的n个点,第一个在正上方
	 */
	public void setVertexCount(int n) {
		SheetModel sm = (SheetModel) model;
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < n; i++) {
			// Angles start at minus 90 degrees, so vertex 0 is at top centre. Example: n 4, width
			// 100, height 60 gives 50,0 100,30 50,60 0,30.
			double a = 2 * Math.PI * i / n - Math.PI / 2;
			if (i > 0)
				sb.append(" ");
			sb.append(Math.round(sm.width / 2.0 * (1 + Math.cos(a)))).append(",")
					.append(Math.round(sm.height / 2.0 * (1 + Math.sin(a))));
		}
		setPoints(sb.toString());
	}

	public void moveBy(int dx, int dy) {
		transform(1, dx, dy);
	}

	public void scale(double factor) {
		transform(factor, 0, 0);
	}

	protected void onClick(int x, int y, MouseEvent evt) {
		super.onClick(x, y, evt);
		// The click is shifted back by the step unit and converted to unscaled model units.
		int px = editor.unscaled(x - editor.getStepUnit());
		int py = editor.unscaled(y - editor.getStepUnit());
		String text = ((SheetModel) model).pointsText.trim();
		if (drawMode) {
			// Text with no comma counts as empty and is replaced by the first pair; otherwise the
			// pair is appended.
			setPoints(text.length() == 0 || text.indexOf(",") < 0 ? px + "," + py : text + " " + px + "," + py);
		} else if (clearMode && text.indexOf(",") > 0) {
			String[] pts = text.split("\\s+");
			// Ties keep the earliest vertex; malformed pairs are never chosen but stay in the
			// rebuilt string.
			int nearest = -1;
			double min = 0;
			for (int i = 0; i < pts.length; i++) {
				String[] xy = pts[i].split(",");
				if (xy.length != 2)
					continue;
				double d = Math.hypot(NumberUtil.toInt(xy[0], 0) - px, NumberUtil.toInt(xy[1], 0) - py);
				if (nearest < 0 || d < min) {
					nearest = i;
					min = d;
				}
			}
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < pts.length; i++) {
				if (i != nearest)
					sb.append(sb.length() > 0 ? " " : "").append(pts[i]);
			}
			setPoints(sb.toString());
		}
	}

	private void transform(double factor, int dx, int dy) {
		String[] pts = ((SheetModel) model).pointsText.trim().split("\\s+");
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < pts.length; i++) {
			String[] xy = pts[i].split(",");
			if (xy.length != 2)
				continue;
			if (sb.length() > 0)
				sb.append(" ");
			// Scaling multiplies about the model origin, not the centre, before the offset is
			// added; malformed pairs are dropped.
			sb.append(Math.round(NumberUtil.toInt(xy[0], 0) * factor) + dx).append(",")
					.append(Math.round(NumberUtil.toInt(xy[1], 0) * factor) + dy);
		}
		setPoints(sb.toString());
	}

	private void setPoints(String points) {
		setProperty("points", points);
		repaint();
	}

	protected ElementPanel createEmptyCopy() {
		return new DrawView(editor, (SheetModel) model.clone());
	}
}
