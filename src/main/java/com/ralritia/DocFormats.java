package com.ralritia;

import com.hg.util.HgException;
import com.hg.util.SysMgr;

import java.awt.Color;
import java.io.File;
import java.util.ArrayList;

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

	/**
	 * DocumentIO能输出的格式
	 */
	public static String writeFormats() {
		return "xdoc,zip,pdf,htm,html,dhtm,mht,txt,csv,xls,ppt,xaml,svg,emf,ps,eps,swf,jar,jpd,doc,rtf,docx,epub,png,jpg,gif,bmp";
	}

	public static boolean isSupported(String format) {
		return ("," + writeFormats() + ",").indexOf("," + format + ",") >= 0;
	}

	/**
	 * 将打印时收集的标题(doc.heads)按标题级别嵌套
	 */
	public static void prepareOutline(XDoc doc) {
		ArrayList roots = new ArrayList(), stack = new ArrayList();
		for (int i = 0; i < doc.heads.size(); i++) {
			ParaEntry e = (ParaEntry) doc.heads.get(i);
			e.children = new ArrayList();
			while (stack.size() > 0 && ((ParaEntry) stack.get(stack.size() - 1)).paragraph.headingLevel >= e.paragraph.headingLevel)
				stack.remove(stack.size() - 1);
			if (stack.size() == 0)
				roots.add(e);
			else
				((ParaEntry) stack.get(stack.size() - 1)).children.add(e);
			stack.add(e);
		}
		doc.heads.clear();
		doc.heads.addAll(roots);
	}
}
