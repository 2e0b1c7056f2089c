/*
 * Forces the template function class to load and run its static setup, then loads the extension
 * element definitions.
 */
package com.ralritia;

/**
 * 文档运行环境的初始化:模板函数(XmlUtils)和扩展元件定义
 */
public class DocInit {
	public static void init() {
		try {
			Class.forName(XmlUtils.class.getName());
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
		ExtEleElement.loadExtDefs();
	}
}
