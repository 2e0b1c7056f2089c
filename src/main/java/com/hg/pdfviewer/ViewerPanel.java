/*
 * Builds the viewer's toolbar and context menu around a PageView and keeps the zoom controls in
 * step with the view's scale. Every zoom change ends in applyZoom, which writes the percent to the
 * slider and the text field and then sets the view's scale. The fit modes first let the view
 * compute a scale from its viewport, then feed it back as a truncated percent. Clicks go either to
 * thumbnail page picking or to the view's link handling, depending on the thumbnail toggle. The
 * page number field is shared with the view, which rewrites it while painting and reads it for
 * previous and next.
 */
package com.hg.pdfviewer;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.geom.Point2D;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;

/**
 * 文档视图控制面板
 */
public class ViewerPanel extends BaseViewer{
 
	/**
	 * Zoom text to restore when the thumbnail toggle is turned off.
	 */
	private String savedZoomText="100";
	
	/**
	 * Falls back to the base class's position if the view throws, for instance before it has a
	 * document.
	 */
	public int[] getPosition(){
		try{
			return pageView.visiblePosition();
		}catch(Exception e){ return super.getPosition();}
	}
  
	public PageView  pageView;
	private JTextField zoomField;
	private JTextField pageNumberField;
	private JLabel pageCountLabel;
	private JSlider zoomSlider;
	private JToggleButton thumbButton;
	
	public ViewerPanel(JpdViewer viewer, ArrayList docs) {
		 super(viewer,docs);
		
		 // Listeners are ActionHandler instances with fixed numeric codes; matching menu items
		 // below reuse the same codes.
		 pageView = new PageView(this);
		 pageView.addMouseListener(new ActionHandler(this,6));
		 pageView.addMouseMotionListener(new ActionHandler(this,6));
		 pageView.addKeyListener(new ActionHandler(this,0));
		
		 toolBar =new JToolBar(Resource.getString("ToolBar"));
		 toolBar.setRollover(true);
		 
		 if (viewer.applet!=null){
			 JButton b =new JButton(Resource.getIcon("full"));
			 b.setToolTipText(Resource.getString("FullScreenSwitch"));
			 b.addActionListener(new ActionHandler(this,24));
			 toolBar.add(b);
		 }
		 
		 JButton b =new JButton(Resource.getIcon("open"));
		 b.addActionListener(new ActionHandler(this,22));
		 toolBar.add(b);

		 b =new JButton(Resource.getIcon("save"));
		 b.addActionListener(new ActionHandler(this,16));
		 toolBar.add(b);
		 
		 b = new JButton(Resource.getIcon("print"));
		 b.addActionListener(new ActionHandler(this,3));
		 toolBar.add(b);
		 


		 
		 b =new JButton(Resource.getIcon("slide"));
		 b.setToolTipText(Resource.getString("SlideView"));
		 b.addActionListener(new ActionHandler(this,12));
		 toolBar.add(b);
		 
		 toolBar.addSeparator(); 
	
		 b = new JButton(Resource.getIcon("width"));
		 b.setToolTipText(Resource.getString("AdaptToWidth"));
		 b.addActionListener(new ActionHandler(this,26));
		 toolBar.add(b);

		 b =new JButton(Resource.getIcon("page"));
		 b.setToolTipText(Resource.getString("AdaptToPage"));
		 b.addActionListener(new ActionHandler(this,27));
		 toolBar.add(b);
		 
		 b = new JButton(Resource.getIcon("fact"));
		 b.setToolTipText(Resource.getString("FactSize"));
		 b.addActionListener(new ActionHandler(this,28));
		 toolBar.add(b);

		 // The slider spans 10% to 250% and limits values outside that itself, while the text
		 // field keeps the number as given.
		 zoomSlider = new JSlider();
		 zoomSlider.setMaximum(250);
		 zoomSlider.setMinimum(10);
		 zoomSlider.setValue(100);
		 zoomSlider.addChangeListener(new ActionHandler(this,0));
		 // The slider and zoom field are sized to the height of the last button created.
		 int h = b.getPreferredSize().height;
		 setComponentSize(zoomSlider,120,h);
		 
		 toolBar.add(zoomSlider);
		 
		 zoomField = new JTextField("100");	
		 zoomField.addActionListener(new ActionHandler(this,0));
		 setComponentSize(zoomField,32,h);
		 
		 toolBar.add(zoomField);
		 toolBar.add(new JLabel("%"));

		 zoomField.setMaximumSize(zoomField.getPreferredSize());
 
		 toolBar.addSeparator();

		 b = new JButton(Resource.getIcon("first"));
		 b.addActionListener(new ActionHandler(this,19));
		 toolBar.add(b);
		 
		 b = new JButton(Resource.getIcon("pre")); 
		 b.addActionListener(new ActionHandler(this,17));
		 toolBar.add(b);
		 
		 // The view writes the current page into this field while painting and reads it for
		 // relative moves.
		 pageNumberField = new JTextField("1");
		 pageView.pageField =pageNumberField;
		 pageNumberField.addActionListener(new ActionHandler(this,21));
		 toolBar.add(pageNumberField);
		 
		 pageCountLabel = new JLabel("/1");
		 
		 
		 toolBar.add(pageCountLabel);
		
		 
		 b = new JButton(Resource.getIcon("next")); 
		 b.addActionListener(new ActionHandler(this,18));
		 toolBar.add(b);

		 b = new JButton(Resource.getIcon("last")); 
		 b.addActionListener(new ActionHandler(this,20));
		 toolBar.add(b); 
		 
		 thumbButton = new JToggleButton(Resource.getIcon("thumb"));
		 thumbButton.setToolTipText(Resource.getString("Thumb"));
		 thumbButton.addActionListener(new ActionHandler(this,29));
		 toolBar.add(thumbButton);
		 toolBar.addSeparator();
		 
		 b = new JButton(Resource.getIcon("about"));
		 b.addActionListener(new ActionHandler(this,15));
		 toolBar.add(b);
		  
		 // The context menu repeats several toolbar actions and adds the correct and antialias
		 // options, both selected at the start.
		 JPopupMenu m = new JPopupMenu();
		 JMenuItem mi = m.add(new JMenuItem(Resource.getString("SlideView"))); 
		 mi.addActionListener(new ActionHandler(this,12));

		 correctItem.addActionListener(new ActionHandler(this,13));
		 correctItem.setSelected(true);
		 m.add(correctItem);
		 antialiasItem.addActionListener(new ActionHandler(this,14));
		 antialiasItem.setSelected(true);

		 m.add(antialiasItem);
		 m.addSeparator();
		 mi = m.add(new JMenuItem(Resource.getString("Open")));
		 mi.addActionListener(new ActionHandler(this,22));
		 mi =m.add(new JMenuItem(Resource.getString("Save")));
		 mi.addActionListener(new ActionHandler(this,16));       
		 mi =m.add(new JMenuItem(Resource.getString("Print")));
		 mi.addActionListener(new ActionHandler(this,3));
		 m.addSeparator();
		 mi =m.add(new JMenuItem(Resource.getString("About"))); 
		 mi.addActionListener(new ActionHandler(this,15));
		 pageView.contextMenu = m;
	}
	
