/*
 * Collects a document page by page. Each addPage call returns a white page image wrapped in a
 * JpdPage, which is used to draw and to record links, tips, anchors and form fields, while
 * addHeading gathers outline entries. close packs the info text and the PNG images into a map for
 * Document2, rescales everything recorded from image pixels to that document's page units, and
 * builds the outline tree. setViewer must come after close, since the document exists only then.
 */
package com.hg.pdfviewer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.swing.tree.DefaultMutableTreeNode;

/**
 * 逐页生成阅读器文档:addPage得到画在页面图片上的JpdPage;close时由各页图片及其区域和标题组成Document2,
 * setViewer交给阅读器显示
 */
public class Jpd {
	private int width;
	private int height;
	private StringBuffer info = new StringBuffer();
	private ArrayList pages = new ArrayList();
	private ArrayList headings = new ArrayList();
	private Document2 document;

	/**
	 * 页面大小为文档单位(1/96英寸)
	 */
	public Jpd(int width, int height) {
		// Clamped to at least 1 because a BufferedImage needs positive dimensions.
		this.width = Math.max(1, width);
		this.height = Math.max(1, height);
	}

	public void setTitle(String title) {
		info.append("title=").append(title).append('\n');
	}

	public void setAuthor(String author) {
		info.append("author=").append(author).append('\n');
	}

	public void setOrganization(String organization) {
		info.append("organization=").append(organization).append('\n');
	}

	public void setDescription(String description) {
		info.append("description=").append(description).append('\n');
	}

	public Object addPage() {
		// The page image is filled white and this temporary Graphics is disposed; JpdPage then
		// opens its own Graphics on the same image.
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, width, height);
		g.dispose();
		JpdPage page = new JpdPage(image);
		pages.add(page);
		return page;
	}

	/**
	 * 标题:级别,文字,所在页(从0起),页中的纵向位置(文档单位)
	 */
	public void addHeading(int level, String text, int start, int end, int column) {
		// Stored as {level, text, page index, vertical position}; close uses the third entry as
		// the page and scales the fourth to the y coordinate.
		headings.add(new Object[] { new Integer(level), text, new Integer(start), new Integer(end) });
	}

	public void close() throws IOException {
		HashMap map = new HashMap();
		// Width and height are converted from 1/96 inch to points, so a width of 816 becomes
		// Math.round(612.0) = 612.
		info.append("pages=").append(pages.size()).append("\nwidth=").append(Math.round(width * 72 / 96.0))
				.append("\nheight=").append(Math.round(height * 72 / 96.0)).append('\n');
		map.put("info", new ByteArrayInputStream(info.toString().getBytes("UTF-8")));
		for (int i = 0; i < pages.size(); i++) {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			ImageIO.write(((JpdPage) pages.get(i)).image, "png", bos);
			// Image names count from 1, so page index 0 is stored as 1.png.
			map.put((i + 1) + ".png", new ByteArrayInputStream(bos.toByteArray()));
		}
		document = new Document2(map);
		// 页面图片的坐标换算为页面单位
		double f = (double) document.pageWidth / width;
		// One factor serves both axes and is taken from the widths; for example, a 612-unit page
		// made from an 816-pixel image gives f = 0.75.
		AffineTransform t = AffineTransform.getScaleInstance(f, f);
		for (int i = 0; i < pages.size(); i++) {
			JpdPage page = (JpdPage) pages.get(i);
			for (int j = 0; j < page.links.size(); j++) {
				Object[] a = (Object[]) page.links.get(j);
				document.getPage(i).links.add(new Object[] { a[0], t.createTransformedShape((Shape) a[1]) });
			}
			for (int j = 0; j < page.tips.size(); j++) {
				Object[] a = (Object[]) page.tips.get(j);
				document.getPage(i).tips.add(new Object[] { a[0], t.createTransformedShape((Shape) a[1]) });
			}
			for (int j = 0; j < page.anchors.size(); j++) {
				Object[] a = (Object[]) page.anchors.get(j);
				Rectangle r = t.createTransformedShape((Shape) a[1]).getBounds();
				// An anchor becomes a destination keyed by its name, placed at the top-left corner
				// of its scaled bounding box.
				document.destinations.put(a[0], new Destination((String) a[0], i, r.x, r.y));
			}
			for (int j = 0; j < page.fields.size(); j++) {
				Object[] a = (Object[]) page.fields.get(j);
				Map attributes = (Map) a[3];
				document.items.add(new Item((String) a[0], (String) a[2], i, t.createTransformedShape((Shape) a[1])
						.getBounds(), String.valueOf(attributes.get("value")), String.valueOf(attributes.get("options"))));
			}
		}
		document.hasItems = document.items.size() > 0;
		document.xmlEnabled = document.hasItems;
		// 各级标题按级别嵌套
		DefaultMutableTreeNode[] levels = new DefaultMutableTreeNode[10];
		// levels[k] holds the most recent node at depth k, with the outline root at depth 0.
		levels[0] = document.outline;
		for (int i = 0; i < headings.size(); i++) {
			Object[] h = (Object[]) headings.get(i);
			// Levels outside 1 to 9 are clamped so that the index stays within the ten slots.
			int level = Math.max(1, Math.min(9, ((Integer) h[0]).intValue()));
			DefaultMutableTreeNode parent = null;
			// Walks up to the nearest shallower heading that is still open. levels[0] is never
			// null, so the loop always ends. For levels 1, 3, 2, the level-3 heading hangs under
			// the level-1 heading, and so does the level-2 heading.
			for (int k = level - 1; parent == null; k--) {
				parent = levels[k];
			}
			DefaultMutableTreeNode node = new DefaultMutableTreeNode(new Destination((String) h[1],
					((Integer) h[2]).intValue(), 0, (int) (((Integer) h[3]).intValue() * f)));
			parent.add(node);
			levels[level] = node;
			// Deeper slots are cleared so that a later, deeper heading cannot attach to a branch
			// that this heading has closed.
			for (int k = level + 1; k < levels.length; k++) {
				levels[k] = null;
			}
		}
	}

	public void setViewer(JpdViewer viewer) {
		viewer.setDocument(document);
	}
}
