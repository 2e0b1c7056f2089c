/*
 * Multi-column element panel: wraps a bare XDoc in a DocWrapper, and builds empty copies from a
 * clone of its model.
 */
package com.ralritia;

/**
 *	多列视图
 */
public class ColumnView extends ElementPanel
{	
	
	public ColumnView(DocDesigner f,DocWrapper d)
	{
		super(f,d);
	}
	
	public ColumnView(DocDesigner o,XDoc s)
	{
		this(o,new DocWrapper(s));
	}
	
	protected ElementPanel createEmptyCopy()
	{
		return new ColumnView(editor,(DocWrapper)model.clone());
	}
	
	protected String getIconName()
	{
		return "column";
	}
}
