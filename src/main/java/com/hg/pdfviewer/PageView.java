/*
 * Lays a document's pages out as a grid of scaled cells inside this component's own scroll pane,
 * paints the visible ones with a drop shadow, and converts between view pixels and {page index, x,
 * y} page coordinates. getPreferredSize sets the column count, row count and horizontal offset
 * from the viewport width and scale, and places page items; paintComponent, toScreenPoint and
 * toCellCoords all reuse those values, so they stay consistent only after layout has run. Mouse
 * handlers map a point to a page to find links and tooltips; links starting with "#" scroll within
 * the document and others go to the host. Page navigation reads and writes the page text field.
 */
package com.hg.pdfviewer;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.event.KeyEvent;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.UIManager;

public class PageView extends JComponent{
   
	 public static final int GAP=10;
	 public static final int PADDING=10; 
	 public JScrollPane scrollPane; 
	 protected ViewerPanel controlPanel;
	 private JLabel tipLabel;
	 protected Document2 document;
	 /**
	  * Holds the number of page columns per grid row, not a height; it is recomputed on layout and
	  * kept at least 1 because it is used as a divisor.
	  */
	 private int cellHeight=1;
	 private int rows=0;
	 /**
	  * Horizontal shift added before the first column so the grid, or a lone page, sits centered
	  * in the viewport.
	  */
	 private int offsetX=0;
	 
	 public boolean showPageNumbers=false;
	 public static final int ZOOM_FIXED=0;
	 public static final int ZOOM_PERCENT=1;
	 public static final int ZOOM_FIT_WIDTH=2;
	 public static final int ZOOM_FIT_PAGE=3;
	 public int zoomMode=ZOOM_FIT_WIDTH;	 

	 public double scale=1.0d;
	 public int fixedWidth=100;
	 public JPopupMenu contextMenu;
	 public JTextField pageField;
	 /**
	  * Null, or {page index as Integer, link array from getLinkAt}; element 1 of that link array
	  * is drawn as the highlight shape.
	  */
	 private Object[] highlight;
	 
	 public PageView(ViewerPanel owner){
		controlPanel = owner;
		scrollPane = new JScrollPane(this);
		scrollPane.getVerticalScrollBar().setUnitIncrement(20);
		scrollPane.setMinimumSize(new Dimension(0,0));
		 
		tipLabel = new JLabel();
		tipLabel.setBorder(javax.swing.BorderFactory.createLineBorder(Color.BLACK));
		tipLabel.setOpaque(true);
		tipLabel.setBackground(new Color(255,255,192));
		tipLabel.setVisible(false);
	 }
	  

	 public int[] visiblePosition(){
		 return toCellCoords(getVisibleRect().getLocation());
	 } 
	 /**
	  * Remembers the page spot at the top-left of the view before rescaling and scrolls back to it
	  * afterwards, so zooming keeps the same place in view; the tooltip font follows the scale,
	  * e.g. 1.5 gives 18 points.
	  */
	 public void setScale(double s){
		 int[] cell = visiblePosition(); 
		 scale = s; 
		 tipLabel.setVisible(false);
		 tipLabel.setFont(new Font(tipLabel.getFont().getName(),Font.PLAIN, (int)(12d*s)));
		 refresh();
		 scrollToCell(cell);
	 }
	 
	 public java.awt.Dimension getPreferredSize(){  
		 if (document ==null)return new Dimension(0,0);
		 // lays the pages out in a grid as wide as the visible area
	 	 double viewWidth = getViewWidth()-2*PADDING;
		 // Example: view width 800, cell width 200: ppp = 800/210 ≈ 3.81, giving 3 columns, and
		 // with several pages offsetX = 210*0.81/2 ≈ 85, splitting the leftover space evenly.
		 if (viewWidth>getCellWidth()+GAP){
			 double ppp = viewWidth/(getCellWidth()+GAP);
			 cellHeight = (int)Math.floor(ppp);
			 // A single page is centered on its own width, ignoring the gap.
			 if (document.pageCount==1){
				 offsetX =(int)((viewWidth - getCellWidth())/2d);
				 if (offsetX<0) offsetX = 0;
			 }else
			 	 offsetX=(int)((getCellWidth()+GAP )*(ppp-cellHeight)/2d); 
		 }else{
			 offsetX=0;
		 	 cellHeight=1; 
		 }		 
		 if (cellHeight<=0) cellHeight =1;
		 // Example: 7 pages in 3 columns need 3 rows, the last one partly empty.
		 rows=(int)Math.ceil((double)document.pageCount/cellHeight);
		 if (showPageNumbers==false && document.hasItems){
			 for(int i =0;i<document.pageCount;i++){
			 // Items are placed at the same cell origin that paintComponent uses for the page.
			 ArrayList list = document.getPageItems(i,true);
			 if (list!=null){
				 for (int j=0; j<list.size(); j++){
					 ((Item)list.get(j)).setLocation(this, 
							 PADDING+offsetX+
							 +(i%cellHeight)*(getCellWidth()+GAP), 
							 PADDING+(i/cellHeight)*(getCellHeight()+GAP),scale);
				 }
			 }	 
		 }
		 }
		 return new java.awt.Dimension(cellHeight*(getCellWidth()+GAP)+PADDING, rows*(getCellHeight()+GAP)+PADDING);
	 }
	 
