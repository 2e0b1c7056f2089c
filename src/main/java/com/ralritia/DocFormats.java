package com.ralritia;

import com.hg.util.HgException;
import com.hg.util.SysMgr;

import java.awt.Color;
import java.io.File;

import org.dom4j.DocumentHelper;

/**
 * 文档格式的公用方法
 */
public class DocFormats {
	/** 每英寸的文档单位数 */
	public static final double unitsPerInch = 96;

	/**
	 * 读取文档
	 */
	public static XDoc load(String url, String format) throws HgException {
		if (format.length() > 0 && !format.equals("xdoc") && !format.equals("zip"))
			throw new HgException("不支持的格式" + format);
		return DocLoader.load(url);
	}

	/**
	 * 显示异常信息的文档
	 */
	public static XDoc errorDoc(Exception e) {
		XDoc doc = new XDoc();
		Paragraph2 p = new Paragraph2(doc);
		TextRun2 t = p.createRun();
		t.text = String.valueOf(e.getMessage());
		t.fontColor = Color.RED;
		doc.paraList.add(p);
		return doc;
	}

	public static void updateLayout(Block b) {
		b.autoSize();
	}

	/**
	 * 组合图形:groupName为组合的XML,或文档中元素的名称
	 */
	public static Block findGroup(XDoc doc, String groupName) {
		try {
			if (groupName.startsWith("<"))
				return (Block) DocLoader.parseElement(new XDoc(), DocumentHelper.parseText(groupName).getRootElement());
		} catch (Exception e) {
			return null;
		}
		DocElement e = doc.getElement(groupName);
		return e instanceof Block ? (Block) e : null;
	}

	/**
	 * 文档目录(设置doc.path,缺省为系统目录下的doc)下folder中的文档
	 */
	public static String resolvePath(String name, String folder) {
		File dir = new File(SysMgr.getProperty("doc.path", SysMgr.homePath + "doc"), folder);
		if (name.indexOf('.') < 0)
			name = name + ".xdoc";
		return new File(dir, name).getPath();
	}
}
