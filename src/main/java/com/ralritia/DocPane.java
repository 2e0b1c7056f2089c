/*
 * Shows one document page in the designer and keeps its undo history as whole-document XML
 * snapshots. load builds paragraph blocks and shape panels from an XDoc, and getPrintDoc writes
 * them back into that same XDoc. recordEdit serializes the result and compares it with the last
 * snapshot held in state. Undo and redo reload a saved snapshot through restore, which reruns
 * load, so every panel is rebuilt rather than patched.
 */
package com.ralritia;

import com.hg.swing.Dialogs;
import com.hg.util.HgException;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.UndoManager;

/**
 * 设计器中的文档页面：正文的段落和图形，背景和前景各为一个元素
 */
public class DocPane extends DocCanvas {
	protected XDoc doc;
	public ElementPanel paneElement;
	public ElementPanel foreground;
	/** 撤销前先记下还没有记录的变化 */
	public UndoManager undoManager = new UndoManager() {
		// Calling recordEdit before super.undo turns any unrecorded change into its own edit, so
		// the first undo reverts that change instead of jumping to an older snapshot.
		public synchronized void undo() {
			recordEdit();
			super.undo();
		}
	};

	/** 最近一次记录时文档的XML */
	private String state;

	public DocPane(DocDesigner editor, XDoc doc) {
		super(editor);
		load(doc);
		initListeners();
		// The first snapshot is taken after loading, so the first recordEdit adds an edit only if
		// the page has changed since then.
		state = DocLoader.toXml(getPrintDoc()).asXML();
	}

	private void load(XDoc doc) {
		this.doc = doc;
		// restore reruns load, so old components and lists are emptied first; otherwise restored
		// content would be appended to the previous content.
		removeAll();
		blocks.clear();
		shapes.clear();
		overlays.clear();
		PaperSettings paper = doc.getPaper();
		setSize(editor.scaled(paper.width), editor.scaled(paper.height));
		for (int i = 0; i < doc.paraList.size(); i++) {
			blocks.add(new Paragraph3(editor, (Paragraph2) doc.paraList.get(i)));
		}
		paneElement = new ElementPanel(editor, doc.backRect);
		foreground = new ElementPanel(editor, doc.frontRect);
		for (int i = 0; i < doc.shapeList.size(); i++) {
			addPaneShape(ElementPanel.createElement(editor, (ContainerElement) doc.shapeList.get(i)));
		}
	}

	/**
	 * 文档有变化时记一步撤销,撤销和重做时重新装入变化前后的文档
	 */
	public void recordEdit() {
		// before and after are captured for each edit, so undo and redo reload exactly the XML on
		// either side of this change, whatever state holds later.
		final String before = state;
		final String after = DocLoader.toXml(getPrintDoc()).asXML();
		// An unchanged document adds no edit, so repeated calls do not create empty undo steps;
		// state is updated either way.
		if (!after.equals(before)) {
			undoManager.addEdit(new AbstractUndoableEdit() {
				public void undo() {
					super.undo();
					restore(before);
				}

				public void redo() {
					super.redo();
					restore(after);
				}
			});
		}
		state = after;
	}

	private void restore(String xml) {
		// state is set first so the next recordEdit compares against the restored page and does
		// not record the reload itself as a change.
		state = xml;
		try {
			load(DocLoader.parse(xml));
		} catch (HgException e) {
			Dialogs.showError(e);
		}
		relayout();
		revalidate();
		repaint();
	}

	public XDoc getDocument() {
		return doc;
	}

	public void addPaneShape(ElementPanel shape) {
		addShape(shape);
	}

	public void setScheme(String name) {
		doc.ctx.select(name);
		relayout();
		repaint();
	}

	/**
	 * 页面内容写回文档
	 */
	public XDoc getPrintDoc() {
		// The live XDoc is modified in place: its paragraph and shape lists are rebuilt in display
		// order, and the same object is returned.
		doc.paraList.clear();
		for (int i = 0; i < blocks.size(); i++) {
			doc.paraList.add(((Paragraph3) blocks.get(i)).toBlock());
		}
		doc.shapeList.clear();
		for (int i = 0; i < shapes.size(); i++) {
			doc.shapeList.add(((ElementPanel) shapes.get(i)).syncModel());
		}
		return doc;
	}

	protected int getLeftMargin() {
		return editor.scaled(doc.getPaper().getLeftMargin());
	}

	protected int getTopMargin() {
		return editor.scaled(doc.getPaper().getTopMargin());
	}

	protected int getLayoutWidth() {
		return editor.scaled(doc.getPaper().getPrintableWidth());
	}

	protected int getLayoutHeight() {
		return Integer.MAX_VALUE;
	}

	public Dimension getPreferredSize() {
		int h = getTopMargin();
		for (int i = 0; i < lines.size(); i++) {
			h += ((Step) lines.get(i)).height;
		}
		// Example: top margin 20, line heights summing to 900, paper height 800 gives max(800,
		// 940) = 940, so the top margin is also counted as a bottom margin.
		return new Dimension(editor.scaled(doc.getPaper().width), Math.max(editor.scaled(doc.getPaper().height), h + getTopMargin()));
	}

	/**
	 * 置底的图形在文字下面，其余在文字上面
	 */
	protected void paintComponent(Graphics g) {
		g.setColor(Color.white);
		g.fillRect(0, 0, getWidth(), getHeight());
		paintShapes(g, true);
		paintLines(g);
		paintShapes(g, false);
	}

	private void paintShapes(Graphics g, boolean bottom) {
		for (int i = 0; i < shapes.size(); i++) {
			ElementPanel shape = (ElementPanel) shapes.get(i);
			if (shape.isBottom() == bottom) {
				// Each shape paints into a child Graphics translated and clipped to its bounds;
				// disposing it in finally leaves g unchanged.
				Graphics sg = g.create(shape.getX(), shape.getY(), shape.getWidth(), shape.getHeight());
				try {
					shape.print(sg);
				} finally {
					sg.dispose();
				}
			}
		}
	}
}
