/*
 * Static helpers for loading, parsing and describing documents. Loading goes through DocumentIO
 * for files and DocLoader for XML text, and any non-HgException failure is wrapped in HgException
 * so callers handle a single exception type. The supported formats are comma-separated strings,
 * and the membership checks match whole entries only. The class also nests collected headings into
 * an outline, turns a row set into parameter options, and converts paper names into sizes in
 * document units at 96 per inch.
 */
package com.ralritia;

import com.hg.data.RowSet;
import com.hg.util.HgException;
import com.hg.util.SysMgr;

import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;

import javax.print.attribute.standard.MediaSize;

import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;

/**
 * 文档格式的公用方法
 */
public class DocFormats {
	/** 服务端已初始化 */
	public static boolean initialized = false;

	/** 每英寸的文档单位数 */
	public static final double unitsPerInch = 96;

	/** 元素的名称、位置、大小和组合内容,格式刷不复制 */
	public static final String[] ELEMENT_ATTR_NAMES = {"name", "x", "y", "width", "height", "gname"};

	/**
	 * 类路径根下随程序发布的资源文件，没有时为null
	 */
	public static java.io.InputStream resourceStream(String name) {
		// The leading slash resolves the name from the classpath root rather than relative to this
		// class's package.
		return DocFormats.class.getResourceAsStream("/" + name);
	}

	/**
	 * 读取文档,format为空时按地址的扩展名
	 */
	public static XDoc load(String url, String format) throws HgException {
		try {
			// The format choice, including the empty case, is left entirely to DocumentIO; only
			// the exception type is normalised here.
			return DocumentIO.readFileAs(url, format);
		} catch (HgException e) {
			throw e;
		} catch (Exception e) {
			throw new HgException(e);
		}
	}

	/**
	 * 文本形式的文档:xdoc的XML,其他文本每行一段
	 */
	public static XDoc parseXdoc(String s) throws HgException {
		// Only a leading '<' selects the XML path; the other text is re-encoded as UTF-8 bytes so
		// that it matches the "txt,UTF-8" format hint given to DocumentIO.
		if (s.startsWith("<"))
			return DocLoader.parse(s);
		try {
			return DocumentIO.readStream(new ByteArrayInputStream(s.getBytes("UTF-8")), "txt,UTF-8");
		} catch (Exception e) {
			throw new HgException(e);
		}
	}

