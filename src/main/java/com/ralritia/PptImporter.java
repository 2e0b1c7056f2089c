/*
 * Reads a PowerPoint (HSLF) stream into an XDoc in slide view, with one Block per slide sized to
 * the printable area and wrapped in its own paragraph. read takes the page size from the slide
 * show, converts the master's shapes once into the background and each slide's shapes into its
 * Block through convertShape. convertShape picks an element kind by shape type, recursing into
 * groups, and hands text to addTextRuns, which builds paragraphs and runs with their formatting.
 * Any failure in read is rethrown as HgException.
 */
package com.ralritia;

import com.hg.util.HgException;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.InputStream;

import org.apache.poi.hslf.HSLFSlideShow;
import org.apache.poi.hslf.model.Hyperlink;
import org.apache.poi.hslf.model.Line;
import org.apache.poi.hslf.model.Picture;
import org.apache.poi.hslf.model.Shape;
import org.apache.poi.hslf.model.ShapeGroup;
import org.apache.poi.hslf.model.Slide;
import org.apache.poi.hslf.model.TextRun;
import org.apache.poi.hslf.model.TextShape;
import org.apache.poi.hslf.usermodel.RichTextRun;
import org.apache.poi.hslf.usermodel.SlideShow;

/**
 * 将ppt文件转换为XDoc对象。
 *
 */
public class PptImporter implements XDocReader {

	public XDoc read(InputStream in) throws Exception {
		try {
			XDoc doc = new XDoc();
			doc.metaMap.put("view", "slide");
			HSLFSlideShow hslfPpt = new HSLFSlideShow(in);
			SlideShow ppt = new SlideShow(hslfPpt);
			PaperSettings para = doc.getPaper();
			para.width = ppt.getPageSize().width;
			para.height = ppt.getPageSize().height;
			para.margin = 0;

			Slide[] slides = ppt.getSlides();
			for (int i = 0; i < slides.length; i++) {
				// 首页加入Master的所有shape对象
				if (i == 0) {
					Shape[] shape = slides[i].getMasterSheet().getShapes();
					for (int s = 0; s < shape.length; s++) {
						// Master shapes are converted only once, on the first slide, and with
						// isSlideShape false so their text is not extracted.
						Block b = convertShape(doc, shape[s], false, false);
						if (b != null)
							doc.backRect.children.add(b);
					}
				}
				
				Block slide2=new Block(doc);
				slide2.strokeColor=null;
				slide2.width=doc.getPaper().getPrintableWidth();
				slide2.height=doc.getPaper().getPrintableHeight();
				
				Paragraph2 para2=new Paragraph2(doc);
				para2.children.add(slide2);
				doc.paraList.add(para2);
				
				Shape[] shape = slides[i].getShapes();
				for (int s = 0; s < shape.length; s++) {
					// Only the first shape of each slide is passed as firstPara, so its text
					// becomes a level-1 heading.
					Block bo = convertShape(doc, shape[s], s == 0, true);
					if (bo != null)
						slide2.children.add(bo);
				}
			}
			
			if(doc.paraList.size()>0){
				doc.metaMap.put("title", doc.paraList.get(0).toString());
			}

			MetadataCopier.copyMetadata(doc, hslfPpt.getSummaryInformation());
			return doc;
		} catch (Exception ex) {
			throw new HgException(ex);
		}
	}

