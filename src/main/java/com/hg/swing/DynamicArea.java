/*
 * A ToolTipArea that also records its name and the page it lies on.
 */
package com.hg.swing;

import java.awt.Shape;

/**
 * 页面上有名称的区域,如表单输入
 */
public class DynamicArea extends ToolTipArea {
	public String name;

	public DynamicArea(String name, Shape shape, int page) {
		super(name, shape);
		this.name = name;
		this.page = page;
	}
}
