/*
 * Layout wrapper for one paragraph. It turns the Paragraph2 model's children into an items list,
 * with text runs wrapped as ShapeNode and containers as ElementPanel. layout breaks those items
 * into Step lines for a given width, applying alignment, indent, line spacing and an optional
 * prefix on the first line. toBlock writes the items back into the model after mergeTexts has
 * dropped empty runs and joined compatible neighbours. layout and mergeTexts both change items,
 * and the other methods read it.
 */
package com.ralritia;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Set;

/**
 * 段落的排版封装
 * 
 */
public class Paragraph3 implements Cloneable {
	/** 段落的显示区域 **/
	public DocDesigner context;
	/** 段落的子元素 **/
	public ArrayList items = new ArrayList();
	/** 段落的数据模型 **/
	public Paragraph2 block;
	/** 段落的有效显示宽度 **/
	public int availableWidth = 0;

	/**
	 * Builds a new Paragraph2 for the same document, copies the attribute map into it and clones
	 * each item one by one; any item that is not a ShapeNode is treated as an ElementPanel.
	 */
	public Object clone() {
		Paragraph3 copy = new Paragraph3(context, block.document);
		copy.block.setAttMap(block.getAttMap());
		for (int i = 0; i < items.size(); i++) {
			Object item = items.get(i);
			if (item instanceof ShapeNode) {
				copy.items.add(((ShapeNode) item).clone());
			} else {
				copy.items.add(((ElementPanel) item).clone());
			}
		}
		return copy;
	}

	public String toString() {
		return toBlock().toString();
	}
	
	

	/**
	 * Returns line spacing. layout adds it, scaled, to every line's height.
	 */
	public int getWidth() {
		return block.lineSpacing;
	}

	/**
	 * 返回段落的缩进值
	 * 
	 * @return int
	 */
	public int getIndent() {
		return block.indent;
	}

	/**
	 * 返回段落是否可以换页
	 * 
	 * @return boolean
	 */
	public boolean isBreak() {
		return block.breakable;
	}

	/**
	 * 设置段落的行距
	 * 
	 * @param lineSpace
	 *            int
	 */
	public void setLineSpacing(int lineSpace) {
		block.setAttribute("lineSpacing", "" + lineSpace);
	}

	/**
	 * 设置段落缩进
	 * 
	 * @param indent
	 *            int
	 */
	public void setIndent(int indent) {
		block.setAttribute("indent", "" + indent);
	}

	/**
	 * 返回段落的对齐方式
	 * 
	 * @return String
	 */
	public String getAlign() {
		return block.align;
	}

	/**
	 * 设置段落的对齐方式
	 * 
	 * @param align
	 *            String
	 */
	public void setAlign(String align) {
		block.setAttribute("align", align);
	}

	/**
	 * Starts from a new, empty Paragraph2 in the given document.
	 */
	public Paragraph3(DocDesigner dd, XDoc doc) {
		this(dd, new Paragraph2(doc));
	}

	/**
	 * Children that are neither TextRun2 nor ContainerElement are not wrapped, and because toBlock
	 * rebuilds the children from items alone, they do not survive a later toBlock.
	 */
	public Paragraph3(DocDesigner dd, Paragraph2 block) {
		this.context = dd;
		this.block = block;
		for (int i = 0; i < block.children.size(); i++) {
			DocElement item = (DocElement) block.children.get(i);
			if (item instanceof TextRun2) {
				items.add(new ShapeNode(this, (TextRun2) item));
			} else if (item instanceof ContainerElement) {
				ElementPanel ele = ElementPanel.createElement(dd,
						(ContainerElement) item);
				items.add(ele);
			}
		}
	}

