/*
 * Holds one run of text in a paragraph line and measures it, paints it and tracks its selection.
 * Widths are measured with a fixed integer-metrics render context at the paragraph context's
 * scale, and are cached in width until refresh clears them. Every change to text or format calls
 * refresh, so the next getWidth measures again.
 */
package com.ralritia;

import com.hg.util.ColorUtil;
import com.hg.util.NumberUtil;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.font.FontRenderContext;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.util.HashMap;
import java.util.Iterator;

import javax.swing.UIManager;

/**
 * 行中的一段文字:包装一个TextRun2,负责测量、绘制和选中范围
 */
public class ShapeNode implements Cloneable {
	/** 所在的段落 **/
	public Paragraph3 para;
	/** 文字及其格式 **/
	public TextRun2 run;
	/** 选中的字符范围,selStart小于0时未选中 **/
	protected int selStart = -1, selEnd = -1;
	/** 按显示比例测得的宽度,refresh后重新测量 **/
	protected double width = -1;

	/** 不用小数宽度,与屏幕上的绘制一致,逐字累加的整数宽度也不偏差 **/
	private static final FontRenderContext FRC = new FontRenderContext(null, true, false);

	public ShapeNode(Paragraph3 para, TextRun2 run) {
		this.para = para;
		this.run = run;
	}

	public ShapeNode(Paragraph3 para, XDoc doc) {
		this(para, new TextRun2(doc));
	}

	/**
	 * 同一段落中相同格式和文字的副本,文字元素也是复制的
	 */
	public ShapeNode(ShapeNode node) {
		this(node.para, (TextRun2) node.run.clone());
	}

	public Object clone() {
		return new ShapeNode(this);
	}

	public String getText() {
		return run.text;
	}

	/**
	 * 文字经setAttMap设置,含表达式的文字同时记在属性中,复制时不被原来的文字替换
	 */
	public void setText(String text) {
		HashMap m = new HashMap();
		m.put(DocElement.TEXT_NAME, text);
		run.setAttMap(m);
		refresh();
	}

	public void insertText(int offset, String text) {
		setText(run.text.substring(0, offset) + text + run.text.substring(offset));
	}

	public void insertChar(int offset, char c) {
		insertText(offset, String.valueOf(c));
	}

	/**
	 * 按显示比例缩放的字体
	 */
	public Font getFont() {
		double scale = para.context.getScale();
		// A scale of exactly 1 returns the run's own font without deriving a new one.
		return scale == 1 ? run.font : run.font.deriveFont((float) (run.font.getSize2D() * scale));
	}

	public boolean isUnderline() {
		return run.underline;
	}

	public boolean isThroughline() {
		return run.strikethrough;
	}

	public String getFontColor() {
		return Block.toText(run.fontColor);
	}

	public String getBackColor() {
		return Block.toText(run.backColor);
	}

	/**
	 * 文字在字体下的边界,换行符也计算在内
	 */
	public static Rectangle2D measure(Font font, String text) {
		return font.getStringBounds(text, FRC);
	}

	/**
	 * 文字或格式改变后,宽度在下次使用时重新测量
	 */
	public void refresh() {
		width = -1;
	}

	public double getWidth() {
		if (width < 0) {
			// The first call after a refresh measures the whole text; later calls reuse the cached
			// value.
			width = getRangeWidth(0, run.text.length());
		}
		return width;
	}

	/**
	 * from到to之间文字的宽度,换行符不占宽度
	 */
	public double getRangeWidth(int from, int to) {
		// from and to must lie within the text, or substring throws; newlines are dropped before
		// measuring.
		return measure(getFont(), run.text.substring(from, to).replace("\n", "")).getWidth();
	}

	/**
	 * 距文字左边x处最近的字符间隔
	 */
	public int getOffsetAt(int x) {
		// Each prefix is measured in turn until it reaches x. With prefix widths 10, 20 and 30 and
		// x 14, the second prefix gives 20; 14 minus 10 is less than 20 minus 14, so offset 1 is
		// returned. Any x past the end gives the text length.
		double last = 0;
		for (int i = 1; i <= run.text.length(); i++) {
			double w = getRangeWidth(0, i);
			if (w >= x) {
				return x - last < w - x ? i - 1 : i;
			}
			last = w;
		}
		return run.text.length();
	}

	/**
	 * 格式相同(除文字和名称外的属性都相同)的文字可以合并
	 */
	public boolean canMerge(ShapeNode node) {
		HashMap m1 = run.getAttMap();
		HashMap m2 = node.run.getAttMap();
		// Text and name are removed from both maps before comparing, so only the formatting
		// attributes decide.
		m1.remove(DocElement.TEXT_NAME);
		m2.remove(DocElement.TEXT_NAME);
		m1.remove("name");
		m2.remove("name");
		return m1.equals(m2);
	}

