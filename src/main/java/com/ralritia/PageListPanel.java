package com.ralritia;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.TransferHandler;
import javax.swing.UIManager;

public class PageListPanel extends JComponent implements MouseListener,KeyListener,MouseMotionListener {

    /**
     * Holds Block objects only, since every read casts to Block; setDocument rebuilds it.
     */
    public List pageItems;
    private XDoc doc;
    protected EditorPane selector;
    protected DocView owner;
    /**
     * Null means nothing is selected; the first entry is the page shown in the editor, and an
     * entry past the list end is clamped by getSelectedIndex.
     */
    protected int[] selectedIndices = null;
    private static final int MARGIN = 8;


    public PageListPanel(DocView owner, EditorPane selector) {
        this.selector = selector;
        this.owner = owner;
        addMouseListener(this);
        addMouseMotionListener(this);
        addKeyListener(this);
        setTransferHandler(new PageTransferHandler(this));
   }

    /**
     * Each paragraph child, then each shape, becomes one page sized to the printable area, and an
     * empty document still gets one blank page. The selection is cleared last, so the next
     * selectPage does not write the editor's old page over the new list.
     */
    public void setDocument(XDoc doc){
        this.doc = doc;
        
        pageItems = new ArrayList();
        for (int i=0;i<this.doc.paraList.size();i++){
        	Paragraph2 p = (Paragraph2)this.doc.paraList.get(i);
        	for (int j=0;j<p.children.size();j++){
        		Block b = toPage((DocElement)p.children.get(j));
	            b.width=doc.getPaper().getPrintableWidth();
	            b.height=doc.getPaper().getPrintableHeight();
	            pageItems.add(b);
        	}
        }
        for (int i=0;i<this.doc.shapeList.size();i++){
            Block b = toPage((Block)this.doc.shapeList.get(i));
            b.width=doc.getPaper().getPrintableWidth();
            b.height=doc.getPaper().getPrintableHeight();
        	pageItems.add(b);
        }
        
        if (pageItems.size()==0){
            pageItems.add(this.createBlankPage());
        }
        this.revalidateParent();
        this.selectedIndices = null;
    }

    /**
     * A Table2 whose only child is a Block unwraps to that child, with a TableCell2 turned into a
     * Block; any other Block is used as is; anything else gets a new parentless Block, which holds
     * a new paragraph wrapping the element only when it is a TextRun2.
     */
    private Block toPage(DocElement e){
    	Block p = null;
    	
    	if (e instanceof Table2 && e.children.size()==1 && e.children.get(0) instanceof Block){
    		p = (Block)e.children.get(0);
    		if (p instanceof TableCell2){
    			p = ((TableCell2)p).toBlock();
    		}
    		
    	}else if (e instanceof Block){
    		p = (Block)e;
    	}else {
    		p = new Block(e.document);
    		p.parent=null;
    		if (e instanceof TextRun2){
    			Paragraph2 par =new Paragraph2(e.document);
    			par.children.add(e);
    			p.children.add(par);
    		}
    	}
    	return p;
    }
    
    /**
     * Both lists are cleared and the editor's page saved before rebuilding, so the latest edits
     * are written and shapes come back only as page paragraphs.
     */
    public XDoc toDocument(){
        this.doc.shapeList.clear();
        this.doc.paraList.clear();

        this.saveCurrentPage();

        for (int i=0;i<this.pageItems.size();i++){
        	Paragraph2 par = new Paragraph2(this.doc);
        	par.children.add(this.pageItems.get(i));
            doc.paraList.add(par);
        }
            
        return doc;
    }

    public void selectPage(int i){
        setSelection(new int[]{i});
    }

    /**
     * A null selection only clears it, without saving the editor's page. Otherwise the page under
     * the old selection is saved before the new one is stored and its first index is shown. The
     * blank page added to an empty list keeps getSelectedIndex from returning -1 here.
     */
    public void setSelection(int[] selection){
        if (this.pageItems.size()==0){
            this.pageItems.add(this.createBlankPage());
        }
        if (selection!=null){
          this.saveCurrentPage();
          selectedIndices = selection;
          selector.showItem((Block)this.pageItems.get(getSelectedIndex()));
          repaint();
        }else {
            selectedIndices = null;
        }
    }

