/*
 * Panel that draws a TableCell2 model inside an inset frame, outlines the frame in black and
 * paints the selection box on top, and loads the cell's row set.
 */
package com.ralritia;

import com.hg.data.RowSet;
import com.hg.sql.DbConnection;
import com.hg.util.HgException;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;

public class ContainerView extends ElementPanel {
	
	public com.ralritia.Selection selection2;
	
	public ContainerView(DocDesigner doc, TableCell2 model) {
		super(doc, model);
	}
	
	protected void paintFrame(Graphics g) {
		Graphics2D g2 = (Graphics2D)g;
		// The frame is inset by one step unit on each side, and -1 keeps its outline inside the
		// panel; e.g. unit 4 on a 100×60 panel gives a frame at (4,4) of size 91×51.
		Rectangle bound = new Rectangle(editor.getStepUnit(), editor.getStepUnit(), 
				getWidth() - editor.getStepUnit() * 2 - 1, getHeight() - editor.getStepUnit() * 2 - 1);
		
		Graphics2D inner = (Graphics2D)g2.create(bound.x, bound.y, bound.width, bound.height);
		model.draw(inner);
		inner.dispose();
				
		g2.setColor(Color.BLACK);
		g2.draw(bound);
		
		selectionBox.paint(g);
	}
	
	public RowSet getCellRowSet(DbConnection conn) throws HgException {
		return ((TableCell2)model).getRowSet(conn);
	}	
	
	protected void updateCursor(MouseEvent e) {
		super.updateCursor(e);
	}
}
