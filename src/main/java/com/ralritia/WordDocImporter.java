/*
 * Converts a legacy binary Word document, read through Apache POI HWPF, into an XDoc. read hands
 * the document's whole range to convertRange, which emits one Paragraph2 per ordinary paragraph,
 * filled with TextRun2 and ImageBox children from its character runs, and converts each table once
 * through convertTable. convertTable calls convertRange again for every cell, with table grouping
 * turned off, so cell paragraphs come out as plain paragraphs. Lengths given in twips are divided
 * by twipsPerUnit, and the collected blocks are normalized before they become the document's
 * paragraph list, followed by a copy of the summary metadata.
 */
package com.ralritia;

import java.awt.Color;
import java.awt.Font;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import javax.imageio.ImageIO;

import org.apache.poi.hwpf.HWPFDocument;
import org.apache.poi.hwpf.model.PicturesTable;
import org.apache.poi.hwpf.usermodel.CharacterRun;
import org.apache.poi.hwpf.usermodel.Paragraph;
import org.apache.poi.hwpf.usermodel.Picture;
import org.apache.poi.hwpf.usermodel.Range;
import org.apache.poi.hwpf.usermodel.Table;
import org.apache.poi.hwpf.usermodel.TableCell;
import org.apache.poi.hwpf.usermodel.TableRow;

public class WordDocImporter implements XDocReader {
	/**
	 * Since a twip is 1/1440 inch, dividing by 15 yields 96 units per inch; a 1440-twip indent
	 * becomes 96.
	 */
	private static int twipsPerUnit=15;
	
	public XDoc read(InputStream input) throws Exception {
		XDoc dest= new XDoc();
		HWPFDocument src = new HWPFDocument(input);
		PicturesTable pics = src.getPicturesTable();
		Block b=new Block(dest);
		convertRange(src.getRange(),pics,b);
		Block.normalize(b);
		dest.paraList.addAll(b.children);
		//copy metadata
		MetadataCopier.copyMetadata(dest, src.getSummaryInformation());
		return dest;
	}
	
	private Block convertRange(Range range, PicturesTable pics,Block dest) throws IOException {
		return convertRange(range,pics,dest,true);
	}
		
	/**
	 * When groupTable is true, the first in-table paragraph of a run converts its whole table
	 * through range.getTable, and the following in-table paragraphs are skipped until a non-table
	 * paragraph resets both flags; cell contents pass false so that they are not grouped again.
	 */
	private Block convertRange(Range range, PicturesTable pics,Block dest,boolean groupTable) throws IOException {		
		int numParas = range.numParagraphs();
		Table table2 = null;
		boolean creatingTable=false;
		boolean lastTableAdded=false;
		for (int i = 0; i < numParas; i++) {
			Paragraph para = null;
			// A paragraph that POI fails to read is skipped rather than aborting the import.
			try{
				para=range.getParagraph(i);
			}catch(Exception e){
				continue;
			}
			if (groupTable && para.isInTable()) {
				if (!creatingTable) {
					creatingTable = true;
					lastTableAdded=false;
					
				}
				if (creatingTable && !lastTableAdded){
					Table table=range.getTable(para);
					dest.children.add(
						convertTable(dest.document,pics,table)
						);
					lastTableAdded=true;
				}
			} else {
				creatingTable=false;
				lastTableAdded=false;
				Paragraph2 para2 = new Paragraph2(dest.document);
				// Justification 1 maps to center and 2 to right; any other value keeps the default
				// alignment.
				if (para.getJustification()==1){
					para2.align="center";
				}else if (para.getJustification()==2){
					para2.align="right";
				}
				dest.children.add(para2);
				para2.kind = 4;
				para2.indent = para.getIndentFromLeft()/ twipsPerUnit;
				// The first-line indent becomes one tab per 420 twips, by integer division: 840
				// twips gives two tabs, while 300 gives an empty run.
				if (para.getFirstLineIndent()>0){
					TextRun2 tr=new TextRun2(dest.document);
					tr.text=com.hg.util.StringUtil.repeat("\t", para.getFirstLineIndent()/420);
					para2.children.add(tr);
				}
				int numRuns = para.numCharacterRuns();
				for (int j = 0; j < numRuns; j++) {
					CharacterRun run = para.getCharacterRun(j);
					// A picture run becomes an image sized from the picture, autosized when either
					// size is -1, then shrunk to fit the paper width minus the indent while
					// keeping the aspect ratio: with paper 600 and indent 0, an 800x400 image
					// becomes 600x300.
					if (pics.hasPicture(run)) {
						ImageBox image=new ImageBox(dest.document);
						Picture pic = pics.extractPicture(run, true);
						image.src = encodeImage(pic.getContent());
						image.width=pic.getWidth();
						image.height = pic.getHeight();
						if (image.width==-1 || image.height==-1){
							image.sizeMode="autosize";image.autoSize();image.sizeMode="normal";
						}
						double maxWidth=dest.document.getPaper().width;
						if (image.width>maxWidth-para2.indent){
							image.height=(int)(image.height* ((maxWidth-para2.indent)/image.width));
							image.width=(int)(maxWidth-para2.indent);
						}
						para2.children.add(image);
						para2.align="center";
						continue;
					}
					if (run.isSpecialCharacter())
						continue;
					String ts=run.text();
					//过滤部分不支持的字符
					ts=stripControlChars(ts);
					String tst=ts.trim();
					// Lone CRs, empty runs and the field-code text of table-of-contents,
					// internal-hyperlink, page-reference and shape-format fields are dropped.
					if (ts.equals("\r") || ts.length()==0 
							|| tst.startsWith("TOC \\o")
							|| (tst.startsWith("HYPERLINK \\l \"")&&ts.endsWith("\""))
							|| (tst.startsWith("PAGEREF _Toc")&&ts.endsWith("\\h "))
							|| tst.startsWith("SHAPE  \\* MERGEFORMAT"))
						continue;
					TextRun2 tr = new TextRun2(dest.document);
					tr.text = ts;
					// The paragraph mark at the end of a run is dropped, since the Paragraph2
					// already marks the break.
					if (tr.text.endsWith("\r")){
						tr.text=tr.text.substring(0, tr.text.length()-1);
					}
					int style = 0;
					if (run.isBold())
						style |= Font.BOLD;
					if (run.isItalic())
						style |= Font.ITALIC;
					// -1 means no color; otherwise the red and blue bytes of the value are swapped
					// before use.
					if (run.getIco24()!=-1){
						Color c=new Color(run.getIco24());
						tr.fontColor=new Color(c.getBlue(),c.getGreen(),c.getRed());
					}
					// POI reports sizes in half-points, so 24 (12 pt) gives 24/2+4 = 16.
					tr.font=FontCache.getFont(run.getFontName(), style, run.getFontSize()/2+4);
					// Text marked as a tracked deletion is also shown struck through.
					tr.strikethrough=run.isMarkedDeleted() || run.isStrikeThrough()
						|| run.isDoubleStrikeThrough(); 
					tr.shadow=run.isShadowed();
					para2.children.add(tr);
				}
			}
		}
		return dest;
	}