	/**
	 * 将段落排版为行列表
	 * 
	 * @param width
	 *            int
	 * @return ArrayList
	 */
	public ArrayList layout(int width) {
		// An empty paragraph gets one empty text node, which is kept in items, so it still lays
		// out as a line.
		if(items.size() == 0) {
			TextRun2 tr = new TextRun2(this.block.document);
			ShapeNode im = new ShapeNode(this, tr);
			this.items.add(im);
		}
		// A lone empty run gives exactly one line of height scaled(lineSpacing + 14) at the page's
		// left margin, bypassing indent, alignment and prefix.
		if(items.size() == 1 && items.get(0) instanceof ShapeNode) {
			if(((ShapeNode)items.get(0)).getText().length() == 0) {
				ArrayList vl = new ArrayList();
				Step line = new Step(this, new ArrayList(), context
						.scaled(block.lineSpacing + 14));
				line.x = context.page.getLeftMargin();
				line.elements.add(items.get(0));
				vl.add(line);
				return vl;
			}
		}
		// Indent is removed from the usable width here and added back to each line's x at the
		// end.
		width -= context.scaled(block.indent);
		this.availableWidth = width;
		ArrayList lines = new ArrayList();


		// item_t holds the unplaced rest of a split text run, and when bGetItem is false the loop
		// handles it instead of items.get(i); maxAscent tracks the tallest item on the line being
		// built.
		ShapeNode item_t = null;
		int currentW = 0;
		int maxAscent = 0;
		ArrayList currentLine = new ArrayList();
		boolean bGetItem = true;
		ShapeNode preShape = null; // 上一个Shape
		// The prefix takes the style of the first text node, or a new default node if there is
		// none, and its width counts toward the first line only.
		if (block.prefix.length() != 0) {
			for (int k = 0; k < items.size(); k++) {
				if(items.get(k) instanceof ShapeNode) {
					preShape = new ShapeNode((ShapeNode)items.get(k));
					break;
				}
			}
			if(preShape == null) {
				preShape = new ShapeNode(this, block.document);
			}
			preShape.setText(block.prefix);
			currentW += preShape.getWidth();
		}
		temp: for (int i = 0; i < items.size(); i++) {
			Object item;
			if (bGetItem)
				item = items.get(i);
			else {
				item = item_t;
			}
			if (item instanceof ShapeNode) {
				// Splitting works on a copy so the stored items keep their full text.
				ShapeNode si = new ShapeNode((ShapeNode) item);
				Rectangle2D rect = ShapeNode.measure(
						si.getFont(), si.getText());
				if (rect.getHeight() > maxAscent)
					maxAscent = (int) rect.getHeight();
				if (currentW + rect.getWidth() > width
						|| si.getText().indexOf('\n') >= 0) {
					// 字符超长，分行
					int j;
					// Character widths are added one by one until the line overflows or a newline
					// appears. With width 100, currentW 80 and four 10-wide characters "abcd", the
					// sums are 90, 100, then 110, so it stops at j = 2.
					for (j = 0; j < si.getText().length(); j++) {
						if (si.getText().charAt(j) != '\n') {
							rect = ShapeNode.measure(
									si.getFont(), String.valueOf(si
											.getText().charAt(j)));
							currentW += rect.getWidth();
						}
						if (currentW > width || si.getText().charAt(j) == '\n')
							break;
					}
					// 未找到分割点，整体放入当前行
					if (j >= si.getText().length()) {
						currentLine.add(si);
						bGetItem = true;
						continue temp;
					}
					// 前半截
					ShapeNode top = new ShapeNode(si);
					// A newline, or one character at least as wide as the whole line, stays on the
					// top part so the remainder always shrinks; otherwise, in the example, the top
					// part is "ab", the 10 of 'c' is taken back out of currentW and "cd" carries
					// on.
					if (rect.getWidth() >= width
							|| si.getText().charAt(j) == '\n') {
						top.setText(si.getText().substring(0, j + 1));
					} else
						top.setText(si.getText().substring(0, j));
					currentLine.add(top);
					if (rect.getWidth() < width
							&& si.getText().charAt(j) != '\n')
						currentW -= rect.getWidth();
					Step tl = new Step(this, currentLine, maxAscent);
					// Center starts at half the free space, rounded down to a multiple of the step
					// unit. With width 100, currentW 70 and step 4, 15 becomes 12. Right starts at
					// the full free space, and any other alignment keeps the default x.
					if (currentW < width) {
						if (getAlign().equals("center")) {
							tl.x = (width - currentW) / 2;
							if(context.getStepUnit() > 0){
								tl.x = tl.x - (tl.x % context.getStepUnit()) ;
							}
						} else if (getAlign().equals("right"))
							tl.x = (width - currentW);
					}
					currentW = 0;

					lines.add(tl);
					maxAscent = 0;
					currentLine = new ArrayList();
					// 后半截 重新FORMAT
					ShapeNode bot = new ShapeNode(si);
					if (rect.getWidth() >= width
							|| si.getText().charAt(j) == '\n') {
						bot.setText(si.getText().substring(j + 1));
					} else
						bot.setText(si.getText().substring(j));
					bGetItem = false;
					item_t = bot;
					// i-- together with bGetItem false reruns the same index on the remainder, so
					// a long run can yield several lines.
					i--;
					continue temp;
				} else {
					currentW += rect.getWidth();
					currentLine.add(si);
					bGetItem = true;
				}
			} else if (item instanceof ElementPanel) {
				ElementPanel ep = (ElementPanel) item;
				// Margin elements add their scaled padding to the height; each element's width and
				// height are counted two step units smaller.
				int epa = ep.getHeight();
				if (ep instanceof MarginElement) {
					epa += context.scaled(((MarginElement) ep).model.padding);
				}
				if (currentW + ep.getWidth() - context.getStepUnit() * 2 > width) { 
					// 换行
					boolean placed = currentW == 0;
					if (currentW == 0
							&& ep.getWidth() >= width + context.getStepUnit()
									* 2) { // 个别元素大于行宽
						currentLine.add(ep);
						currentW += ep.getWidth() - 2 * context.getStepUnit();
						if (epa - 2 * context.getStepUnit() > maxAscent)
							maxAscent = epa - 2 * context.getStepUnit();
					}
					Step ln = new Step(this, currentLine, maxAscent);
					if (currentW < width) {
						if (getAlign().equals("center")) {
							ln.x = (width - currentW) / 2;
							if(context.getStepUnit() > 0){
								ln.x = ln.x - (ln.x % context.getStepUnit()) ;
							}
						} else if (getAlign().equals("right"))
							ln.x = (width - currentW);
					}
					lines.add(ln);
					currentLine = new ArrayList();
					// An element that fits a fresh line starts it. A too-wide one that was not
					// placed is retried through i-- on the now empty line, where it takes the
					// branch above.
					if (ep.getWidth() <= width + context.getStepUnit() * 2) {
						currentLine.add(ep);
						currentW = ep.getWidth() - 2 * context.getStepUnit();
						maxAscent = epa - 2 * context.getStepUnit();
					} else {
						currentW = 0;
						maxAscent = 0;
						if (!placed) {
							i--;
							continue temp;
						}
					}
				} else {
					// 增加最大高度
					if (epa - 2 * context.getStepUnit() > maxAscent)
						maxAscent = epa - 2 * context.getStepUnit();
					currentW += ep.getWidth() - 2 * context.getStepUnit();
					currentLine.add(ep);
				}
			}
		}
		// Flushes the last partial line with the same alignment rules.
		if (currentLine.size() > 0) {
			Step ln = new Step(this, currentLine, maxAscent);

			if (currentW < width) {
				if (getAlign().equals("center")) {
					ln.x = (width - currentW) / 2;
					if(context.getStepUnit() > 0){
						ln.x = ln.x - (ln.x % context.getStepUnit()) ;
					}
				} else if (getAlign().equals("right")) {
					ln.x = width - currentW;
				}
			}
			lines.add(ln);
		}
		
		for (int i = 0; i < lines.size(); i++) {
			Step dl = (Step) lines.get(i);
			// Every line, split or not, gains the scaled line spacing in height on top of its
			// tallest item.
			dl.height += context.scaled(getWidth());
			dl.x += context.scaled(block.indent);
		}
		if(preShape != null && lines.size() > 0)
			((Step)lines.get(0)).prefix = preShape;
		return lines;
	}

