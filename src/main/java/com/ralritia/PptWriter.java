/*
 * Writes a PowerPoint slide show with Apache POI in which each document page, rendered to a PNG
 * image, fills one slide. The slide size is the scaled paper size converted from document units to
 * points and truncated to whole points.
 */
package com.ralritia;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.ImageIO;

import org.apache.poi.hslf.model.Picture;
import org.apache.poi.hslf.model.Slide;
import org.apache.poi.hslf.usermodel.SlideShow;

/**
 * 输出PowerPoint:文档每页绘为PNG图片,各占一张幻灯片
 */
public class PptWriter {
	private XDoc doc;

	public PptWriter(XDoc doc) {
		this.doc = doc;
	}

	public void write(OutputStream os) throws IOException {
		DocPrintable dp = new DocPrintable(doc);
		PaperSettings paper = doc.getPaper();
		int w = paper.getScaledWidth(), h = paper.getScaledHeight();
		//幻灯片以点为单位
		Dimension size = new Dimension((int) (w * 72 / DocFormats.unitsPerInch), (int) (h * 72 / DocFormats.unitsPerInch));
		SlideShow ss = new SlideShow();
		ss.setPageSize(size);
		for (int i = 0; i < dp.getPageCount(); i++) {
			BufferedImage img = dp.getPageImage(i, true);
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			ImageIO.write(img, "png", bos);
			Slide slide = ss.createSlide();
			Picture pic = new Picture(ss.addPicture(bos.toByteArray(), Picture.PNG));
			// The anchor covers the whole slide, so the image is stretched to the truncated slide
			// size.
			pic.setAnchor(new Rectangle(0, 0, size.width, size.height));
			slide.addShape(pic);
		}
		ss.write(os);
	}
}
