/*
 * Swing surface that holds a DocView's toolbar, its three stacked page panels and one active
 * element panel, and paints them itself instead of through normal child painting. showItem swaps
 * in a new active panel and places it over the page's printable area; refresh and rebuild re-lay
 * out all panels. syncChildren merges a container's Block children into the active panel's model,
 * and copyItem returns a detached deep copy of that model.
 */
package com.ralritia;

import com.hg.swing.Resource;
import com.hg.util.HgException;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComponent;

public class EditorPane extends JComponent {

	private DocView editor;
	public ElementPanel activeItem;
	
	/**
	 * Appends a document-properties button to the shared toolbar that opens the property editor
	 * with null; the null layout means children keep the bounds set by layoutActive and
	 * placePanel.
	 */
	public EditorPane(DocView editor) {
		this.editor = editor;
		
		JButton btnDocProp = new JButton(Resource.getIcon("txt"));
		btnDocProp.setToolTipText("文档属性");
		
		btnDocProp.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				EditorPane.this.editor.designer.propertyEditor.show(null);
			}

		});
		
		this.editor.toolbar.addSeparator();
		this.editor.toolbar.add(btnDocProp);
		
		this.editor.toolbar.setSize(this.editor.toolbar.getPreferredSize().width, 24);
		setLayout(null);
	}
	
	public Dimension getPreferredSize() {
		Dimension size = editor.basePanel.getSize();
		// Adds the same 24-pixel margin used for the toolbar and the active panel; a 600×800 base
		// panel gives 624×824.
		size.setSize(size.width + 24, size.height + 24);
		
		return size;
	}
	
	public void showItem(Block item) {
		// Only one active panel is kept, so the old one is removed before the new one is built.
		if (activeItem != null) remove(activeItem);
		activeItem = ElementPanel.createElement(editor.designer, item);
		activeItem.handlesEnabled = false;
		layoutActive();		
		add(activeItem);
		activeItem.requestFocus();
	}
	
	private void layoutActive() {
		int unit = editor.designer.getStepUnit();		
		PaperSettings paper = editor.pageFormat.getPaper();

		// The panel starts one unit before the scaled margin so its unit-inset frame lines up with
		// the printable area; e.g. unit 4 and scaled left margin 50 give x = 24 - 4 + 50 = 70, and
		// the width gains two units.
		activeItem.setBounds(24 - unit + editor.designer.scaled(paper.getLeftMargin()), 24 - unit + editor.designer.scaled(paper.getTopMargin()),
				editor.designer.scaled(paper.getPrintableWidth()) + unit * 2, editor.designer.scaled(paper.getPrintableHeight()) + unit * 2);
	}
	
	public void refresh() {
		if (activeItem != null) {
			activeItem.refreshLayout();
			layoutActive();
		}
		editor.basePanel.refreshLayout();
		editor.middlePanel.refreshLayout();
		editor.topPanel.refreshLayout();
		
		editor.placePanel(editor.basePanel);
		editor.placePanel(editor.middlePanel);
		editor.placePanel(editor.topPanel);
		repaint();
	}	
	
	/**
	 * Paints the toolbar first, then the painter's under layer, one panel chosen by visibility,
	 * then the over layer.
	 */
	protected void paintComponent(Graphics g) {
		paintChild(g, editor.toolbar);

		Graphics2D g2 = (Graphics2D)g;
		if (editor.designer.isAntialias()) {
    		if (ImageUtil.textAntialias != null) g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, ImageUtil.textAntialias);
    		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		}
		
		Rectangle firstItemBound = editor.basePanel.getBounds();
		int unit = editor.designer.getStepUnit();		
		// Shrinks the base panel bounds by one unit on each side; the painter layers are anchored
		// at its corner.
		firstItemBound.setBounds(firstItemBound.x + unit, firstItemBound.y + unit, 
				firstItemBound.width - unit * 2, firstItemBound.height - unit *2);
		
		editor.painter.paintUnder(g2, firstItemBound.x, firstItemBound.y);
				
		// Only the first visible panel among top, middle and base is painted; when none is visible
		// the base is drawn dimmed with the active item and middle panel over it.
		if (editor.topPanel.isVisible()) {
			paintChild(g, editor.topPanel);
		} else if (editor.middlePanel.isVisible()) {
			paintChild(g, editor.middlePanel);
		} else if (editor.basePanel.isVisible()) {
			paintChild(g, editor.basePanel);
		} else {
			paintChild(g, editor.basePanel);

			/*先画一个半透明的白色覆盖，使basePanel所画的东西显示为灰色
			 * */
			g.setColor(new Color(255, 255, 255, 128));
			((Graphics2D)g).fill(firstItemBound);
			activeItem.highlighted = false;
			paintChild(g, activeItem);		
			
			paintChild(g, editor.middlePanel);
			
			activeItem.highlighted = false;

		}
		
		editor.painter.paintOver(g2, firstItemBound.x, firstItemBound.y);
	}
	
	private void paintChild(Graphics g, JComponent child) {
		// Clips the graphics to the child's bounds so the child paints in its own coordinates;
		// disposing in finally releases it even if painting throws.
		Graphics cg = g.create(child.getX(), child.getY(), 
				child.getWidth(), child.getHeight());
		try {
			child.paint(cg);
		} finally {
			cg.dispose();
		}
	}
	
	/**
	 * Left empty so Swing does not paint the children a second time over what paintComponent drew.
	 */
	protected void paintChildren(Graphics g) {}

	public void syncChildren(Block container) {
		// Uses the active panel's current model as the template and gives it the container's
		// binding.
		Block template = (Block)activeItem.syncModel();
		template.binding = container.binding;
		
		boolean updated = false;		
		for (int i = 0; i < container.children.size(); i++) {
			if (container.children.get(i) instanceof Block) {
				Block child = (Block)container.children.get(i);				
				boolean exist = false;
				// A container Block counts as present when any Block in the template has the same
				// id; only missing ones are deep-copied in, and a Table2 template gets each copy
				// wrapped in a TableCell2.
				for (int j = 0; j < template.children.size(); j++) {
					if (template.children.get(j) instanceof Block && 
							((Block)template.children.get(j)).id.equals(child.id)) {
						exist = true;
						break;
					}
				}
				
				if (!exist) {
					try {
						if (template instanceof Table2) {
							template.children.add(new TableCell2((Block)DocElement.copyTree(template.document, child)));
						} else {
							template.children.add(DocElement.copyTree(template.document, child));
						}
						updated = true;
					} catch (HgException e) {}
				}			
			}
		}
		// The active panel is rebuilt only when something was added, but the view is refreshed
		// either way.
		if (updated) {
			showItem(template);
		}
		editor.designer.refreshView();
	}
	
	public Block copyItem() {
		Block block = (Block)activeItem.syncModel();
		// Returns null when the deep copy fails.
		try {
			block = (Block)DocElement.copyTree(block.document, block);
		} catch (HgException e) {
			return null;
		}
		// The copy is detached from its parent.
		block.parent = null;				
		return block;
	}
	
	public void rebuild() {
		// The toolbar is added first and placed 24 pixels in, then the three panels in base,
		// middle, top order, and the active panel last if one exists.
		removeAll();
		add(editor.toolbar);
		editor.toolbar.setLocation(24, 0);
		add(editor.basePanel);
		add(editor.middlePanel);
		add(editor.topPanel);
		
		editor.placePanel(editor.basePanel);
		editor.placePanel(editor.middlePanel);
		editor.placePanel(editor.topPanel);
		if (activeItem != null) {
			add(activeItem);
			layoutActive();
		}
	}
	
	public DocDesigner getDocument() {
		return editor.designer;
	}
}
