/*
 * A Block whose document-only constructor clears border and fill colour, so it draws bare.
 */
package com.ralritia;

import java.util.HashMap;

public class BlankPage extends Block {
		
	public BlankPage(XDoc doc) {
		super(doc);
		border = null; //无边框
		fillColor = null; //无背景色
	}

	public BlankPage(XDoc doc, HashMap m) {
		super(doc, m);
	}
		
}