	 protected void paintComponent(Graphics g){
		
		  // Only the viewport's visible rectangle is cleared, and cells outside it are skipped
		  // below.
		  Rectangle rect =scrollPane.getViewport().getViewRect();  
		  Graphics2D g2 = (Graphics2D)g.create(0,0,getWidth(),getHeight());		 
		  g2.setColor(UIManager.getColor("Label.background"));
		  g2.fill(rect);
		  
		  if(showPageNumbers) g2.setFont(new Font("",Font.PLAIN,12));
		  
		  Document2.prepareGraphics(g2);

		  if(zoomMode==ZOOM_PERCENT){
			  g2.setRenderingHint(RenderingHints.KEY_RENDERING,RenderingHints.VALUE_RENDER_SPEED);
		  }
		  
		  if (pageField!=null){
			  // Shows the first page of the topmost visible row: with cells 400 high plus the 10
			  // gap, a view top of 1500 gives row 3 and, with 3 columns, page 10.
			  pageField.setText(String.valueOf(1+rect.y/(getCellHeight()+GAP)*cellHeight));
		  }
		  Color bgColor = g2.getColor();
		  
		  for (int y=0; y<rows;y++){
			  for(int x =0; x<cellHeight;x++){
					if (rect.intersects(PADDING+offsetX+x*(getCellWidth()+GAP),
							 PADDING+y*(getCellHeight()+GAP),
							 getCellWidth(),
							 getCellHeight())){
							 // Cells past the last page in a partly filled final row are left
							 // blank.
							 if (y*cellHeight+x<document.pageCount){
							 // shadow first, then the white page shifted back over it
							 Rectangle rec = new Rectangle(PADDING+offsetX+x*(getCellWidth()+GAP)+4,
														   PADDING+y*(getCellHeight()+GAP)+4,
														   getCellWidth(),
														   getCellHeight());
							  g2.setColor(Color.GRAY);
							  g2.fill(rec);
							  rec.setFrame(rec.getX()-4,
									  	   rec.getY()-4, 
									  	   rec.getWidth(), 
									  	   rec.getHeight());
							  
							  g2.setColor(Color.WHITE);
							  g2.fill(rec);
							  
							  g2.setColor(bgColor); 
							  // The page renders in its own unscaled coordinates through a
							  // graphics object clipped and translated to the cell, then scaled.
							  Graphics2D g3 =(Graphics2D)g2.create(
									  			PADDING+offsetX+x*(getCellWidth()+GAP),
												PADDING+y*(getCellHeight()+GAP),
												getCellWidth(), 
												getCellHeight()
												);
							  
				   			  g3.scale(scale,scale); 
				   			  document.getPage(y*cellHeight+x).render(g3,false);
				   			  g3.dispose();
				   			  g2.setColor(Color.BLACK);
							  g2.draw(rec);
							  
							  if(showPageNumbers){
								  String s = String.valueOf(y*cellHeight+x+1);
								  // Centers the number roughly, counting each character as 2.5
								  // pixels of half-width, 10 pixels below the page.
								  g2.drawString(s,rec.x+rec.width/2-s.length()*10/4,rec.y+rec.height+10);
							  } 
				   			}
	
							
							}
					}	
				}
		  if (highlight!=null){
			  // The shape is drawn relative to the origin of the highlighted page.
			  Shape ar =(Shape)((Object[])this.highlight[1])[1];		
			  BaseViewer.drawHighlight(g2, ar, toScreenPoint(new int[]{((Integer)highlight[0]).intValue(),0,0}), scale,scale); 
		  }
		  g2.dispose();
	  }
	 
	 
	 
