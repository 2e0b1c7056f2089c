package com.hg.xdoc;

import java.awt.Component;

/**
 * XML数据选择插件(系统属性doc.xDataSelector中的类)：在XML选择对话框中显示为一页
 */
public interface XDataSelector {
	/** 页名 */
	public String getName();

	/** 页面组件 */
	public Component getViewComp();

	/** 选择的数据地址，null为没有选择 */
	public String getSelect();
}
