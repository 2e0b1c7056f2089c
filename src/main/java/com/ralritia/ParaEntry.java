/*
 * Holds a paragraph with its start and end positions and column index; text and height are read
 * from that paragraph.
 */
package com.ralritia;

import java.util.ArrayList;

public class ParaEntry { //paragraph entry
	public Paragraph2 paragraph;

	public int startPos;

	public int endPos;

	public int columnIndex;

	public ArrayList children;
	
	public ParaEntry(Paragraph2 para) {
		this.paragraph = para;
	}

	public String getText() {
		return paragraph.toString().trim();
	}

	public int getHeight() {
		return paragraph.height;
	}

}
