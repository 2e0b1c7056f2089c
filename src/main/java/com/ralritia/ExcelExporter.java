/*
 * Lays out an XDoc document in an Excel workbook through Apache POI's HSSF classes: sheets with
 * print margins, row heights, column widths, merged regions, pictures and styled cell values.
 * Every protected method works on the sheet picked by the latest setupSheet call, so setupSheet
 * has to run first. Fonts, cell styles and palette colours are cached in maps that live as long as
 * the exporter, so equal settings across all sheets reuse one workbook object. writeCell clones
 * whatever style the cell already has, so text styling must come after styleCell or styleCell's
 * plain style replaces it.
 */
package com.ralritia;

import java.awt.Color;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;

import javax.imageio.ImageIO;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFClientAnchor;
import org.apache.poi.hssf.usermodel.HSSFFont;
import org.apache.poi.hssf.usermodel.HSSFPalette;
import org.apache.poi.hssf.usermodel.HSSFPatriarch;
import org.apache.poi.hssf.usermodel.HSSFRichTextString;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hssf.util.HSSFColor;
import org.apache.poi.hssf.util.Region;

/**
 * A rendering context used to export a XDoc document to an Excel workbook.
 */
public class ExcelExporter extends DocExporter {
	/** Excel workbook */
	protected HSSFWorkbook workbook;

	/** Excel spreadsheet */
	protected HSSFSheet sheet;

	/**
	 * Maps a key built from the font, underline flag and colour to the HSSFFont made for it, so
	 * equal settings share one workbook font.
	 */
	private HashMap fontCache = new HashMap();

	/** 相同设置的单元格共用的样式(一个工作簿最多4000个样式) */
	private HashMap styleCache = new HashMap();

	/**
	 * Drawing patriarch of patriarchSheet, which receives the pictures from addImage.
	 */
	private HSSFPatriarch patriarch;

	private HSSFSheet patriarchSheet;

	/**
	 * Maps each Color already written to the palette to the index it was given.
	 */
	private HashMap colorIndexes = new HashMap();

	/**
	 * Palette indexes from HSSFColor's index table, filled on first use; the nth new colour takes
	 * the nth entry.
	 */
	private ArrayList paletteKeys;

	/**
	 * Constructs an Excel exporter.
	 * 
	 * @param doc
	 *            XDoc document to export
	 * @param workbook
	 *            Excel workbook
	 */
	public ExcelExporter(XDoc doc, HSSFWorkbook workbook) {
		super(doc);
		this.workbook = workbook;
	}

	/**
	 * Reuses the sheet at this index if the workbook has one; otherwise getSheetAt throws and a
	 * sheet is made named from the one-based index, so index 0 becomes "sheet1".
	 */
	protected void setupSheet(int index) {
		try {
			sheet = workbook.getSheetAt(index);
		} catch (Exception ex) {
			sheet = workbook.createSheet(new StringBuffer("sheet").append(
					index + 1).toString());
		}
		PaperSettings paper = ctx.getPaper();
		sheet.getHeader().setLeft(ctx.getMeta("title"));
		// Paper wider than it is tall prints landscape.
		sheet.getPrintSetup().setLandscape(paper.width > paper.height);
		// POI margin indexes are 0 left, 1 right, 2 top, 3 bottom; paper units are divided by
		// unitsPerInch to give inches.
		sheet.setMargin((short) 2, (double) paper.getTopMargin() / DocFormats.unitsPerInch);
		sheet.setMargin((short) 3, (double) paper.getBottomMargin() / DocFormats.unitsPerInch);
		sheet.setMargin((short) 0, (double) paper.getLeftMargin() / DocFormats.unitsPerInch);
		sheet.setMargin((short) 1, (double) paper.getRightMargin() / DocFormats.unitsPerInch);
	}

	protected void addRow(int row, int height) {
		if (height < 0)
			height = 0;
		HSSFRow r = sheet.createRow(row);
		// Negative heights were clamped above, so 20 becomes 320 here.
		r.setHeight((short) ((height < 0) ? 0 : (height * 16)));
	}

	protected void setColumnWidth(int col, int width) {
		// The width is multiplied by 36 and negatives become 0, so 100 becomes 3600.
		sheet.setColumnWidth((short) col, (short) ((width < 0) ? 0 : (width * 36)));
	}

	protected void addMergedRegion(int firstRow, int firstCol, int lastRow, int lastCol) {
		sheet.addMergedRegion(new Region(firstRow,
				(short) firstCol, lastRow, (short) lastCol));
	}

