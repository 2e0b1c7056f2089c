/*
 * A rectangular document element that keeps its geometry and style in public fields and is the
 * base of the drawn elements. setAttMap reads each field from a string map under its attribute
 * key, falling back to the current value. getAttMap writes them back, then lays the extra
 * attributes over them so unknown keys survive a round trip. draw paints the fill, the paragraphs,
 * the child blocks moved to their x and y, and then the border; while printing it also records
 * link and input areas. The static helpers resize, test, fill and tidy a block's children.
 */
package com.ralritia;

import com.hg.sql.DbConnection;
import com.hg.swing.ToolTipArea;
import com.hg.util.ColorUtil;
import com.hg.util.HgException;
import com.hg.util.MapUtil;
import com.hg.util.NumberUtil;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * 矩形块,所有图形元素的基类,子元素为段落和图形
 */
public class Block extends ContainerElement {
	/**
	 * Position is relative to the parent block; draw receives a graphics context already moved to
	 * x, y.
	 */
	public int x, y, width, height;
	/**
	 * A null colour means nothing is painted; strokeColor is stored under the attribute key color
	 * and strokeWidth under weight.
	 */
	public Color fillColor, fillColor2, strokeColor;
	public double strokeWidth;
	/**
	 * border is stored as line, backImage as fillImg and sizeMode as sizeType; border holds
	 * comma-separated flags, and the outline is drawn when any flag is 1.
	 */
	public String dashStyle, border, backImage, strokeImg, gradual, align, valign, zPosition, layoutFlow,
			sizeMode, href, hatt, filter, filterParam, content, title, drawCode;
	public boolean visible;
	/** 数据绑定 */
	public String binding;
	public int padding, column, rotate, srotate, arc, bias;

	public Block(XDoc doc) {
		super(doc);
	}

	public Block(XDoc doc, HashMap m) {
		super(doc, m);
	}

	/**
	 * Copies go through getAttMap, so only state held in the attribute map carries over.
	 */
	protected DocElement createCopy(XDoc doc) {
		return new Block(doc, getAttMap());
	}

	public Object clone() {
		return new Block(document, getAttMap());
	}

	/**
	 * Fields not set here, such as x, y, padding and arc, keep 0, and fillColor2 keeps null.
	 */
	protected void init() {
		super.init();
		label = "rect";
		width = 100;
		height = 50;
		fillColor = Color.WHITE;
		strokeColor = Color.BLACK;
		strokeWidth = 1;
		dashStyle = "0";
		border = "1,1,1,1";
		backImage = "";
		strokeImg = "";
		gradual = "0";
		align = "left";
		valign = "top";
		zPosition = "";
		layoutFlow = "h";
		sizeMode = "normal";
		href = "";
		hatt = "";
		filter = "";
		filterParam = "";
		content = "";
		title = "";
		drawCode = "";
		binding = "";
		visible = true;
	}