	/**
	 * 将PPT的shape对象转换为XDoc的元素对象
	 * 
	 * @param doc
	 *            XDoc对象
	 * @param pptShape
	 *            ppt的shape对象
	 * @param firstPara
	 *            是否为第一个段落。（借用PowerPoint的标题处理）
	 * @param isSlideShape
	 *            是不是幻灯片中的Shape对象
	 * @return 返回XDoc中的元素对象
	 */
	private Block convertShape(XDoc doc, Shape pptShape, boolean firstPara,
			boolean isSlideShape) {
		Block xEle = null;
		if (pptShape instanceof Picture) {
			ImageBox img = new ImageBox(doc);
			Rectangle r = pptShape.getOutline().getBounds();
			img.strokeColor = null;
			img.fillColor = Color.WHITE;
			img.x = r.x;
			img.y = r.y;
			img.width = r.width;
			img.height = r.height;

			// The image is exactly the shape's bounds; translating by the bounds' origin draws the
			// shape at (0,0), e.g. a picture at (100,50) sized 200x80 fills a 200x80 image.
			BufferedImage image = new BufferedImage(img.width,
					img.height, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = (Graphics2D) image.getGraphics();

			g.setColor(Color.WHITE);
			g.fill(new Rectangle(0, 0, image.getWidth(), image.getHeight()));
			g.translate(-r.x, -r.y);
			try {
				// A drawing failure is ignored, leaving the white fill as the image.
				pptShape.draw(g);
			} catch (Exception e) {}
			img.src = GraphicsSetup.toImageData(image);
			xEle = img;
		} else if (pptShape instanceof TextShape) {
			TextShape textShape = (TextShape) pptShape;
			java.awt.Shape shapeX = pptShape.getOutline();
			// The outline picks the element kind: rectangles become Blocks, ellipses XEllipses,
			// and any other outline a path-based XShape.
			if (isRectangular(shapeX)) {
				xEle = new Block(doc);
			} else if (shapeX instanceof Ellipse2D) {
				xEle = new XEllipse(doc);
			} else {
				XShape sx = new XShape(doc);
				sx.path = GraphicsSetup.toPath(shapeX);
				xEle = sx;
			}
			xEle.setAnchor(textShape.getAnchor());
			xEle.strokeColor = null;
			xEle.fillColor = textShape.getFillColor();// 背景色
			// Text is extracted only for slide shapes; master shapes keep just their geometry and
			// fill.
			if (isSlideShape) {
				TextRun textRun = textShape.getTextRun();
				if (textRun != null) {
					addTextRuns(xEle, textRun, firstPara);
				}
			}
		} else if (pptShape instanceof ShapeGroup) {
			ShapeGroup group=(ShapeGroup)pptShape;
			xEle=new Block(doc);
			xEle.id="__blank";
			xEle.strokeColor=null;
			xEle.setAnchor(group.getAnchor());
			
			Shape shape[] = group.getShapes();
			for (int s = 0; s < shape.length; s++) {
				Block bo = convertShape(doc, shape[s], firstPara, isSlideShape);
				if (bo != null){
					xEle.children.add(bo);
					// Children's positions are made relative to the group, e.g. a child at x=130
					// inside a group at x=100 ends at x=30.
					bo.x=bo.x-xEle.x;
					bo.y=bo.y-xEle.y;
				}
			}
		}else if (pptShape instanceof Line) {
			Line line = (Line) pptShape;
			Line2D line2d=(Line2D)line.getOutline();
			HorizontalRule xLine = new HorizontalRule(doc);
			xLine.strokeColor = line.getLineColor();
			xLine.x1=(int)line2d.getX1();
			xLine.y1=(int)line2d.getY1();
			xLine.x2=(int)line2d.getX2();
			xLine.y2=(int)line2d.getY2();
			xEle = xLine;
		}else {
			java.awt.Shape shapeX = pptShape.getOutline();
			XShape sx = new XShape(doc);
			sx.setAnchor(pptShape.getAnchor());
			sx.path = GraphicsSetup.toPath(shapeX);
			xEle = sx;
		}
		return xEle;
	}

	/* 判断是否是矩形 */
	private boolean isRectangular(java.awt.Shape shape) {
		if (shape instanceof Rectangle2D)
			return true;

		// Otherwise the path must be exactly five points joined by straight segments; a close
		// segment is ignored and any curve rejects it.
		PathIterator iter = shape.getPathIterator(null);
		Point2D.Double corners[] = new Point2D.Double[5];
		int nr = 0;
		while (!iter.isDone()) {
			double[] v = new double[6];
			switch (iter.currentSegment(v)) {
			case PathIterator.SEG_MOVETO:
				// A sixth point would overflow corners, so the shape is rejected first.
				if (nr > 4)
					return false;
				corners[nr++] = new Point2D.Double(v[0], v[1]);
				break;
			case PathIterator.SEG_LINETO:
				if (nr > 4)
					return false;
				corners[nr++] = new Point2D.Double(v[0], v[1]);
				break;
			case PathIterator.SEG_QUADTO:
				return false;
			case PathIterator.SEG_CUBICTO:
				return false;
			default:
				break;
			}
			iter.next();
		}

		if (nr != 5)
			return false;
		// Edges must run horizontal, vertical, horizontal, vertical in that order, e.g.
		// (0,0),(10,0),(10,5),(0,5),(0,0) passes, while the same box starting with a vertical edge
		// does not.
		if (corners[0].y != corners[1].y || corners[1].x != corners[2].x
				|| corners[2].y != corners[3].y || corners[3].x != corners[4].x)
			return false;
		return true;
	}

	/**
	 * 提取文本内容及其格式属性
	 */
	private void addTextRuns(Block xEle, TextRun textRun, boolean firstPara) {
		XDoc doc = xEle.document;
		RichTextRun[] runs = textRun.getRichTextRuns();
		Hyperlink[] links = textRun.getHyperlinks();
		// One paragraph starts per TextRun; it becomes a level-1 heading when firstPara is set.
		Paragraph2 para = new Paragraph2(doc);
		if (firstPara)
			para.headingLevel = 1;
		xEle.children.add(para);
		String text;

		for (int i = 0; i < runs.length; i++) {
			try {
				text = runs[i].getText();
			} catch (Exception ex) {
				text = "";
			}
			// Runs whose text is empty, null or unreadable are skipped without creating a
			// TextRun2.
			if (text == null || text.length() <= 0)
				continue;

			TextRun2 textCmd = new TextRun2(doc);
			para.children.add(textCmd);

			// Bold and italic are combined as AWT Font style bits, e.g. both give BOLD|ITALIC.
			int style = 0;
			if (runs[i].isBold())
				style |= Font.BOLD;
			if (runs[i].isItalic())
				style |= Font.ITALIC;
			textCmd.shadow = runs[i].isShadowed();
			textCmd.strikethrough = runs[i].isStrikethrough();
			textCmd.underline = runs[i].isUnderlined();
			// Only alignments 1 and 2 change the paragraph. Other values keep whatever an earlier
			// run set.
			if (runs[i].getAlignment() == 1) {
				para.align = "center";
			} else if (runs[i].getAlignment() == 2) {
				para.align = "right";
			}
			if (runs[i].isBullet()) {
				para.prefix = "●  ";
			}
			textCmd.font = new Font(runs[i].getFontName(), style, runs[i]
					.getFontSize());

			textCmd.fontColor = runs[i].getFontColor();
			textCmd.text = runs[i].getText();
			
			// Each line after the first starts a new paragraph copying the current paragraph's and
			// run's attributes, and para moves to it so later runs append there; e.g. "A\nB" keeps
			// "A" here and puts "B" in a new paragraph, while "A\n" splits to one line and adds
			// none.
			if(textCmd.text.indexOf("\n")>=0){
				String[] lines=textCmd.text.split("\n");
				if(lines.length>0){
					textCmd.text=lines[0];
					for(int k=1;k<lines.length;k++){
						Paragraph2 para2 = new Paragraph2(doc,para.getAttMap());
						xEle.children.add(para2);
						TextRun2 textCmd2 = new TextRun2(doc,textCmd.getAttMap());
						para2.children.add(textCmd2);
						textCmd2.text=lines[k];
						para=para2;
					}
				}
			}
			
			if (links != null) {
				for (int j = 0; j < links.length; j++) {
					// The first link whose title equals the run's text, which is only its first
					// line after splitting, sets the href.
					if (textCmd.text.equals(links[j].getTitle())) {
						textCmd.href = links[j].getAddress();
						break;
					}
				}
			}
		}
	}
}
