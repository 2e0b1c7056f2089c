/*
 * Captures formatting from the designer's active canvas and paints it onto a later selection.
 * Turning the toggle button on stores an ElementStyle through captureFormat and switches to the
 * brush cursor. While the button stays on, applyIfSelected pushes each stored attribute onto the
 * active canvas and refreshes it. The captured copies are built against a private scratch document
 * rather than the source document.
 */
package com.ralritia;

import com.hg.swing.Resource;

import java.awt.Cursor;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

import javax.swing.JToggleButton;

public class FormatBrush {
	/**
	 * The cursor's hotspot is at (0,10) of the brush image.
	 */
	public Cursor brushCursor=Toolkit.getDefaultToolkit().createCustomCursor(Resource.getIcon("curbrush").getImage(), new Point(0,10), "brush") ;
	public JToggleButton brushButton ;
	/**
	 * Replaced on each capture; applyTo reads it.
	 */
	public ElementStyle copiedFormat=new ElementStyle() ;
	private XDoc scratchDoc=new XDoc() ;
	private DocDesigner owner ;
	
	public FormatBrush(DocDesigner owner) {
		this.owner=owner ;
		brushButton=new JToggleButton(Resource.getIcon("brush")) ;
		brushButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if(((JToggleButton)e.getSource()).isSelected()) {
					captureFormat() ;
					FormatBrush.this.owner.setCursor(brushCursor) ;
				} else {
					FormatBrush.this.owner.setCursor(Cursor.getDefaultCursor()) ;
				}
			}
		}) ;
		brushButton.setToolTipText("格式刷") ;
	}
	
	public void captureFormat() {
		copiedFormat=currentFormat() ;
	}
	
	public ElementStyle currentFormat() {
		return buildFormat(true) ;
	}
	
	public ElementStyle buildFormat(boolean includeText) {
		ElementStyle style=new ElementStyle() ;
		
		DocCanvas docView=owner.getActiveSelection() ;
		// Element attributes depend on the canvas. A table uses the selected cell when it has a
		// selection and otherwise its model, a panel uses its model, and a report uses the grid
		// cell at its selected point. Any other canvas has no element style.
		if(docView instanceof TableEditor) {
			TableEditor tb=(TableEditor)docView ;
			if(tb.hasSelection()) {
				// Cells are indexed [row y][column x] of the selected point.
				style.elementStyle=new GroupShape(scratchDoc,tb.cells[tb.selectedCell.y][tb.selectedCell.x].getAttMap()) ;
			} else {
				style.elementStyle=new GroupShape(scratchDoc,tb.model.getAttMap()) ;
			}
		} else if(docView instanceof ElementPanel) {
			ElementPanel p=(ElementPanel)docView ;
			style.elementStyle=new GroupShape(scratchDoc,p.model.getAttMap()) ;
		} else if(docView instanceof ReportView) {
			ReportView rpt=(ReportView)docView ;
			Point pt=rpt.getGrid().selectedCell ;
			
			Block cell=rpt.getGrid().cells[pt.y][pt.x] ;
			// For reports a new shape copied from the grid cell is stored. It is null when no
			// cell is at the selected point.
			style.elementStyle=cell!=null ? new GroupShape(scratchDoc,cell.getAttMap()) : null ;
			
			if(cell!=null) {
				ArrayList paras=cell.getParagraphs() ;
				if(paras.size()>0) {
					Paragraph2 para=(Paragraph2)paras.get(0) ;
					style.paraStyle=new Paragraph2(scratchDoc,para.getAttMap()) ;
					if(para.children.size()>0 && para.children.get(0) instanceof TextRun2) {
						style.textStyle=new TextRun2(scratchDoc,((TextRun2)para.children.get(0)).getAttMap()) ;
					}
				}
			}
		} else {
			style.elementStyle=null ;
		}
		
		// For a table, paragraph and text come from the selected cell's first paragraph; the text
		// style is set only when that paragraph starts with a text run.
		if(docView instanceof TableEditor) {// cell
			Point cursor=((TableEditor)docView).selectedCell ;
			Block cell=((TableEditor)docView).cells[cursor.y][cursor.x] ;
			if(cell.getParagraphs().size()>0) {
				Paragraph2 para=(Paragraph2)cell.getParagraphs().get(0) ;
				style.paraStyle=new Paragraph2(scratchDoc,para.getAttMap()) ;
				if(para.children.size()>0 && para.children.get(0) instanceof TextRun2) {
					style.textStyle=new TextRun2(scratchDoc,((TextRun2)para.children.get(0)).getAttMap()) ;
				}
			}
		} else if(docView instanceof ReportView) {
			// text processed above
		} else {
			// For other canvases, the paragraph comes from the caret's line, and the text from the
			// run at the caret when it is a ShapeNode, else from an empty TextRun2.
			Step step=(Step)docView.lines.get(docView.cursor.line) ;
			style.paraStyle=new Paragraph2(scratchDoc,step.para.block.getAttMap()) ;
			
			if(step.elements.get(docView.cursor.element) instanceof ShapeNode) {
				ShapeNode run=(ShapeNode)step.elements.get(docView.cursor.element) ;
				style.textStyle=new TextRun2(scratchDoc,run.run.getAttMap()) ;
			} else {// ElementPanel
				style.textStyle=new TextRun2(scratchDoc) ;
			}
		}
		
		// With includeText, the text style's text carries a class name, the element's when there
		// is an element style, otherwise the paragraph's.
		if(includeText && style.textStyle!=null) {
			if(style.elementStyle!=null) {
				style.textStyle.text=style.elementStyle.className ;
			} else {
				style.textStyle.text=style.paraStyle.className ;
			}
		}
		return style ;
	}
	
	public void applyIfSelected() {
		if(brushButton.isSelected()) {
			applyTo(owner.getActiveSelection()) ;
			owner.refreshCurrent() ;
		}
	}
	private void applyTo(DocCanvas docView) {
		if(copiedFormat.paraStyle!=null) {
			HashMap atts=copiedFormat.paraStyle.getAttMap() ;
			for(String key : (Set<String>)atts.keySet()) {
				// "name" is skipped so the target keeps its own name; each key gets a ":" prefix
				// before being applied.
				if(key.equals("name")) continue ;
				
				docView.applyPropertyToRange(":"+key, atts.get(key)) ;
			}
			docView.applyPropertyToRange(":class", copiedFormat.getText()) ;
		}
		if(copiedFormat.textStyle!=null) {
			HashMap atts=copiedFormat.textStyle.getAttMap() ;
			for(String key : (Set<String>)atts.keySet()) {
				// "TEXT" is skipped as well, so the target's text is not overwritten.
				if(key.equals("name") || key.equals("TEXT")) continue ;
				
				docView.applyStyle(":"+key, atts.get(key)) ;
			}
			docView.applyStyle(":class", copiedFormat.getText()) ;
		}
		if(copiedFormat.elementStyle!=null) {
			HashMap atts=copiedFormat.elementStyle.getAttMap() ;
			// The attribute names listed in DocFormats.ELEMENT_ATTR_NAMES are taken out of the map
			// before the rest are applied to the selection.
			for(int j=0;j<DocFormats.ELEMENT_ATTR_NAMES.length;j++) {
				atts.remove(DocFormats.ELEMENT_ATTR_NAMES[j]) ;
			}
			for(String key : (Set<String>)atts.keySet()) {
				docView.applyPropertyToSelection(":"+key, atts.get(key)) ;
			}
			docView.applyPropertyToSelection(":class", copiedFormat.getText()) ;
		}
	}
}
