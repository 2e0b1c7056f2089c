package com.hg.xdoc;

import java.awt.Graphics2D;
import java.io.OutputStream;

/**
 * 按页绘制的输出格式插件
 */
public interface PaintableFormat {
	void begin(OutputStream out, int width, int height) throws Exception;

	/**
	 * 下一页的画布,为null时跳过该页
	 */
	Graphics2D nextPage() throws Exception;

	void end() throws Exception;
}