	public void setAttMap(HashMap m) {
		super.setAttMap(m);
		// Each key falls back to the field's current value, so a partial map changes only the keys
		// it contains.
		x = MapUtil.getInt(m, "x", x);
		y = MapUtil.getInt(m, "y", y);
		width = MapUtil.getInt(m, "width", width);
		height = MapUtil.getInt(m, "height", height);
		fillColor = getColor(m, "fillColor", fillColor);
		fillColor2 = getColor(m, "fillColor2", fillColor2);
		strokeColor = getColor(m, "color", strokeColor);
		strokeWidth = NumberUtil.toDouble(MapUtil.getString(m, "weight", ""), strokeWidth);
		dashStyle = MapUtil.getString(m, "dashStyle", dashStyle);
		border = MapUtil.getString(m, "line", border);
		backImage = MapUtil.getString(m, "fillImg", backImage);
		strokeImg = MapUtil.getString(m, "strokeImg", strokeImg);
		gradual = MapUtil.getString(m, "gradual", gradual);
		align = MapUtil.getString(m, "align", align);
		valign = MapUtil.getString(m, "valign", valign);
		zPosition = MapUtil.getString(m, "zPosition", zPosition);
		layoutFlow = MapUtil.getString(m, "layoutFlow", layoutFlow);
		sizeMode = MapUtil.getString(m, "sizeType", sizeMode);
		href = MapUtil.getString(m, "href", href);
		hatt = MapUtil.getString(m, "hatt", hatt);
		filter = MapUtil.getString(m, "filter", filter);
		filterParam = MapUtil.getString(m, "filterParam", filterParam);
		content = MapUtil.getString(m, "content", content);
		title = MapUtil.getString(m, "title", title);
		drawCode = MapUtil.getString(m, "drawCode", drawCode);
		binding = MapUtil.getString(m, "binding", binding);
		visible = MapUtil.getBoolean(m, "visible", visible);
		padding = MapUtil.getInt(m, "padding", padding);
		column = MapUtil.getInt(m, "column", column);
		rotate = MapUtil.getInt(m, "rotate", rotate);
		srotate = MapUtil.getInt(m, "srotate", srotate);
		arc = MapUtil.getInt(m, "arc", arc);
		bias = MapUtil.getInt(m, "bias", bias);
	}

	public HashMap getAttMap() {
		HashMap m = super.getAttMap();
		m.put("x", String.valueOf(x));
		m.put("y", String.valueOf(y));
		m.put("width", String.valueOf(width));
		m.put("height", String.valueOf(height));
		// Colours are written as hex text, or as an empty string for null, which getColor reads
		// back as null.
		m.put("fillColor", toText(fillColor));
		m.put("fillColor2", toText(fillColor2));
		m.put("color", toText(strokeColor));
		m.put("weight", String.valueOf(strokeWidth));
		m.put("dashStyle", dashStyle);
		m.put("line", border == null ? "" : border);
		m.put("fillImg", backImage);
		m.put("strokeImg", strokeImg);
		m.put("gradual", gradual);
		m.put("align", align);
		m.put("valign", valign);
		m.put("zPosition", zPosition);
		m.put("layoutFlow", layoutFlow);
		m.put("sizeType", sizeMode);
		m.put("href", href);
		m.put("hatt", hatt);
		m.put("filter", filter);
		m.put("filterParam", filterParam);
		m.put("content", content == null ? "" : content);
		m.put("title", title);
		m.put("drawCode", drawCode);
		m.put("binding", binding);
		m.put("visible", String.valueOf(visible));
		m.put("padding", String.valueOf(padding));
		m.put("column", String.valueOf(column));
		m.put("rotate", String.valueOf(rotate));
		m.put("srotate", String.valueOf(srotate));
		m.put("arc", String.valueOf(arc));
		m.put("bias", String.valueOf(bias));
		// Extra attributes are written last, so an entry there with a field's key replaces that
		// field's value.
		m.putAll(attributes);
		return m;
	}

	/**
	 * 颜色属性,空串为无颜色
	 */
	static Color getColor(HashMap m, String key, Color def) {
		// Only a key that is present can clear the colour: an absent key keeps def, an empty
		// string gives null, and other text is parsed with def as fallback.
		if (!m.containsKey(key))
			return def;
		String s = MapUtil.getString(m, key, "");
		return s.length() == 0 ? null : ColorUtil.parse(s, def);
	}

	static String toText(Color c) {
		// The second argument is true only for colours whose alpha is below 255.
		return c == null ? "" : ColorUtil.toHex(c, c.getAlpha() < 255);
	}

	public DocElement render(DbConnection conn) throws HgException {
		// render hands off to generate, so loop and condition blocks change rendering by
		// overriding only generate, which by default calls the container's render.
		return generate(conn);
	}

	/**
	 * 生成结果元素,循环及条件块覆盖此方法
	 */
	public DocElement generate(DbConnection conn) throws HgException {
		return super.render(conn);
	}