	/**
	 * Pins minimum, maximum and preferred sizes to one value, so the toolbar layout neither
	 * stretches nor shrinks the control.
	 */
	private void setComponentSize(JComponent c,int w, int h){
		c.setSize(new Dimension(w,h));
		
		c.setMinimumSize(c.getSize());
		c.setMaximumSize(c.getSize());
		c.setPreferredSize(c.getSize());
	}
	 
	/**
	 * The page field's width grows with the digits of the page count: 120 pages give (3+1)*10 = 40
	 * pixels.
	 */
	public void setDocument(Document2 doc){
		super.setDocument(doc);
		pageView.setDocument(document);
		setComponentSize(pageNumberField,(String.valueOf(
				document.pageCount).length()+1)*10,zoomField.getHeight());
		pageCountLabel.setText("/"+document.pageCount);
	}
	
	 public void printPage(){
	    	host.print();
	 }
	 
	 public Point2D getScalePoint(){
		 return new Point2D.Double(pageView.scale, pageView.scale);
	 }
	 
	 public int getScalePercent(){
		 return (int)(100*pageView.scale);
	 }
	 
	 public void setZoomPercent(int value){
		  zoomField.setText(String.valueOf(value));
		  onZoomTextChanged();
	 }
	    
	 public javax.swing.JComponent getScrollArea(){
		 return pageView.scrollPane;
	 }
	 