	/**
	 * 将子元素同步回段落数据模型
	 * 
	 * @return DocElement
	 */
	public DocElement toBlock() {
		block.children.clear();
		mergeTexts();
		if(items.size() == 1 && items.get(0) instanceof ShapeNode && ((ShapeNode)items.get(0)).run.text.length() == 0){
			return block;
		}
		for (int i = 0; i < items.size(); i++) {
			Object oi = items.get(i);
			if (oi instanceof ShapeNode) {
				block.children.add(((ShapeNode) oi).run);
			} else if (oi instanceof ElementPanel)
				block.children.add(((ElementPanel) oi).syncModel());
		}
		return block;
	}

	/**
	 * 文本元素合并
	 * 
	 */
	public void mergeTexts() {
		ShapeNode pi = null;
		for (int i = 0; i < items.size(); i++) {
			Object oi = items.get(i);
			if (oi instanceof ShapeNode) {
				ShapeNode si = (ShapeNode) oi;
				if (si.getText().length() == 0) {
					items.remove(i);
					i--;
					continue;
				}
				if (pi == null) {
					pi = si;
					continue;
				}
				if (pi.canMerge(si)) {
					pi.setText(pi.getText() + si.getText());
					items.remove(i);
					i--;
				} else {
					pi = si;
				}
			} else {
				pi = null;
			}
		}
		if(items.size() == 0){
			ShapeNode si = new ShapeNode(this, block.document);
			items.add(si);
		}		
	}

	/**
	 * 替换所有元素中指定文本为新文本
	 * 
	 * @param find
	 *            String
	 * @param replace
	 *            String
	 */
	public void replaceVar(String find, String replace, int flag) {
		for (int i = 0; i < items.size(); i++) {
			Object it = items.get(i);
			if (it instanceof ElementPanel) {
				ElementPanel ep = (ElementPanel) it;
				ep.replace(find, replace, flag);
			} else if (it instanceof ShapeNode) {
				ShapeNode si = (ShapeNode) it;
				si.replaceText(find, replace, flag);
			}
		}
		for (String k : (Set<String>) block.attributes.keySet()) {
			block.attributes.put(k, TextReplacer.replaceAll((String) block.attributes
					.get(k), find, replace, flag));
		}
	}

	/**
	 * 设置段落换页属性
	 * 
	 * @param gt
	 *            boolean
	 */
	public void setBreak(boolean gt) {
		block.breakable = gt;
	}

	/**
	 * 设置指定段落的属性
	 * 
	 * @param dp
	 *            Paragraph3
	 */
	public void copyAttributes(Paragraph3 dp) {
		// Takes over the other paragraph's attribute map, but its items stay as they are.
		block.setAttMap(dp.block.getAttMap());
	}
}