	/**
	 * 显示异常信息的文档
	 */
	public static XDoc errorDoc(Exception e) {
		XDoc doc = new XDoc();
		Paragraph2 p = new Paragraph2(doc);
		TextRun2 t = p.createRun();
		// String.valueOf turns a null message into the text "null" instead of failing, so the
		// error document can always be built.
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
			// Group XML is parsed into a fresh XDoc rather than into doc, and any parse failure
			// yields null. A plain name is looked up in doc, and a found element that is not a
			// Block also yields null.
			if (groupName.startsWith("<"))
				return (Block) DocLoader.parseElement(new XDoc(), DocumentHelper.parseText(groupName).getRootElement());
		} catch (Exception e) {
			return null;
		}
		DocElement e = doc.getElement(groupName);
		return e instanceof Block ? (Block) e : null;
	}

	/**
	 * 文档根目录(设置doc.path,相对于系统目录)下folder中的文档
	 */
	public static String resolvePath(String name, String folder) {
		File dir = new File(SysMgr.getConfPath("doc.path"), folder);
		// Only names with no dot at all get the default extension: "report" becomes "report.xdoc",
		// while "a.b" is kept unchanged.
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
		// Wrapping both the list and the format in commas makes only whole entries match: "pdf"
		// finds ",pdf,", but "pd" does not, and "" never matches because the list has no empty
		// entry.
		return ("," + writeFormats() + ",").indexOf("," + format + ",") >= 0;
	}

	/**
	 * 将打印时收集的标题(doc.heads)按标题级别嵌套
	 */
	public static void prepareOutline(XDoc doc) {
		// The stack holds the chain from the current root down to the latest heading. For levels
		// 1,2,2,1: the first 1 is a root, the 2 becomes its child, the second 2 pops the first
		// (same level) and becomes another child of the 1, and the last 1 empties the stack and
		// becomes a new root.
		ArrayList roots = new ArrayList(), stack = new ArrayList();
		for (int i = 0; i < doc.heads.size(); i++) {
			ParaEntry e = (ParaEntry) doc.heads.get(i);
			// Children are reset on each pass, so calling this again on an already nested list
			// starts from empty child lists.
			e.children = new ArrayList();
			while (stack.size() > 0 && ((ParaEntry) stack.get(stack.size() - 1)).paragraph.headingLevel >= e.paragraph.headingLevel)
				stack.remove(stack.size() - 1);
			if (stack.size() == 0)
				roots.add(e);
			else
				((ParaEntry) stack.get(stack.size() - 1)).children.add(e);
			stack.add(e);
		}
		// After nesting, doc.heads keeps only the top-level entries; deeper headings are reachable
		// only through children.
		doc.heads.clear();
		doc.heads.addAll(roots);
	}

	/**
	 * DocumentIO能读取的格式
	 */
	public static String readFormats() {
		return "xdoc,zip,htm,html,epub,doc,docx,rtf,jar,jpd,ppt,pptx,xls,xlsx,pdf,csv,txt";
	}

	public static boolean isDocFormat(String format) {
		return ("," + readFormats() + ",").indexOf("," + format + ",") >= 0;
	}

	/**
	 * 元素的XML读为文档doc中的块
	 */
	public static Block parseRect(XDoc doc, String xml) throws HgException {
		try {
			return (Block) DocLoader.parseElement(doc, DocumentHelper.parseText(xml).getRootElement());
		} catch (DocumentException e) {
			throw new HgException(e);
		}
	}

	/**
	 * 文档库中文档的扩展名
	 */
	public static String[] getExtensions() {
		return readFormats().split(",");
	}

	public static String[] getFormatNames() {
		return writeFormats().split(",");
	}

	/**
	 * 参数的选项:note为文档的数据集名称时为其前两列("值,标签"),否则为note本身
	 */
	public static String getOptions(XDoc doc, String note) throws HgException {
		// A note that is not a row-set name is returned unchanged as the literal option text.
		if (!doc.rowSetMap.containsKey(note))
			return note;
		RowSet rs;
		try {
			rs = doc.getRowSet(null, note, false);
		} catch (HgException e) {
			throw e;
		} catch (Exception e) {
			throw new HgException(e);
		}
		StringBuffer sb = new StringBuffer();
		// Each row becomes one line, "value,label" or just "value" when the row set has one
		// column; an empty row set gives "".
		for (int i = 0; i < rs.size(); i++) {
			if (i > 0)
				sb.append("\n");
			sb.append(rs.getCellValue(i, 0));
			if (rs.fieldSize() > 1)
				sb.append(",").append(rs.getCellValue(i, 1));
		}
		return sb.toString();
	}

	/**
	 * 纸张:ISO或北美纸张名(如A4、B5、LETTER),或"宽,高"(文档单位)
	 */
	public static PaperSettings getPaperSize(String name) throws HgException {
		// The PaperSettings is built on a throwaway XDoc and only its width and height are filled
		// in.
		PaperSettings p = new PaperSettings(new XDoc());
		String[] wh = name.split(",");
		try {
			// Exactly two comma-separated parts are read as integers in document units, with
			// spaces trimmed, e.g. "794, 1123". Anything else is uppercased and looked up as a
			// public static field, first on MediaSize.ISO and then on MediaSize.NA, so "a4" finds
			// ISO.A4.
			if (wh.length == 2) {
				p.width = Integer.parseInt(wh[0].trim());
				p.height = Integer.parseInt(wh[1].trim());
			} else {
				MediaSize m;
				try {
					m = (MediaSize) MediaSize.ISO.class.getField(name.toUpperCase()).get(null);
				} catch (NoSuchFieldException e) {
					m = (MediaSize) MediaSize.NA.class.getField(name.toUpperCase()).get(null);
				}
				// Inches times 96, truncated: ISO A4 is about 8.27 by 11.69 inches, which gives
				// 793 by 1122.
				p.width = (int) (m.getX(MediaSize.INCH) * unitsPerInch);
				p.height = (int) (m.getY(MediaSize.INCH) * unitsPerInch);
			}
		} catch (Exception e) {
			throw new HgException("无效的纸张:" + name);
		}
		return p;
	}
}
