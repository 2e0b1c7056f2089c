package com.ralritia;

/**
 * A block drawn without border or background.
 */
public class BlankPage extends Block {
		
	public BlankPage(XDoc doc) {
		super(doc);
		border = null; //无边框
		backColor = null; //无背景色
	}
		
}
