/*
 * Builds an empty sample XML document from an XML Schema. transform indexes the top-level
 * declarations and expands the first element; addElement resolves refs and named complex types,
 * and fill walks a declaration's children, going into groups, extensions and any other wrapper
 * such as sequence. path holds the elements being expanded, so a recursive element is added again
 * but not expanded.
 */
package com.hg.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.dom4j.Branch;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * XML Schema转为示例XML：第一个顶层元素声明为根，按声明建立子元素和属性，值为空
 */
public class DomTransformer {
	private Document schema;
	/** 顶层的元素、复杂类型、组和属性组声明，键为"种类:名称" */
	private HashMap decls = new HashMap();
	/** 正在展开的元素声明，递归的元素只建立不展开 */
	private ArrayList path = new ArrayList();

	public DomTransformer(Document schema) {
		this.schema = schema;
	}

	public Document transform() {
		Document doc = DocumentHelper.createDocument();
		Element first = null;
		for (Iterator it = schema.getRootElement().elementIterator(); it.hasNext();) {
			Element e = (Element) it.next();
			// Keys look like element:order or complexType:orderType; a later declaration of the
			// same kind and name replaces an earlier one.
			decls.put(e.getName() + ":" + e.attributeValue("name"), e);
			if (first == null && e.getName().equals("element")) {
				first = e;
			}
		}
		if (first != null) {
			addElement(doc, first);
		}
		return doc;
	}

	/** 去掉前缀的名称 */
	private static String local(String name) {
		// With no colon, indexOf gives -1 and the whole name is kept; xs:string gives string.
		return name.substring(name.indexOf(':') + 1);
	}

	/** 引用的顶层声明，不是引用时为decl本身 */
	private Element resolve(Element decl) {
		String ref = decl.attributeValue("ref");
		// The lookup uses the referring node's own kind, so an element ref finds an element and a
		// group ref finds a group.
		return ref == null ? decl : (Element) decls.get(decl.getName() + ":" + local(ref));
	}

	private void addElement(Branch parent, Element decl) {
		Element d = resolve(decl);
		if (d == null) {
			// A ref that cannot be resolved still gives an empty element named after the ref.
			parent.addElement(local(decl.attributeValue("ref")));
			return;
		}
		Element e = parent.addElement(d.attributeValue("name"));
		if (path.contains(d)) {
			return;
		}
		path.add(d);
		String type = d.attributeValue("type");
		// Only named complex types are followed; xs:string or a simple type finds nothing, so the
		// declaration's own children, such as an inline complexType, are used instead.
		Element t = type == null ? null : (Element) decls.get("complexType:" + local(type));
		fill(e, t != null ? t : d);
		path.remove(d);
	}

	/** 按声明中的内容建立子元素和属性 */
	private void fill(Element e, Element decl) {
		for (Iterator it = decl.elementIterator(); it.hasNext();) {
			Element d = (Element) it.next();
			String kind = d.getName();
			if (kind.equals("element")) {
				addElement(e, d);
			} else if (kind.equals("attribute")) {
				// An attribute uses its name, or else its ref without the prefix, and gets an
				// empty value.
				e.addAttribute(d.attributeValue("name", local(d.attributeValue("ref", ""))), "");
			} else if (kind.equals("group") || kind.equals("attributeGroup")) {
				Element g = resolve(d);
				if (g != null) {
					fill(e, g);
				}
			} else if (kind.equals("extension")) { // 先建立基类型的内容
				Element base = (Element) decls.get("complexType:" + local(d.attributeValue("base", "")));
				if (base != null) {
					fill(e, base);
				}
				fill(e, d);
			} else if (!kind.equals("annotation")) {
				fill(e, d);
			}
		}
	}
}
