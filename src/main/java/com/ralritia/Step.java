/*
 * Holds one laid-out line of a paragraph: text pieces (ShapeNode), inline panels (ElementPanel),
 * an optional bullet prefix, and the line's x, y and height. getCaretBounds and paint both walk
 * the elements left to right and advance a running x through widthOf, so a caret lands where paint
 * draws each item. splitAt cuts the line at a caret position and hands the tail to the caller for
 * a new line.
 */
package com.ralritia;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.font.FontRenderContext;
import java.util.ArrayList;

/**
 * 段落排版后的一行:文字(ShapeNode)和行内元素(ElementPanel)
 */
public class Step {
	/** 所属段落 **/
	public Paragraph3 para;
	/** 行中的ShapeNode和ElementPanel **/
	public ArrayList elements;
	/** 行号 **/
	public int index;
	/** 相对左边距的起点,顶部的位置,含行距的高度 **/
	public int x, y, height;
	/** 项目符号,只在段落的第一行 **/
	public ShapeNode prefix;

	/**
	 * One shared render context with no transform, antialiasing on and fractional metrics off;
	 * paint uses it only to measure descents.
	 */
	private static final FontRenderContext FRC = new FontRenderContext(null, true, false);

	public Step(Paragraph3 para) {
		this(para, new ArrayList(), 0);
	}

	public Step(Paragraph3 para, ArrayList elements, int height) {
		this.para = para;
		this.elements = elements;
		this.height = height;
	}

	/**
	 * 元素所占的宽度,行内元素不计边框
	 */
	private int widthOf(Object elem, int left) {
		if (elem instanceof ElementPanel) {
			// Inline panels carry a border of one step unit on each side, so twice the step unit
			// is taken off. For example, a 50-wide panel with step unit 4 advances x by 42.
			return left + ((ElementPanel) elem).getWidth() - para.context.getStepUnit() * 2;
		}
		return (int) (left + ((ShapeNode) elem).getWidth());
	}

	/**
	 * 第element个元素中offset处的光标位置,x不含左边距
	 */
	public Rectangle getCaretBounds(int element, int offset) {
		int left = x;
		if (prefix != null) {
			left = (int) (left + prefix.getWidth());
		}
		for (int i = 0; i < element; i++) {
			left = widthOf(elements.get(i), left);
		}
		Object elem = elements.get(element);
		if (elem instanceof ShapeNode) {
			left = (int) (left + ((ShapeNode) elem).getRangeWidth(0, offset));
		} else if (offset == 1) {
			left = widthOf(elem, left);
		}
		return new Rectangle(left, y, 1, height);
	}

	/**
	 * 在第element个元素的offset处断开,返回其后的元素并从本行移除。文字在offset处分成两段;
	 * offset为0的行内元素也放入返回的列表,但留在本行,由调用者移除
	 */
	public ArrayList splitAt(int element, int offset) {
		ArrayList rest = new ArrayList();
		Object elem = elements.get(element);
		if (elem instanceof ShapeNode) {
			ShapeNode node = (ShapeNode) elem;
			ShapeNode tail = new ShapeNode(node);
			tail.setText(node.getText().substring(offset));
			node.setText(node.getText().substring(0, offset));
			rest.add(tail);
		} else if (offset == 0) {
			rest.add(elem);
		}
		// Everything after the split element moves in order, so the returned list keeps the line's
		// order.
		while (elements.size() > element + 1) {
			rest.add(elements.remove(element + 1));
		}
		return rest;
	}

	/**
	 * 以left为左边距绘制本行,文字和元素底部对齐
	 */
	public void paint(Graphics g, int left) {
		Graphics2D g2 = (Graphics2D) g;
		float descent = 0;
		for (int i = 0; i < elements.size(); i++) {
			if (elements.get(i) instanceof ShapeNode) {
				ShapeNode node = (ShapeNode) elements.get(i);
				// The largest descent of any text piece sets the baseline, so all pieces share one
				// baseline and low-reaching glyphs still fit in the line height.
				descent = Math.max(descent, node.getFont().getLineMetrics(node.getText(), FRC).getDescent());
			}
		}
		int baseline = (int) (y + height - descent);
		int pos = left + x;
		if (prefix != null) {
			prefix.paint(g2, pos, baseline);
			pos = (int) (pos + prefix.getWidth());
		}
		for (int i = 0; i < elements.size(); i++) {
			Object elem = elements.get(i);
			if (elem instanceof ShapeNode) {
				((ShapeNode) elem).paint(g2, pos, baseline);
			} else {
				ElementPanel ep = (ElementPanel) elem;
				// The panel is moved into place before printing, because its bounds give the clip
				// for g3.
				ep.placeAt(pos, y, height);
				Graphics g3 = g.create(ep.getX(), ep.getY(), ep.getWidth(), ep.getHeight());
				ep.print(g3);
				g3.dispose();
			}
			pos = widthOf(elem, pos);
		}
	}
}