    /**
     * A null copy from the editor leaves the stored page unchanged.
     */
    private void saveCurrentPage(){
        if (selectedIndices!=null){
            Block copy=selector.copyItem();
            if (copy!=null) this.pageItems.set(getSelectedIndex(), copy);
        }
    }

    /**
     * The editor's page is saved before resizing so its copy also gets the new printable size.
     */
    public void setPaper(PaperSettings settings){
        this.doc.setPaper(settings);
        this.doc.backRect.width = settings.width;
        this.doc.backRect.height = settings.height;
        this.doc.frontRect.width=settings.width;
        this.doc.frontRect.height=settings.height;
        this.saveCurrentPage();
        for (int i=0;i<this.pageItems.size();i++){
            Block e =(Block)this.pageItems.get(i);
            e.width = settings.getPrintableWidth();
            e.height= settings.getPrintableHeight();
        }
    }

    /**
     * For example a visible width of 200 on 210 by 297 paper gives about 282.9 pixels per page, so
     * three pages ask for a height of 848.
     */
    public Dimension getPreferredSize(){
        PaperSettings settings = doc.getPaper();
        Rectangle rect = getVisibleRect();
        double ratio = (double)settings.height/settings.width;
        double h = rect.width*ratio;

        return new Dimension(rect.width, (int)(h*pageItems.size()));
    }

    /**
     * Each slot is one unreduced page height tall, with the white page inset by MARGIN on every
     * side, and only slots touching the visible area are drawn.
     */
    protected void paintComponent(Graphics g){
        PaperSettings settings = doc.getPaper();

        int w = getVisibleRect().width;
        double ratio = (double)settings.height/settings.width;
        int h = (int)(w*ratio);

        w-=MARGIN*2;
        h-=MARGIN*2;

        Graphics2D g2 = (Graphics2D)g;
        if (owner.designer.isAntialias()){
            if (ImageUtil.textAntialias!=null){
                g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, ImageUtil.textAntialias);
            }
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        }

        Rectangle clip = getVisibleRect();
        Color c = UIManager.getColor("Table.selectionBackground");
        if(c==null) c=Color.LIGHT_GRAY;
        // The page number font is an eighth of the inset page height.
        Font f = new Font("",Font.BOLD,(int)(h/8));

