/*
 * Parses an xlsx stream into an XSSFWorkbook, converts it with the superclass's read(workbook),
 * then stores the workbook's core title in metaMap when one is set.
 */
package com.ralritia;

import java.io.InputStream;

import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * 读取Excel 2007(xlsx)文件,转换方式同XlsReader
 */
public class XlsxReader extends XlsReader {

	public XDoc read(InputStream in) throws Exception {
		XSSFWorkbook wb = new XSSFWorkbook(in);
		XDoc doc = read(wb);
		String title = wb.getProperties().getCoreProperties().getTitle();
		if (title != null)
			doc.metaMap.put("title", title);
		return doc;
	}
}
