/*
 * A callback that receives text typed into an XmlTree's editor, together with the tree, so the
 * implementer can write it back.
 */
package com.hg.swing.xmltree;

/**
 * XML树的编辑监听：结点在树中编辑后的文本交给监听者写回
 */
public interface XmlTreeListener {
	public void setSelectedText(XmlTree tree, String statement);
}