	 /**
	  * The view's location in the viewport is the negated scroll offset, so the move is applied to
	  * that point. It is then clamped between 0 and the limit set by the scroll bar maximum and
	  * viewport size. E.g. location (0,-200) moved by (0,-50) gives (0,-250), a vertical scroll
	  * value of 250.
	  */
	 public void scrollBy(int x,int y){
		 	 
	  	  Point p = pageView.getLocation();
	  	  p.translate(x, y);
	  	  
	  	if (p.x>0) p.move(0,p.y);
	  	if (p.y>0) p.move(p.x,0);
	  	int rx = pageView.scrollPane.getHorizontalScrollBar().getMaximum();
	  	int ry = pageView.scrollPane.getVerticalScrollBar().getMaximum();
	  	Dimension d = pageView.scrollPane.getViewport().getSize();
	  	if ((d.width-p.x)>rx) p.move(d.width-rx,p.y);
	  	if ((d.height-p.y)>ry) p.move(p.x,d.height-ry);
	  	pageView.scrollPane.getVerticalScrollBar().setValue(-p.y);
	  	pageView.scrollPane.getHorizontalScrollBar().setValue(-p.x); 
		 
	 }
	 
	 public void focusView(){
		 pageView.scrollPane.requestFocus();
	 }
	    
	  
	    /**
	     * In thumbnail mode the page under the point is read first, from the grid as clicked;
	     * doClick then deselects the toggle and fires its listeners before the jump.
	     */
	    public void handleClick(Point p){
	    	   if (thumbButton.isSelected()){
	    		   int page = 1+pageView.toCellCoords(p)[0];
	    		   thumbButton.doClick();
	    		   pageView.goToPage(page);
	    	   }else
	    	       pageView.handleClick(p);
	    }
	    

	    public void handleMouseMove(Point p){
	    	pageView.handleMouseMove(p);
	    }
	    
	    public void selectCell(int page, int x, int y){
	    	pageView.scrollToCell(new int[]{page,x,y});
	    }
	    
	    public void toggleFixedZoom(){
	    	applyZoom(zoomSlider.getValue());
	    }
	    
	    /**
	     * The percent is shown as given, but the scale has a floor of 0.1, so zooming out to 5%
	     * sets 0.1 while the field reads 5.
	     */
	    private void applyZoom(double scale){
	    	zoomSlider.setValue((int)scale); 
		    zoomField.setText(String.valueOf((int)scale));
		    scale = scale/100d;
		    if (scale<0.1)scale = 0.1;
		    pageView.setScale(scale);
	    }
	    /**
	     * Steps of 10 percentage points, counted from the truncated current percent.
	     */
	    public void zoomOut(){
	    	applyZoom((double)(getScalePercent()-10));
	    }
	    
	    public void zoomIn(){
	    	applyZoom(getScalePercent()+10);
	    }
	    
	    /**
	     * ZOOM_FIXED resets to 100%; other modes compute a scale in the view and truncate it to a
	     * percent. E.g. fit width in 820 px with page width 612 gives 800/612 = 1.307, so 130%.
	     */
	    public void setZoomMode(int mode){
	    	pageView.zoomMode = mode;
	    	int percent = 100;
	    	if (mode!=PageView.ZOOM_FIXED){
	    		((PageView)pageView).applyZoomMode();
    			percent = (int)(pageView.scale*100);
	    	} 
	    	applyZoom((double)percent);
	    }
	    
	    /**
	     * Text that is not an integer resets the zoom to 100%.
	     */
	    public void onZoomTextChanged(){
	    	int percent =100;
	    	try{
	    		percent =Integer.parseInt(zoomField.getText());
	    	}catch (Exception ignore){};
	    		applyZoom((double)percent);
	    	
	    }
	    
	    /**
	     * The page index is read before the zoom change, while the grid still matches the point.
	     */
	    public void handleDoubleClick(Point p){
	    	int pageIndex = pageView.toCellCoords(p)[0]+1;
	    	setZoomMode(PageView.ZOOM_FIT_WIDTH);
	    	pageView.goToPage(pageIndex);
	    }
	    
	    /**
	     * On selection the current zoom text is saved and replaced by 15000/pageWidth percent,
	     * which draws each page about 150 pixels wide: 600 units give 25%. Deselecting restores
	     * the saved text.
	     */
	    public void toggleFixedZoomState(){
	    	if (thumbButton.isSelected()){
	    		savedZoomText = zoomField.getText();
	    		zoomField.setText(String.valueOf(15000/document.pageWidth));
	    		
	    	}else{ 
	    		zoomField.setText(savedZoomText);
	    	}
	    	onZoomTextChanged();
	    }
	    
	    
	    
}