	/**
	 * 以块的左上角为原点绘制:填充、内容、子图形和边框
	 */
	public void draw(Graphics2D g) {
		if (!visible)
			return;
		Shape s = getShape(g);
		if (fillColor != null) {
			g.setColor(fillColor);
			g.fill(s);
		}
		drawContent(g, s);
		// Since only the presence of a 1 is tested, border 0,0,0,0 draws no outline and 1,0,0,0
		// draws the whole outline.
		if (strokeColor != null && strokeWidth > 0 && border != null && border.indexOf('1') >= 0) {
			g.setColor(strokeColor);
			g.setStroke(new BasicStroke((float) strokeWidth));
			g.draw(s);
		}
		// 打印时登记链接和输入区域
		if (document != null && document.print != null) {
			// The area is the block rectangle mapped through the current transform, so it includes
			// every parent's translation.
			Shape area = g.getTransform().createTransformedShape(new Rectangle(0, 0, width, height));
			if (href.length() > 0)
				document.print.hrefs.add(new ToolTipArea(href, area));
			// Control elements also register a form shape that carries their input type, value and
			// options.
			if (this instanceof ControlElement) {
				FormShape fs = new FormShape(id, area, 0);
				fs.inputType = ((ControlElement) this).controlType;
				fs.attributes = new HashMap();
				fs.attributes.put("value", ((ControlElement) this).value);
				fs.attributes.put("options", ((ControlElement) this).options);
				document.print.inputs.add(fs);
			}
		}
	}

	void drawContent(Graphics2D g, Shape s) {
		paintContent(g, s);
		for (int i = 0; i < children.size(); i++) {
			// Only Block children that pass their condition check are drawn here; paragraphs are
			// painted by paintContent.
			if (children.get(i) instanceof Block && XmlUtils.checkCondition((Block) children.get(i))) {
				Block b = (Block) children.get(i);
				// Each child draws on its own copy of the graphics, so its translation and stroke
				// don't reach its siblings or the border drawn afterwards.
				Graphics2D g2 = (Graphics2D) g.create();
				g2.translate(b.x, b.y);
				b.draw(g2);
				g2.dispose();
			}
		}
	}

	public Shape getShape(Graphics2D g) {
		return computeShape(g);
	}

	protected Shape computeShape(Graphics2D g) {
		// A positive arc rounds each corner with arc as both the width and height of the arc.
		if (arc > 0)
			return new RoundRectangle2D.Double(0, 0, width, height, arc, arc);
		return new Rectangle2D.Double(0, 0, width, height);
	}

	/**
	 * 绘制块中的段落
	 */
	protected void paintContent(Graphics2D g, Shape s) {
		// Text starts at padding on both axes and wraps at width minus twice the padding; with
		// width 100 and padding 5 the text is 90 wide.
		DocPrintable.drawParagraphs(g, getParagraphs(), padding, padding, width - padding * 2);
	}

	public Rectangle getBounds() {
		return new Rectangle(x, y, width, height);
	}

	public void setAnchor(Rectangle r) {
		x = r.x;
		y = r.y;
		width = r.width;
		height = r.height;
	}

	public ArrayList getParagraphs() {
		ArrayList l = new ArrayList();
		for (int i = 0; i < children.size(); i++) {
			// Paragraphs are the children that aren't containers; getShapes returns the rest, so
			// the two lists split the children between them.
			if (!(children.get(i) instanceof ContainerElement))
				l.add(children.get(i));
		}
		return l;
	}

