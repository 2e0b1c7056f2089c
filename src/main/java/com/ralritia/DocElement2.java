/*
 * Builds a nested outline from the document's heading paragraphs and selects a node in it by a
 * numeric path.
 */
package com.ralritia;

import java.util.ArrayList;

/**
 * 大纲节点:标题段落及其下级标题
 */
public class DocElement2 {
	public String value;
	public Paragraph2 para;
	public ArrayList children = new ArrayList();

	public DocElement2(Paragraph2 para) {
		this.para = para;
		value = para.toString();
	}

	/**
	 * 文档中标题段落(heading大于0)组成的大纲,按级别嵌套
	 */
	public static ArrayList fromDocument(XDoc doc) {
		ArrayList ret = new ArrayList();
		ArrayList stack = new ArrayList();
		for (int i = 0; i < doc.paraList.size(); i++) {
			if (!(doc.paraList.get(i) instanceof Paragraph2))
				continue;
			Paragraph2 p = (Paragraph2) doc.paraList.get(i);
			if (p.headingLevel <= 0)
				continue;
			DocElement2 n = new DocElement2(p);
			// A stack holds the open ancestors; entries at the same or a deeper level are popped,
			// so levels 1, 2, 2, 1 give two roots, the first with two children.
			while (stack.size() > 0 && ((DocElement2) stack.get(stack.size() - 1)).para.headingLevel >= p.headingLevel)
				stack.remove(stack.size() - 1);
			if (stack.size() == 0)
				ret.add(n);
			else
				((DocElement2) stack.get(stack.size() - 1)).children.add(n);
			stack.add(n);
		}
		return ret;
	}

	/**
	 * 按序号路径(从1起)逐级选出的节点,如{2,5}为第2个节点的第5个下级
	 */
	public static DocElement2 select(ArrayList nodes, int[] path) {
		DocElement2 n = null;
		for (int i = 0; i < path.length; i++) {
			// Path numbers count from 1; a number out of range throws IndexOutOfBoundsException,
			// and an empty path returns null.
			n = (DocElement2) nodes.get(path[i] - 1);
			nodes = n.children;
		}
		return n;
	}
}
