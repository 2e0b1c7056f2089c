/*
 * Position record with public, changeable fields; toString returns the name, so outline tree nodes
 * display it.
 */
package com.hg.pdfviewer;

/**
 * 文档中的位置:页(从0起)及页内坐标,name为目录项的文字或命名位置的名称
 */
public class Destination {
	public String name;
	public int pageIndex;
	public int x;
	public int y;

	public Destination(String name, int pageIndex, int x, int y) {
		this.name = name;
		this.pageIndex = pageIndex;
		this.x = x;
		this.y = y;
	}

	public String toString() {
		return name;
	}
}
