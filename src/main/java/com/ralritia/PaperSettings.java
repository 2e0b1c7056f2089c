/*
 * Paper size and margins in document units, defaulting to A4 with a one-inch margin. Each side
 * margin stays -1 until it is set, and its getter then falls back to the shared margin. Printable
 * size subtracts the effective margins, and scaled size goes through the owning XDoc's intScale.
 * toXml writes only the values that differ from these defaults and returns null when none do.
 */
package com.ralritia;

import java.awt.Dimension;

import javax.print.attribute.standard.MediaSize;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class PaperSettings {
	public String name;
	public int width;
	public int height;
	public int margin;
	private int topMargin;
	private int leftMargin;
	private int rightMargin;
	private int bottomMargin;
	private XDoc doc;

	public int getScaledWidth() {
		return doc.intScale(width);
	}

	public int getScaledHeight() {
		return doc.intScale(height);
	}

	public int getPrintableWidth() {
		// For example, width 1000 with left margin 100 and the right margin unset (margin 50)
		// gives 850.
		return width - getLeftMargin() - getRightMargin();
	}

	public int getPrintableHeight() {
		return height - getTopMargin() - getBottomMargin();
	}

	public Dimension getPrintableSize() {
		return new Dimension(getPrintableWidth(), getPrintableHeight());
	}

	public PaperSettings(XDoc xdoc) {
		doc = xdoc;
		// getX(25400) returns inches, since 25400 is the inch unit, and this is multiplied by
		// unitsPerInch; the cast to int drops the fraction.
		width = (int) (MediaSize.ISO.A4.getX(25400) * DocFormats.unitsPerInch);
		height = (int) (MediaSize.ISO.A4.getY(25400) * DocFormats.unitsPerInch);
		margin = (int) DocFormats.unitsPerInch;
		// -1 marks a side as unset so that its getter uses margin; any value of 0 or more, 0
		// included, overrides it.
		topMargin = -1;
		bottomMargin = -1;
		leftMargin = -1;
		rightMargin = -1;
	}

	/**
	 * Every field except doc is copied, so scaling still uses this instance's document.
	 */
	public void copyFrom(PaperSettings papersettings) {
		name = papersettings.name;
		width = papersettings.width;
		height = papersettings.height;
		margin = papersettings.margin;
		topMargin = papersettings.topMargin;
		bottomMargin = papersettings.bottomMargin;
		leftMargin = papersettings.leftMargin;
		rightMargin = papersettings.rightMargin;
	}

	public int getBottomMargin() {
		return bottomMargin >= 0 ? bottomMargin : margin;
	}

	public int getLeftMargin() {
		return leftMargin >= 0 ? leftMargin : margin;
	}

	public int getRightMargin() {
		return rightMargin >= 0 ? rightMargin : margin;
	}

	public int getTopMargin() {
		return topMargin >= 0 ? topMargin : margin;
	}

	public void setBottomMargin(int i) {
		bottomMargin = i;
	}

	public void setLeftMargin(int i) {
		leftMargin = i;
	}

	public void setRightMargin(int i) {
		rightMargin = i;
	}

	public void setTopMargin(int i) {
		topMargin = i;
	}

	public Element toXml() {
		Element element = DocumentHelper.createElement("paper");
		// The default check repeats the constructor's A4 expression, so an unchanged width is left
		// out.
		if (width != (int) (MediaSize.ISO.A4.getX(25400) * DocFormats.unitsPerInch))
			element.addAttribute("width", String.valueOf(width));
		if (height != (int) (MediaSize.ISO.A4.getY(25400) * DocFormats.unitsPerInch))
			element.addAttribute("height", String.valueOf(height));
		if (margin != DocFormats.unitsPerInch)
			element.addAttribute("margin", String.valueOf(margin));
		if (topMargin != -1)
			element.addAttribute("topMargin", String.valueOf(topMargin));
		if (leftMargin != -1)
			element.addAttribute("leftMargin", String.valueOf(leftMargin));
		if (rightMargin != -1)
			element.addAttribute("rightMargin", String.valueOf(rightMargin));
		if (topMargin != -1)
			element.addAttribute("topMargin", String.valueOf(topMargin));
		if (bottomMargin != -1)
			element.addAttribute("bottomMargin", String.valueOf(bottomMargin));
		return element.attributeCount() <= 0 ? null: element;
	}
}