	protected void addImage(Block block, Rectangle rect) throws Exception {
		// One pixel is added to each scaled side so the drawing's last row and column are kept.
		BufferedImage image = new BufferedImage(
				ctx.intScale(block.width) + 1,
				ctx.intScale(block.height) + 1, BufferedImage.TYPE_INT_ARGB);
		boolean hasImage = true;
		if (block instanceof ImageBox) {
			((ImageBox) block).draw(image.createGraphics());
			// An ImageBox with an empty src is still drawn but adds no picture to the sheet.
			if (((ImageBox) block).src.length() == 0)
				hasImage = false;
		} else {
			block.draw(image.createGraphics());
		}
		if (hasImage) {
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			ImageIO.write(image, "png", stream);
			// The offsets 1023 and 255 are the far corner of the end cell, and rect.width and
			// rect.height serve as end column and row one past the last, so x 2 with width 5 spans
			// columns 2 through 4.
			HSSFClientAnchor anchor = new HSSFClientAnchor(
					0, 0, 1023, 255,
					(short) rect.x, rect.y,
					(short) (rect.width - 1), (rect.height - 1));
			anchor.setAnchorType(3);
			getPatriarch(sheet).createPicture(anchor, workbook.addPicture(stream.toByteArray(), 6));
		}
	}

	protected void writeCell(Block block, int row, int col, String text) {
		HSSFCell cell = getOrCreateCell(sheet, row, col);
		// The text settings go on a copy of the cell's style, shared by the cells with the same
		// style and text settings.
		HSSFCellStyle cs = cell.getCellStyle();
		// Configure cell style for cursory text formatting.
		Paragraph2 paragraph = (Paragraph2) block.getParagraphs().get(0);
		// Only the first paragraph and its first run set the style, so a block needs at least one
		// of each or the casts and get(0) throw.
		TextRun2 run = (TextRun2) paragraph.children.get(0);
		if (run.text.length() > 0) {
			// The base style's index is part of the key, so cells with different block styles get
			// separate clones even when their text settings match.
			String key = new StringBuffer().append(cs.getIndex()).append(",").append(paragraph.align).append(",").append(run.font)
					.append(",").append(run.underline).append(",").append(run.fontColor).toString();
			HSSFCellStyle base = cs;
			cs = (HSSFCellStyle) styleCache.get(key);
			if (cs == null) {
				cs = workbook.createCellStyle();
				cs.cloneStyleFrom(base);
				styleCache.put(key, cs);
			}
			cell.setCellStyle(cs);
			if (paragraph.align.equals("right")) {
				cs.setAlignment(HSSFCellStyle.ALIGN_RIGHT);
			} else if (paragraph.align.equals("center")) {
				cs.setAlignment(HSSFCellStyle.ALIGN_CENTER);
			} else {
				cs.setAlignment(HSSFCellStyle.ALIGN_LEFT);
			}
			cs.setFont(getFont(run.font, run.underline, run.fontColor));
			cs.setWrapText(true);
		}
		// Text that Double.valueOf accepts, such as "12.5" or "1e3", is stored as a number;
		// anything else stays rich text.
		try {
			Double.valueOf(text);
			cell.setCellValue(Double.valueOf(text).doubleValue());
		} catch (Exception ex) {
			cell.setCellValue(new HSSFRichTextString(text));
		}
	}

	private HSSFFont getFont(Font font, boolean underline, Color color) {
		String key = new StringBuffer().append(font).append(",").append(underline).append(",").append(color).toString();
		HSSFFont f = (HSSFFont) fontCache.get(key);
		if (f == null) {
			f = workbook.createFont();
			// The point size is divided by 1.2 before scaling, so a 12-point font gives 10 before
			// intScale.
			f.setFontHeightInPoints((short) ctx.intScale((int) (font.getSize() / 1.2)));
			f.setFontName(font.getName());
			f.setItalic(font.isItalic());
			if (underline) {
				f.setUnderline(HSSFFont.U_SINGLE);
			}
			if (font.isBold()) {
				f.setBoldweight(HSSFFont.BOLDWEIGHT_BOLD);
			}
			// With no colour the font keeps the workbook default.
			if (color != null) {
				f.setColor(getColorIndex(workbook, color));
			}
			fontCache.put(key, f);
		}
		return f;
	}

