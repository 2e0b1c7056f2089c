/*
 * Contract for building an XDoc from an input stream.
 */
package com.ralritia;

import java.io.InputStream;

/**
 * 文档阅读接口
 */
public interface XDocReader {

	public XDoc read(InputStream in) throws Exception ;
	
}
