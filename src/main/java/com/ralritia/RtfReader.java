/*
 * Parses RTF with Swing's RTFEditorKit into a DefaultStyledDocument. Each paragraph element
 * becomes a Paragraph2, and each of its character elements becomes a run carrying text, font,
 * colors and decorations. The first paragraph's text becomes the title.
 */
package com.ralritia;

import java.awt.Font;
import java.io.InputStream;

import javax.swing.text.AttributeSet;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.Element;
import javax.swing.text.StyleConstants;
import javax.swing.text.rtf.RTFEditorKit;

/**
 * 用RTFEditorKit读取RTF文档,每个段落一个Paragraph2
 */
public class RtfReader {

	public static XDoc read(InputStream in) throws Exception {
		DefaultStyledDocument sd = new DefaultStyledDocument();
		new RTFEditorKit().read(in, sd, 0);
		XDoc doc = new XDoc();
		Element root = sd.getDefaultRootElement();
		for (int i = 0; i < root.getElementCount(); i++) {
			Element pe = root.getElement(i);
			Paragraph2 para = new Paragraph2(doc);
			int align = StyleConstants.getAlignment(pe.getAttributes());
			if (align == StyleConstants.ALIGN_CENTER)
				para.align = "center";
			else if (align == StyleConstants.ALIGN_RIGHT)
				para.align = "right";
			for (int j = 0; j < pe.getElementCount(); j++) {
				Element re = pe.getElement(j);
				// Each run's text is read by its offsets. The trailing newline that ends a
				// paragraph is cut, and a run left empty is skipped.
				String s = sd.getText(re.getStartOffset(), re.getEndOffset() - re.getStartOffset());
				if (s.endsWith("\n"))
					s = s.substring(0, s.length() - 1);
				if (s.length() == 0)
					continue;
				AttributeSet as = re.getAttributes();
				TextRun2 run = para.createRun();
				run.text = s;
				int style = (StyleConstants.isBold(as) ? Font.BOLD : 0) | (StyleConstants.isItalic(as) ? Font.ITALIC : 0);
				run.font = new Font(StyleConstants.getFontFamily(as), style, StyleConstants.getFontSize(as));
				// getForeground gives a default color when none is set, so every run gets a font
				// color, while backColor is only set when a background is defined.
				run.fontColor = StyleConstants.getForeground(as);
				if (as.isDefined(StyleConstants.Background))
					run.backColor = StyleConstants.getBackground(as);
				run.underline = StyleConstants.isUnderline(as);
				run.strikethrough = StyleConstants.isStrikeThrough(as);
			}
			// 文档末尾总有一个空段落
			if (i == root.getElementCount() - 1 && para.children.size() == 0)
				break;
			doc.paraList.add(para);
		}
		if (doc.paraList.size() > 0)
			doc.metaMap.put("title", doc.paraList.get(0).toString());
		return doc;
	}
}