	 /**
	  * Sets scale only; ZOOM_FIXED leaves it unchanged. For fit-page, the side with the tighter
	  * ratio decides: a 600x800 page in a 1000x600 viewport is height-bound, so scale = 590/800.
	  */
	 public void applyZoomMode(){
		 if (zoomMode==ZOOM_PERCENT)
		  scale = (double)fixedWidth/(double)document.pageWidth;
		 else if (zoomMode==ZOOM_FIT_WIDTH){
			 scale = (double)(getViewWidth()-2*PADDING)/(double)document.pageWidth;
		 }
		 else if (zoomMode==ZOOM_FIT_PAGE){
			 Dimension d = getViewportSize();
			 if (((double)document.pageWidth/(double)document.pageHeight)>((double)d.width/(double)d.height)){
				 scale = (double)(d.width-PADDING)/(double)document.pageWidth;
			 }else{
				 scale = (double)(d.height-(PADDING))/(double)document.pageHeight;
			 }
		 }
	 } 
	 
	 private int getViewWidth(){
		return (int)getViewportSize().getWidth();
	 } 
	 
	 private Dimension  getViewportSize(){
		 Dimension d = scrollPane.getViewport().getSize();
		 if (!scrollPane.getVerticalScrollBar().isVisible()) 
			 d.width-=scrollPane.getVerticalScrollBar().getWidth();
		 if (!scrollPane.getHorizontalScrollBar().isVisible()) 
			 d.height-=scrollPane.getHorizontalScrollBar().getHeight();
		 return d;
	 }
	 
	 /**
	  * Scaled sizes are truncated to whole pixels, so positions derived from them can drift by a
	  * pixel from scale times the page size.
	  */
	 private int getCellHeight(){
		 return (int)(document.pageHeight*scale);
	 }
	 
	 private int getCellWidth(){
		 return (int)(document.pageWidth*scale);
	 }
	 
	 /**
	  * Clears all children and re-adds the hidden tooltip label before laying out again.
	  */
	 public void setDocument(Document2 document){
		 this.document =document; 
		 removeAll();
		 tipLabel.setVisible(false);
		 add(tipLabel);
		 refresh();
	 } 
	 
	 public void refresh(){
		 getParent().doLayout();
		 scrollPane.updateUI();
	 }
	 
	 public void scrollToCell(int[] cell){ 
		 
		 // Asking for a viewport-sized rectangle starting at the point scrolls so that point lands
		 // at the top-left where possible.
		 Point loc = toScreenPoint(cell);
		 scrollRectToVisible(new Rectangle(loc.x, loc.y,
				 scrollPane.getViewport().getWidth(),scrollPane.getViewport().getHeight()));
		
	 }

	 /**
	  * cell holds {page index, x, y} with x and y in unscaled page units; page 4 with 3 columns
	  * lands in column 1 of row 1.
	  */
	 public Point toScreenPoint(int[] cell){
		 int page = cell[0];
		 int  row  = page/cellHeight;
		 
		 Point loc = new Point();
		 loc.x = (page%cellHeight)*(getCellWidth()+GAP)+PADDING+offsetX+(int)(cell[1]*scale);
		 loc.y = (row)*(getCellHeight()+GAP)+PADDING+(int)(cell[2]*scale);
		 return loc;
	 }
	 
	 /**
	  * Inverse of toScreenPoint; the index is not range-checked, so callers compare it with
	  * pageCount, and a point in a gap maps to the cell on its left or above with offsets past the
	  * page edge.
	  */
	 protected int[] toCellCoords(Point p){
		 Point p0 = new Point(p.x-offsetX-PADDING, p.y-PADDING);
		 
		 int pageIndex = (p0.y/(getCellHeight()+GAP))*cellHeight+p0.x/(getCellWidth()+GAP);
		 
		 p0.x%=(getCellWidth()+GAP);
		 p0.y%=(getCellHeight()+GAP);
		 return new int[]{pageIndex, (int)(p0.x/scale),(int)(p0.y/scale)};
	 }
	  
	 /**
	  * Any part that is not a number counts as 0.
	  */
	 private static int parseIntOrZero(String value){
		 try { return Integer.parseInt(value); } catch(Exception ignore){ return 0; }
	 }
		
