/*
 * Designer panel for a HorizontalRule whose endpoints span the element's box from corner to
 * corner. The rising flag picks which diagonal, and it comes from the model's endpoints or from
 * the drag direction.
 */
package com.ralritia;

/**
 * 直线元素面板,直线为框的一条对角线(框宽或高为0时为水平或垂直线)
 */
public class LineElement extends ElementPanel {
	/** 从左下到右上,否则从左上到右下 */
	private boolean rising;

	public LineElement(DocDesigner editor, HorizontalRule model) {
		super(editor, model);
		// A start point below the end on screen (y1 greater than y2) means the line rises.
		rising = model.y1 > model.y2;
	}

	public LineElement(DocDesigner editor, XDoc doc) {
		this(editor, new HorizontalRule(doc));
	}

	/**
	 * 拖动画线时宽高的符号决定方向:同号时从左上到右下,异号时从左下到右上
	 */
	public void setDirection(int w, int h) {
		// Dragging with w -50 and h -30 gives the same signs and a falling line; w 50 and h -30
		// gives a rising one.
		rising = (w < 0) != (h < 0);
	}

	/**
	 * 用户改变位置大小时端点随框改变
	 */
	public void setBounds(int x, int y, int width, int height) {
		super.setBounds(x, y, width, height);
		// While updatingBounds is set, the model's endpoints are left as they are.
		if (!updatingBounds) {
			HorizontalRule line = (HorizontalRule) model;
			line.x1 = 0;
			line.x2 = line.width;
			line.y1 = rising ? line.height : 0;
			line.y2 = rising ? 0 : line.height;
		}
	}

	protected ElementPanel createEmptyCopy() {
		return new LineElement(editor, (HorizontalRule) model.clone());
	}
}