	protected void styleCell(Block block, int row, int col) {
		HSSFCell cell = getOrCreateCell(sheet, row, col);
		// Blocks with the same alignment, fill and border share one style.
		String key = new StringBuffer().append(block.valign).append(",").append(block.fillColor).append(",").append(block.strokeColor)
				.append(",").append(block.strokeWidth > 1.0).append(",").append(block.dashStyle).toString();
		HSSFCellStyle style = (HSSFCellStyle) styleCache.get(key);
		if (style != null) {
			cell.setCellStyle(style);
			return;
		}
		// The style is cached before it is set up; it is the same object, so the cached entry gets
		// every setting that follows.
		style = workbook.createCellStyle();
		styleCache.put(key, style);
		if (block.valign.equals("bottom")) {
			style.setVerticalAlignment(HSSFCellStyle.VERTICAL_BOTTOM);
		} else if (block.valign.equals("center")) {
			style.setVerticalAlignment(HSSFCellStyle.VERTICAL_CENTER);
		} else {
			style.setVerticalAlignment(HSSFCellStyle.VERTICAL_TOP);
		}
		if (block.fillColor != null) {
			style.setFillPattern((short) HSSFCellStyle.SOLID_FOREGROUND);
			style.setFillForegroundColor(getColorIndex(workbook, block.fillColor));
		}
		if (block.strokeColor != null) {
                        int borderStyle;
			// Strokes wider than 1.0 use 9 when dashed and 5 when solid; thinner ones use 7 when
			// dashed and 1 when solid; any dashStyle but "0" counts as dashed.
			if (block.strokeWidth > 1.0) {
				if (!block.dashStyle.equals("0")) {
					borderStyle = 9;
				} else {
					borderStyle = 5;
				}
			} else {
				if (!block.dashStyle.equals("0")) {
					borderStyle = 7;
				} else {
					borderStyle = 1;
				}
			}
			style.setLeftBorderColor(getColorIndex(workbook, block.strokeColor));
			style.setBorderLeft((short) borderStyle);
			style.setRightBorderColor(getColorIndex(workbook, block.strokeColor));
			style.setBorderRight((short) borderStyle);
			style.setTopBorderColor(getColorIndex(workbook, block.strokeColor));
			style.setBorderTop((short) borderStyle);
			style.setBottomBorderColor(getColorIndex(workbook, block.strokeColor));
			style.setBorderBottom((short) borderStyle);
		}
		cell.setCellStyle(style);
	}

	private HSSFPatriarch getPatriarch(HSSFSheet sheet) {
		// The patriarch is made once per sheet and made again only when a different sheet is
		// passed.
		if (this.patriarchSheet != sheet || patriarch == null) {
			patriarch = sheet.createDrawingPatriarch();
			this.patriarchSheet = sheet;
		}
		return patriarch;
	}

	private short getColorIndex(HSSFWorkbook workbook, Color color) {
		HSSFPalette palette = workbook.getCustomPalette();
		// Equal Color values share one palette index.
		if (colorIndexes.containsKey(color))
			return ((Short) colorIndexes.get(color)).shortValue();
		if (paletteKeys == null) {
			paletteKeys = new ArrayList();
			// The key set is copied through a fresh HashMap, so slots are taken in its iteration
			// order, not by index value.
			HashMap tmp = new HashMap();
			tmp.putAll(HSSFColor.getIndexHash());
			paletteKeys.addAll(tmp.keySet());
		}
		if (paletteKeys.size() > colorIndexes.size()) {
                        Short index = new Short(((Integer) paletteKeys.get(colorIndexes.size())).shortValue());
			// The chosen slot's colour is overwritten with this RGB, so the index then shows
			// exactly this colour.
			palette.setColorAtIndex(index.shortValue(),
					(byte) color.getRed(),
					(byte) color.getGreen(),
					(byte) color.getBlue());
			colorIndexes.put(color, index);
			return index.shortValue();
		}
		// After every palette slot is used, further colours get index 0.
		return 0;
	}

	private static HSSFCell getOrCreateCell(HSSFSheet sheet, int rowIndex,
			int colIndex) {
		// An existing row, such as one made by addRow, is reused, so its height is kept.
		HSSFRow row = sheet.getRow(rowIndex);
		if (row == null) {
			row = sheet.createRow(rowIndex);
		}
		HSSFCell cell = row.getCell((short) colIndex);
		if (cell == null) {
			cell = row.createCell((short) colIndex);
		}
		return cell;
	}

	/**
	 * Exports an XDoc document to an OutputStream as an Excel workbook.
	 * 
	 * @param xdoc
	 *            XDoc document to export
	 * @param out
	 *            OutputStream to write
	 * @throws Exception
	 */
	public static void export(XDoc xdoc, OutputStream out) throws Exception {
		HSSFWorkbook workbook = new HSSFWorkbook();
		new ExcelExporter(xdoc, workbook).export();
		// The workbook is written and then the caller's stream is closed.
		workbook.write(out);
		out.close();
	}
}