	private String encodeImage(byte[] ba){
		try{
			return GraphicsSetup.toImageData(ImageIO.read(new ByteArrayInputStream(ba)));
		}catch(Exception e){
			// An image that fails to decode gets an empty string as its source instead of failing
			// the import.
			return "";
		}
	}
	
	/**
	 * Wraps the table in its own Paragraph2 so that it sits in the paragraph list like any other
	 * block.
	 */
	private Object convertTable(XDoc doc, PicturesTable pics,Table table) throws IOException {		
		Paragraph2 para2 = new Paragraph2(doc);
		Table2 grid = new Table2(doc);
		int numRows = table.numRows();
		StringBuffer sbRows=new StringBuffer();
		int rWidth=0;
		int rHeight=0;
		ArrayList list2=new ArrayList();
		for (int i = 0; i < numRows; i++) {
			TableRow row = table.getRow(i);
			if (i>0) sbRows.append(",");
			// A row without a positive height gets 24 units; a 360-twip row also gives 360/15 =
			// 24.
			if (row.getRowHeight()>0){
				sbRows.append(row.getRowHeight() / twipsPerUnit);
				rHeight+=row.getRowHeight()/ twipsPerUnit;
			}else{
				sbRows.append(24);
				rHeight+=24;
			}
			int numCells = row.numCells();			
			for (int j = 0; j < numCells; j++) {
				TableCell cell = row.getCell(j);
				TableCell2 gc=new TableCell2(doc);
				gc.sizeMode="autoheight";
				gc.row=i;gc.col=j;
				try{
					// A cell that fails to convert is kept as an empty cell, so the grid keeps its
					// shape.
					convertRange(cell, pics, gc,false);
				}catch(Throwable e){
				}
				// A column's width comes from the first row that reaches that column: if row 0 has
				// two cells and row 1 has three, columns 0 and 1 come from row 0 and column 2 from
				// row 1.
				if (j>=list2.size()){
					list2.add(new Integer(cell.getWidth() / twipsPerUnit));
					rWidth+=cell.getWidth()/ twipsPerUnit;
				}
				grid.children.add(gc);
			}
		}
		grid.rowHeights=sbRows.toString();
		sbRows.setLength(0);
		for(int i=0;i<list2.size();i++){
			if (i>0) sbRows.append(",");
			sbRows.append(list2.get(i));
		}
		grid.colWidths=sbRows.toString();
		para2.children.add(grid);
		// sizeMode is switched to "autosize" only for the autoSize call and then set back to
		// "normal"; the image branch above does the same.
		grid.sizeMode = "autosize";
		grid.autoSize();
		grid.sizeMode = "normal";
		return para2;
	}

	private static String stripControlChars(String s) {
	    StringBuffer result = new StringBuffer();
	    for (int i = 0; i < s.length(); i++) {
	        char c = s.charAt(i);
	        if (!Character.isISOControl(c) || c=='\t' || c=='\r' || c=='\n'){
	        	result.append(c);
	        }
	    }
	    return result.toString(); 
	} 
}
