package com.hg.util;

import java.io.InputStream;
import java.io.StringReader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.Text;
import org.dom4j.io.DOMReader;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;
import org.xml.sax.SAXException;

/**
 * XML工具
 */
public class XmlUtil {
	/**
	 * 编码为XML属性值，换行也编码，结果只占一行
	 */
	public static String attEncode(String s) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '&':
				sb.append("&amp;");
				break;
			case '<':
				sb.append("&lt;");
				break;
			case '>':
				sb.append("&gt;");
				break;
			case '"':
				sb.append("&quot;");
				break;
			case '\n':
				sb.append("&#10;");
				break;
			case '\r':
				sb.append("&#13;");
				break;
			default:
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * attEncode的逆转换，&amp;最后替换
	 */
	public static String attDecode(String s) {
		return StringUtil.replaceEach(s, new String[] { "&lt;", "&gt;", "&quot;", "&apos;", "&#10;", "&#13;", "&amp;" },
				new String[] { "<", ">", "\"", "'", "\n", "\r", "&" });
	}

	/**
	 * XML输出,属性中的换行写为字符引用,读入时得以保留
	 */
	public static XMLWriter createWriter(Writer w) {
		OutputFormat f = new OutputFormat();
		f.setEncoding("UTF-8");
		return new XMLWriter(w, f) {
			protected String escapeAttributeEntities(String text) {
				return super.escapeAttributeEntities(text).replaceAll("\r", "&#13;").replaceAll("\n", "&#10;");
			}
		};
	}

	/**
	 * 不加载外部实体和外部DTD的SAXReader
	 */
	public static SAXReader createSAXReader() {
		SAXReader reader = new SAXReader();
		try {
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (SAXException e) {
			// 解析器不支持这些特性时按默认设置解析
		}
		return reader;
	}

	/**
	 * 对象转为XML文档：dom4j文档或元素、W3C结点、Map(键为元素名)，其它按XML文本解析
	 */
	public static Document fromObj(Object obj) throws HgException {
		try {
			if (obj instanceof Document) {
				return (Document) obj;
			} else if (obj instanceof Element) {
				return DocumentHelper.createDocument(((Element) obj).createCopy());
			} else if (obj instanceof org.w3c.dom.Document) {
				return new DOMReader().read((org.w3c.dom.Document) obj);
			} else if (obj instanceof org.w3c.dom.Node) {
				org.w3c.dom.Document w3c = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
				w3c.appendChild(w3c.importNode((org.w3c.dom.Node) obj, true));
				return new DOMReader().read(w3c);
			} else if (obj instanceof Map) {
				Document doc = DocumentHelper.createDocument();
				fill(doc.addElement("obj"), obj);
				return doc;
			}
			return createSAXReader().read(new StringReader(String.valueOf(obj)));
		} catch (Exception e) {
			throw new HgException(e);
		}
	}

	/** Map的键为子元素，List的每项为同名元素，其它为文本 */
	private static void fill(Element e, Object value) {
		if (value instanceof Map) {
			Map map = (Map) value;
			for (Iterator it = map.keySet().iterator(); it.hasNext();) {
				Object key = it.next();
				fill(e.addElement(key.toString()), map.get(key));
			}
		} else if (value instanceof List) {
			List list = (List) value;
			for (int i = 0; i < list.size(); i++) {
				fill(e.addElement(e.getName()), list.get(i));
			}
		} else if (value != null) {
			e.setText(value.toString());
		}
	}

	public static String toXml(Object obj) throws HgException {
		return fromObj(obj).asXML();
	}

	/**
	 * 读取地址或文件(相对路径在系统目录下)中的XML
	 */
	public static Document read(String url) throws HgException {
		try {
			InputStream in = new FileOutput(url).getInputStream();
			try {
				return createSAXReader().read(in);
			} finally {
				in.close();
			}
		} catch (Exception e) {
			throw new HgException(e);
		}
	}

	/** 结点及其下全部文本 */
	public static String getFullText(Node node) {
		return node.getStringValue();
	}

	/**
	 * 去掉元素下各文本两端的空白，只有空白的文本删除
	 */
	public static void trimText(Element e) {
		List nodes = new ArrayList(e.content());
		for (int i = 0; i < nodes.size(); i++) {
			Node node = (Node) nodes.get(i);
			if (node instanceof Text) {
				String s = node.getText().trim();
				if (s.length() == 0) {
					e.remove(node);
				} else {
					node.setText(s);
				}
			} else if (node instanceof Element) {
				trimText((Element) node);
			}
		}
	}
}
