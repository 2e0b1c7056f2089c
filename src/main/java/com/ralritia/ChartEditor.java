/*
 * Element panel for charts. It wraps a ChartData model in the shared ElementPanel behaviour and
 * supplies the hooks for copying a chart and naming its icon.
 */
package com.ralritia;

/**
 * 图表元素面板
 */
public class ChartEditor extends ElementPanel {

	public ChartEditor(DocDesigner editor, ChartData model) {
		super(editor, model);
	}

	public ChartEditor(DocDesigner editor, XDoc doc) {
		this(editor, new ChartData(doc));
	}

	protected ElementPanel createEmptyCopy() {
		return new ChartEditor(editor, (ChartData) model.clone());
	}

	protected String getIconName() {
		return "chart";
	}
}
