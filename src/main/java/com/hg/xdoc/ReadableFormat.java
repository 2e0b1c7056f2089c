package com.hg.xdoc;

import java.io.InputStream;

/**
 * 读取格式的插件:返回文档的XML(org.dom4j.Document、Element或XML文本)
 */
public interface ReadableFormat {
	Object read(InputStream in) throws Exception;
}
