package com.hg.xdoc;

import java.io.OutputStream;

/**
 * 输出格式的插件:doc为文档的XML(org.dom4j.Document)
 */
public interface WriteableFormat {
	void write(OutputStream out, Object doc) throws Exception;
}