        for (int i = 0; i < pageItems.size(); i++) {
            // The slot step h plus twice MARGIN equals the unreduced height, matching the division
            // in pageAt.
            Rectangle r = new Rectangle(MARGIN,MARGIN+i*(int)(h+MARGIN*2),(int)w, (int)h);
            if (clip.intersects(r)){
                if (isSelected(i)){
                    Rectangle selection = new Rectangle(0,i*(int)(h+MARGIN*2),(int)w+MARGIN*2,(int)h+MARGIN*2);
                    g2.setColor(c);
                    g2.fill(selection);
                }
                g2.setColor(Color.WHITE);
                g2.fill(r);
                // g3 is clipped to the page rectangle and scaled from paper units to pixels; the
                // page itself is drawn shifted by the paper margins, between the back and front
                // rectangles.
                Graphics2D g3 = (Graphics2D)g.create(r.x, r.y, r.width, r.height);
                g3.scale((double)w/ (double) settings.width, (double)h/ (double) settings.height);               
                doc.backRect.draw(g3);
                g3.translate(doc.getPaper().getLeftMargin(), doc.getPaper().getTopMargin());
                ((Block)pageItems.get(i)).draw(g3);
                g3.translate(-doc.getPaper().getLeftMargin(), -doc.getPaper().getTopMargin());
                doc.frontRect.draw(g3);
                g3.dispose();
                g2.setColor(Color.BLACK);
                g2.draw(r);
                g2.setFont(f);
                // Drawing the number white and then gray one pixel up and left gives it a shadow.
                g2.setColor(Color.WHITE);
                g2.drawString(String.valueOf(i+1), r.x+MARGIN,r.y+(int)(h/2));
                g2.setColor(Color.GRAY);
                g2.drawString(String.valueOf(i+1), r.x+MARGIN-1,r.y+(int)(h/2)-1);
            }
        }




    }

    private boolean isSelected(int index){
    	if (selectedIndices!=null){
	        for (int i=0;i<selectedIndices.length;i++){
	            if (selectedIndices[i]==index){
	                return true;
	            }
	        }

    	}else
            return false;
        return false;
    }

    /**
     * With no selection this is 0; it is clamped to the last page, which gives -1 only when the
     * list is empty.
     */
    public int getSelectedIndex(){
        int index=0;
        if (selectedIndices!=null){
            index=selectedIndices[0];
        }
    	if (index>=pageItems.size()){
    		index=pageItems.size()-1;
    	}
        return index;
    }


    private Block createBlankPage(){
    	Block p =  new Block(doc);
    	p.parent=null;
    	p.width = doc.getPaper().getPrintableWidth();
    	p.height = doc.getPaper().getPrintableHeight();
        return p;
    }


    /**
     * Laying out the parent lets the new preferred size take effect after pages are added or
     * removed.
     */
    private void revalidateParent(){
        if (getParent()!=null)
            getParent().doLayout();
    }

    /**
     * The blank page goes right after the selected one and is then selected; with page 2 selected
     * the new page lands at 3, and the old page 2 gets the editor's copy during selectPage.
     */
    public void insertPage(){
            this.pageItems.add(getSelectedIndex()+1, createBlankPage());
            this.revalidateParent();
            this.selectPage(getSelectedIndex()+1);
            this.owner.designer.refreshCurrent();
    }

    /**
     * Selected pages are collected first and then removed by element, so removing one does not
     * shift indices still to be read; indices past the end are skipped. The clamped first index is
     * read before the selection is cleared, so selectPage does not write the deleted page's editor
     * copy back.
     */
    public void deleteSelected(){
      List items = new ArrayList();
      for (int i=0;this.selectedIndices!=null && i<this.selectedIndices.length;i++){
           if (this.selectedIndices[i]<this.pageItems.size())
               items.add(this.pageItems.get(this.selectedIndices[i]));
      }

      for (int i=0;i<items.size();i++){
          this.pageItems.remove(items.get(i));
      }
      if (this.pageItems.size()==0){
            this.pageItems.add(this.createBlankPage());
      }
      int index = this.getSelectedIndex();
      this.selectedIndices=null;

      this.revalidateParent();
      this.selectPage(index);
      this.owner.designer.refreshCurrent();
    }

    /**
     * For example with a page height of 282.86, y = 600 falls on page 2; results past the last
     * page are clamped, but negative y is not.
     */
    public int pageAt(Point p){
        PaperSettings settings = doc.getPaper();
        int w = this.getVisibleRect().width;
        double ratio = (double)settings.height/settings.width;
        double h = w*ratio;

        int pageIndex = (int)Math.floor(p.y/h);
        if (pageIndex>this.pageItems.size()-1){
        	pageIndex=this.pageItems.size()-1;
        }
        return pageIndex;
    }

    public void mouseClicked(MouseEvent e){
    }

    public void mousePressed(MouseEvent e){
        int index = pageAt(e.getPoint());
        this.selectPage(index);
    }

    public void mouseReleased(MouseEvent e) {
    }

    public void mouseEntered(MouseEvent e) {
    }

    public void mouseExited(MouseEvent e) {
    }

    public void keyTyped(KeyEvent e){

    }

    public void keyPressed(KeyEvent e){

    }

    public void keyReleased(KeyEvent e){

    }

    public int[] getSelection(){
      return selectedIndices;
    }

    /**
     * Every drag event starts a move export through the PageTransferHandler set in the
     * constructor.
     */
    public void mouseDragged(MouseEvent e){
        TransferHandler th = getTransferHandler();
        th.exportAsDrag(this,e,TransferHandler.MOVE);
    }

    public void mouseMoved(MouseEvent e){
    }

    public XDoc getDocument(){
        return doc;
    }

    public DocDesigner getEditor(){
        return this.owner.designer;
    }

    /**
     * The editor's page is saved before the resize, and reselecting the same index reloads the
     * resized page into the editor.
     */
    public void refresh(){
        this.saveCurrentPage();
        for (int i=0;i<this.pageItems.size();i++){
            Block e =(Block)this.pageItems.get(i);
            e.width = doc.getPaper().getPrintableWidth();
            e.height = doc.getPaper().getPrintableHeight();
        }
        this.selectPage(getSelectedIndex());
        repaint();
        this.owner.designer.refreshCurrent();
    }
}