	/**
	 * 各段落的文字,以换行分隔
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer();
		ArrayList l = getParagraphs();
		for (int i = 0; i < l.size(); i++)
			sb.append(i > 0 ? "\n" : "").append(l.get(i));
		return sb.toString();
	}

	public ArrayList getShapes() {
		ArrayList l = new ArrayList();
		for (int i = 0; i < children.size(); i++) {
			if (children.get(i) instanceof ContainerElement)
				l.add(children.get(i));
		}
		return l;
	}

	/**
	 * 按尺寸方式(autosize/autoheight/autowidth)以子图形的范围调整大小
	 */
	public void autoSize() {
		// Normal mode and table cells keep their size.
		if (sizeMode.equals("normal") || isFixedSize(this))
			return;
		int w = 0, h = 0;
		for (int i = 0; i < children.size(); i++) {
			if (children.get(i) instanceof Block) {
				Block b = (Block) children.get(i);
				// w and h grow to the farthest right and bottom edges of the child blocks.
				w = Math.max(w, b.x + b.width);
				h = Math.max(h, b.y + b.height);
			}
		}
		// 段落从上向下排列,自动宽度时不折行
		ArrayList paras = getParagraphs();
		int ph = 0;
		for (int i = 0; i < paras.size(); i++) {
			if (!(paras.get(i) instanceof Paragraph2))
				continue;
			// autoheight wraps lines at the inner width, while autosize and autowidth lay out at a
			// very large width so no line wraps.
			ArrayList lines = DocPrintable.layout((Paragraph2) paras.get(i), sizeMode.equals("autoheight") ? width - padding * 2 : Integer.MAX_VALUE / 2);
			for (int j = 0; j < lines.size(); j++) {
				DocPrintable.Line l = (DocPrintable.Line) lines.get(j);
				w = Math.max(w, (int) Math.ceil(l.x + l.w));
				// Paragraphs stack, so their line heights add up, while the width follows the
				// widest line.
				ph += l.height;
			}
		}
		h = Math.max(h, ph);
		// Example with padding 4, one child at 10,0 of size 50x20, and lines totalling 30 high and
		// at most 40 wide: w is 60 and h is 30, so autosize gives 68x38, autoheight changes only
		// the height to 38, and autowidth changes only the width to 68.
		if (!sizeMode.equals("autoheight"))
			width = w + padding * 2;
		if (!sizeMode.equals("autowidth"))
			height = h + padding * 2;
	}

	/**
	 * 图片块不画缺省的填充和边框
	 */
	public static void initImage(ImageBox b) {
		b.fillColor = null;
		b.strokeColor = null;
	}

	/**
	 * 表格单元的大小由表格决定
	 */
	public static boolean isFixedSize(Block b) {
		return b instanceof TableCell2;
	}

	/**
	 * 没有子元素,或只有一个没有文字的段落
	 */
	public static boolean isBlank(Block b) {
		if (b.children.size() == 0)
			return true;
		// A lone paragraph counts as blank when its toString is empty.
		return b.children.size() == 1 && b.children.get(0) instanceof Paragraph2
				&& b.children.get(0).toString().length() == 0;
	}

	/**
	 * 以一个段落一个文字替换块的内容
	 */
	public static void setText(Block b, String text) {
		Paragraph2 p = new Paragraph2(b.document);
		TextRun2 t = new TextRun2(b.document);
		t.text = text;
		p.children.add(t);
		// All existing children, child blocks included, are dropped.
		b.children.clear();
		b.children.add(p);
	}

	/**
	 * 导入后的整理:段落外的文字放入段落,空块有一个空段落
	 */
	public static void normalize(Block b) {
		Paragraph2 p = null;
		for (int i = 0; i < b.children.size(); i++) {
			if (b.children.get(i) instanceof TextRun2) {
				if (p == null) {
					p = new Paragraph2(b.document);
					// Inserting p at i shifts the text run to i+1, and i++ points back at it;
					// remove(i--) moves the run into p and steps back, so the loop's i++ lands on
					// the next child.
					b.children.add(i, p);
					i++;
				}
				p.children.add(b.children.remove(i--));
			} else {
				// Any other child ends the current paragraph: children run, run, image, run become
				// paragraph(run, run), image, paragraph(run).
				p = null;
			}
		}
		// A block left with no children gets one empty paragraph.
		if (b.children.size() == 0)
			b.children.add(new Paragraph2(b.document));
	}
}