	 public void handleClick(Point p){	
		  requestFocus();
		  int[] cell = toCellCoords(p);
		  // Clicks beyond the last page do nothing.
		  if (cell[0]>=document.pageCount) return;
		  Page page = document.getPage(cell[0]);
		  Object[] ar=page.getLinkAt(cell[1], cell[2]);
		  if(ar!=null){
			  String ref =(String)ar[0];
			  if (ref.startsWith("#")){
				 if (ref.startsWith("#:")){
					 // named destination
					 Destination dest = controlPanel.findDestination(ref.substring(2));
					 if (dest!=null){
						 scrollToCell(new int[]{dest.pageIndex, dest.x, dest.y});
					 }
				 }else {
					 // "#page,x,y" with a one-based page number
					 String[] coords = ref.substring(1).split(",");
					 int[] cellCoords = new int[3];
					 for (int i=0; i<cellCoords.length; i++){
						if (coords.length>i) cellCoords[i] = parseIntOrZero(coords[i]);
					 }
					 if (cellCoords[0]>0) cellCoords[0]--;
					 scrollToCell(cellCoords);
				 }
			  }else 
			  controlPanel.host.go(ref);
		  }
	 }
	 
	 
	 
	 public void handleMouseMove(Point p){	
		 int[] pageCell = toCellCoords(p);
		 if (pageCell[0]>=document.pageCount) return;
		 Page page = document.getPage(pageCell[0]);
		 Object[] ar=page.getLinkAt(pageCell[1], pageCell[2]);
			
			if (ar!=null){		  
			  // Compares by reference so it repaints only when the pointer moves onto a different
			  // link.
			  if (highlight==null||highlight[1]!=ar){
				  highlight = new Object[]{new Integer(pageCell[0]), ar};
				  repaint();
			  }
			  setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		  }else {
			  if(highlight!=null){
				  highlight=null;
				  repaint();
			  }
			  setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		  }
			// Tooltips are looked up separately from links, so a spot may have either or both.
			ar = page.getTooltipAt(pageCell[1], pageCell[2]);
			if (ar!=null)setToolTipText((String)ar[0]);
			else setToolTipText(null);
	 }
	 
	 
	 public void showContextMenu(Point p){
		 contextMenu.show(this,p.x,p.y);
	 }
	 
	 /**
	  * An empty or non-numeric field counts as page 1.
	  */
	 private int getTypedPage(){
		 try {
			 return Integer.parseInt(pageField.getText());
		 }catch (Exception ignore){ return 1;}
	 }
	 
	 public void previousPage(){
		 goToPage(getTypedPage()-1);
	 }
	 
	 public void nextPage(){
		goToPage(getTypedPage()+1);
	 }
	 
	 public void firstPage(){		 
		 goToPage(1);
	 }
	 
	 public void lastPage(){
		 goToPage(document.pageCount);
	 }
	 public void goToTypedPage(){
		 goToPage(getTypedPage());
	 }
	 
	 public void goToPage(int page){
		 // Clamps the one-based page to 1..pageCount before converting to a zero-based index.
		 if (page<=0) page =1;
		 if (page>document.pageCount) page = document.pageCount;
		 pageField.setText(String.valueOf(page));
		 scrollToCell(new int[]{page-1,0,0});
	 }
	 
	 /**
	  * Keys other than these four are ignored.
	  */
	 protected void handleKey(KeyEvent evt){
		 int keyID =evt.getKeyCode();
		 if (keyID==KeyEvent.VK_HOME) firstPage();
		 else
		 if (keyID==KeyEvent.VK_END)lastPage(); 
		 else
		 if (keyID==KeyEvent.VK_EQUALS)controlPanel.zoomIn();
		 else
		 if (keyID==KeyEvent.VK_MINUS)controlPanel.zoomOut();
	 }
	 
	 public void hideTooltip(){
		 tipLabel.setVisible(false);
	 }
	 
	 /**
	  * Places the label directly above the source component; null text hides it and keeps the old
	  * text.
	  */
	 public void showTooltip(String text,javax.swing.JComponent source){
		 if (text!=null){
			tipLabel.setText(text);
			tipLabel.setSize(tipLabel.getPreferredSize());
			tipLabel.setLocation(source.getX(),source.getY()-tipLabel.getHeight());
			 
		 }
		 tipLabel.setVisible(text!=null);
	 } 
}
