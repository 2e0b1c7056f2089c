/*
 * Script text area with typing aids. An opening bracket or quote gets its closing partner inserted
 * after the caret, and typing '.' or pressing Ctrl+1 opens a CompletionPopup just below the caret.
 */
package com.ralritia;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import javax.swing.text.BadLocationException;

/**
 * 脚本编辑区域，对文本编辑区域的扩展，加入了自动补全功能
 */

public class ScriptEditPanel extends com.hg.swing.TextArea{
	private DocDesigner owner;
	public ScriptEditPanel(DocDesigner owner){
		this.owner = owner;
		setPreferredSize(new Dimension(0, 100));
		textArea.addKeyListener(new KeyListener(){
			public void keyTyped(KeyEvent e){
				try{
					char c = e.getKeyChar();
					int pos = textArea.getCaretPosition();
					// 输入左括号或引号时自动补全对应的右侧字符
					if("#%'\"<{([〖【《（".indexOf(c) >= 0){
						// The closer is the character at the same index in the second string: '('
						// at index 6 gives ')', '《' gives '》', and '#', '%' and the two quote
						// marks pair with themselves. It is inserted at the caret and the caret is
						// put back at pos, so the typed character lands before it.
						textArea.insert(new StringBuffer().append(("#%'\">})]〗】》）").charAt("#%'\"<{([〖【《（".indexOf(c))).toString(), pos);
						textArea.setCaretPosition(pos);
					}else if(c == '.'){
						// Any exception is swallowed. The text before the caret is passed as the context.
						Point p = caretPoint();
						CompletionPopup box = new CompletionPopup(ScriptEditPanel.this.owner);
						// The popup is placed one font size below the caret point so it sits under
						// the current line.
						box.show(textArea, textArea.getText(0, pos), p.x, p.y + textArea.getFont().getSize());
					}
				}catch(Exception ex){}
			}
			public void keyPressed(KeyEvent e){
				if(e.isControlDown() && e.getKeyChar() == '1'){
					Point p = caretPoint();
					CompletionPopup box = new CompletionPopup(ScriptEditPanel.this.owner);
					// Ctrl+1 passes just "." as the context, whereas typing '.' passes the text
					// before the caret.
					box.show(textArea, ".", p.x, p.y + textArea.getFont().getSize());
				}
			}
			public void keyReleased(KeyEvent e){}
		});
	}
	/**
	 * Prefers the magic caret position kept for vertical moves, then the caret's on-screen
	 * rectangle, and falls back to (0,0) so callers never get null.
	 */
	private Point caretPoint(){
		Point p = textArea.getCaret().getMagicCaretPosition();
		if(p == null){
			try{
				Rectangle r = textArea.modelToView(textArea.getCaretPosition());
				if(r != null) p = r.getLocation();
			}catch(BadLocationException ex){}
		}
		return p == null ? new Point() : p;
	}
}