	/**
	 * 设置文字格式:font开头的样式为"true"/"false",zoom为字号的增量,以":"开头的为文字元素的属性
	 */
	public void setProperty(String name, Object value) {
		// Colours become hex strings and everything else becomes its string form, including "null"
		// for null; on is true only for the string "true", ignoring case.
		String v = value instanceof Color ? ColorUtil.toHex((Color) value, false) : String.valueOf(value);
		boolean on = Boolean.valueOf(v).booleanValue();
		if (name.startsWith(":")) {
			run.setAttribute(name.substring(1), v);
		} else if (name.equals("zoom")) {
			// zoom adds to the current size with a floor of 1; e.g. size 12 with zoom "-20" gives
			// 1, and a value that is not a number adds 0.
			run.font = run.font.deriveFont(Math.max(1, run.font.getSize2D() + NumberUtil.toInt(v, 0)));
		} else if (name.equals("fontBold")) {
			// The style bit is set or cleared with bit operations, so bold and italic are toggled
			// independently.
			run.font = run.font.deriveFont(on ? run.font.getStyle() | Font.BOLD : run.font.getStyle() & ~Font.BOLD);
		} else if (name.equals("fontItalic")) {
			run.font = run.font.deriveFont(on ? run.font.getStyle() | Font.ITALIC : run.font.getStyle() & ~Font.ITALIC);
		} else if (name.equals("fontUnderline")) {
			run.underline = on;
		} else if (name.equals("fontThroughline")) {
			run.strikethrough = on;
		} else if (name.equals("fontShadow")) {
			run.shadow = on;
		} else if (name.equals("fontOutline")) {
			run.outline = on;
		} else if (name.equals("fontStress")) {
			run.stress = on;
		} else if (name.equals("fontCircle")) {
			run.circle = on;
		} else {
			// fontName, fontSize, fontColor, backColor, valign等由文字元素解析
			HashMap m = new HashMap();
			m.put(name, v);
			run.setAttMap(m);
		}
		refresh();
	}

	/**
	 * 替换文字及表达式属性中的文本
	 */
	public void replaceText(String find, String replace, int flag) {
		setText(TextReplacer.replaceAll(run.text, find, replace, flag));
		Iterator it = run.attributes.keySet().iterator();
		while (it.hasNext()) {
			String k = (String) it.next();
			run.attributes.put(k, TextReplacer.replaceAll((String) run.attributes.get(k), find, replace, flag));
		}
	}

	/** 从offset选中到末尾 **/
	public void markStart(int offset) {
		selectRange(offset, run.text.length());
	}

	public void selectWhole() {
		selectRange(0, run.text.length());
	}

	public void selectRange(int start, int end) {
		selStart = start;
		selEnd = end;
	}

	public void clearSelection() {
		selStart = -1;
		selEnd = -1;
	}

	/**
	 * 以x为左边、baseline为基线绘制文字,选中部分以高亮色为底
	 */
	public void paint(Graphics2D g, int x, int baseline) {
		Font font = getFont();
		String text = run.text.replace("\n", "");
		float ascent = font.getLineMetrics(text, FRC).getAscent();
		Rectangle2D r = measure(font, text);
		// The background box spans the cached width, from the ascent above the baseline, with the
		// measured height.
		r.setRect(x, baseline - ascent, getWidth(), r.getHeight());
		if (run.backColor != null) {
			g.setColor(run.backColor);
			g.fill(r);
		}
		// A range is painted only when it is non-empty; the end is clamped to the text length, and
		// the start is clamped to the end.
		if (selStart >= 0 && selEnd > selStart) {
			int end = Math.min(selEnd, run.text.length());
			double sx = getRangeWidth(0, Math.min(selStart, end));
			g.setColor(UIManager.getColor("TextField.selectionBackground"));
			g.fill(new Rectangle2D.Double(x + sx, r.getY(), getRangeWidth(0, end) - sx, r.getHeight()));
		}
		g.setFont(font);
		g.setColor(run.fontColor == null ? Color.BLACK : run.fontColor);
		g.drawString(text, x, baseline);
		if (run.underline) {
			// The underline runs one pixel below the baseline, and the strike line a quarter of
			// the text height above it, both over the full width.
			g.draw(new Line2D.Double(x, baseline + 1, x + getWidth(), baseline + 1));
		}
		if (run.strikethrough) {
			g.draw(new Line2D.Double(x, baseline - r.getHeight() / 4, x + getWidth(), baseline - r.getHeight() / 4));
		}
	}
}
