/*
 * Shows a library of reusable shapes stored in a document file, and lets the user import, add,
 * replace, delete and place entries. The constructor fills the library combo from a
 * newline-separated string, and the combo's action listener calls reloadDoc. reloadDoc loads the
 * selected file into doc, and rebuildShapes flattens it into the shapes list. Each edit changes
 * shapes, then saveDoc writes shapes back into doc as one paragraph per entry, and refreshList
 * rebuilds the list items, whose keys are positions in shapes. serializeLibrary produces the same
 * string format that the constructor reads.
 */
package com.ralritia;

import com.hg.swing.ComboBox;
import com.hg.swing.ComboItem;
import com.hg.swing.Dialogs;
import com.hg.swing.NamedAction;
import com.hg.swing.Resource;
import com.hg.util.FileLauncher;
import com.hg.util.HgException;
import com.hg.util.NumberUtil;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;

public class DocLibraryPanel extends JPanel implements ChoiceListener,MouseListener {
	private DocList list ;
	private ComboBox libraryCombo ;
	private JButton closeButton ;
	public JToolBar libraryBar ;
	/**
	 * Width and height in pixels of each list thumbnail drawn by renderThumb.
	 */
	public static final int THUMB_SIZE=50 ;
	protected DocDesigner owner ;
	protected XDoc doc ;
	/**
	 * Working copy of the library entries in list order; list indices, item keys, thumbnails and
	 * saveDoc all go by positions in it.
	 */
	protected List shapes=new ArrayList() ;
	/**
	 * Set by reloadDoc when an existing file could not be loaded; while true, saveDoc only reports
	 * on the status bar and writes nothing.
	 */
	protected boolean loadFailed ;
	public JToolBar toolBar ;
	
	public DocLibraryPanel(DocDesigner owner,String lib) {
		this.owner=owner ;
		libraryCombo=new ComboBox() ;
		// With several lines, every line but the last is a library path and the last is the
		// selected index (default 0 if unparsable); e.g. "a\nb\n1" gives two items with b
		// selected. A single line is one path with no index.
		String[] libraries=lib.split("\n") ;
		if(libraries.length>1) {
			for(int i=0;i<libraries.length-1;i++) {
				libraryCombo.addItem(new ComboItem(libraries[i],FileLauncher.resolveFile(libraries[i]))) ;
			}
			libraryCombo.setSelectedIndex(NumberUtil.toInt(libraries[libraries.length-1], 0));
		} else {
			libraryCombo.addItem(new ComboItem(libraries[0],FileLauncher.resolveFile(libraries[0]))) ;
		}
		
		// buildUI creates list and closeButton, which reloadDoc and the line below use, so it must
		// run first.
		buildUI() ;
		// The listener is attached after the initial selection so that setting it loads nothing;
		// the first load is the explicit reloadDoc call below.
		libraryCombo.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				reloadDoc() ;
			}
		}) ;
		reloadDoc() ;
		
		// Closing is enabled only while more than one library is open, so the close button cannot
		// empty the combo.
		closeButton.setEnabled(libraryCombo.getItemCount()>1) ;
	}
	public void mouseClicked(MouseEvent e) {
		// A left double-click places the selected entry into the active canvas.
		if(e.getButton()==MouseEvent.BUTTON1 && e.getClickCount()==2) {
			addShapeAtSelection() ;
		}
	}
	public void mousePressed(MouseEvent e) {
	}
	public void mouseReleased(MouseEvent e) {
	}
	public void mouseEntered(MouseEvent e) {
	}
	public void mouseExited(MouseEvent e) {
	}
	public String getSelectedName() {
		// The selected item's value is the library file path used to load, to save and as the
		// start location of the file choosers.
		return ((ComboItem)libraryCombo.getSelectedItem()).value ;
	}
	
	protected void buildUI() {
		toolBar=new NamedToolBar("工具条") ;
		toolBar.setRollover(true) ;
		toolBar.add(new NamedAction("导入",Resource.getIcon("imp"),this) {
			public void actionPerformed(ActionEvent e) {
				// Import appends everything from the chosen document to the current library and
				// saves it.
				String path=DocUtils.chooseFile(owner, DocFormats.getExtensions(), getSelectedName()) ;
				if(path==null) return ;
				importDoc(path) ;
			}
		}) ;
		toolBar.add(new NamedAction("添加",Resource.getIcon("add"),this) {
			public void actionPerformed(ActionEvent e) {
				try {
					addShape() ;
				} catch(HgException ex) {
					Dialogs.showError(ex) ;
				}
			}
		}) ;
		// Kept in a local so the same action can also be bound to the Delete key at the end of
		// buildUI.
		final NamedAction deleteAction=new NamedAction("删除",Resource.getIcon("delete"),this) {
			public void actionPerformed(ActionEvent e) {
				deleteSelected(false) ;
			}
		} ;
		toolBar.add(deleteAction) ;
		toolBar.add(new NamedAction("替换",Resource.getIcon("uplib"),this) {
			public void actionPerformed(ActionEvent e) {
				try {
					replaceShape() ;
				} catch(HgException ex) {
					Dialogs.showError(ex) ;
				}
			}
		}) ;
		toolBar.addSeparator() ;
		setLayout(new BorderLayout()) ;
		add(toolBar,BorderLayout.NORTH) ;
		list=new DocList(new ImageCache(this)) ;
		list.addMouseListener(this) ;
		list.setTransferHandler(new DocTransferHandler()) ;
		list.setDragEnabled(true) ;
		add(new JScrollPane(list),BorderLayout.CENTER) ;
		
		libraryBar=new JToolBar("库") ;
		libraryBar.setLayout(new BorderLayout()) ;
		libraryBar.setRollover(true) ;
		JButton openButton=new JButton(Resource.getIcon("open")) ;
		openButton.setToolTipText("打开") ;
		openButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				String path=DocUtils.chooseFile(owner, DocFormats.getExtensions(), getSelectedName()) ;
				if(path!=null) {
					insertLibrary(path) ;
				}
			}
		}) ;
		libraryBar.add(openButton,BorderLayout.WEST) ;
		libraryBar.add(libraryCombo,BorderLayout.CENTER) ;
		closeButton=new JButton(Resource.getIcon("close")) ;
		closeButton.setToolTipText("关闭库") ;
		closeButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				removeLibrary() ;
			}
		}) ;
		libraryBar.add(closeButton,BorderLayout.EAST) ;
		add(libraryBar,BorderLayout.SOUTH) ;
		
		// Delete on the list runs the same confirmed delete as the toolbar button.
		list.getActionMap().put("delete", deleteAction);
		list.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0), "delete") ;
		DropSupport.install(list) ;
	}
	protected void insertLibrary(String path) {
		// The new library goes right after the current one and is then selected, so the combo's
		// action listener can reload the panel from it.
		libraryCombo.insertItemAt(new ComboItem(path,FileLauncher.resolveFile(path)), libraryCombo.getSelectedIndex()+1) ;
		libraryCombo.setSelectedIndex(libraryCombo.getSelectedIndex()+1) ;
		closeButton.setEnabled(libraryCombo.getItemCount()>1) ;
	}
	protected void removeLibrary() {
		// The last remaining library is never removed.
		if(libraryCombo.getItemCount()>1) {
			libraryCombo.removeItemAt(libraryCombo.getSelectedIndex()) ;
		}
		closeButton.setEnabled(libraryCombo.getItemCount()>1) ;
	}
	protected void importDoc(String path) {
		try{
			// The loaded paragraphs and shapes are appended to doc, flattened into shapes, and
			// written back through saveDoc; any failure while loading shows an error and stops the
			// rest.
			XDoc doc1=DocFormats.load(path, "") ;
			doc.paraList.addAll(doc1.paraList) ;
			doc.shapeList.addAll(doc1.shapeList) ;
			rebuildShapes() ;
			refreshList() ;
			saveDoc() ;
		} catch(Exception e) {
			Dialogs.showError(this, e) ;
		}
	}
	
	protected void addShapeAtSelection() {
		// The entry is serialized by shapeXml and rebuilt from that XML against the active
		// canvas's document, so the placed element is a fresh copy, not the library object.
		int index=getSelectedIndex(false) ;
		if(index<0) return ;
		DocCanvas view=owner.getActiveSelection() ;
		ElementPanel panel ;
		try {
			panel=ElementPanel.createElement(owner, DocFormats.parseRect(view.getDocument(), (String)shapeXml(index))) ;
		} catch(HgException e) {
			Dialogs.showError(this, e) ;
			return ;
		}
		Point point=view.getCaretPoint() ;
		// Placed one step unit up and left of the caret; e.g. caret (100,40) with step 10 gives
		// (90,30).
		panel.setLocation(point.x-owner.getStepUnit(), point.y-owner.getStepUnit()) ;
		view.placeElement(panel) ;
	}
	protected void reloadDoc() {
		// Cleared first so that an earlier failure does not block saves to a library that now
		// loads.
		loadFailed=false ;
		try {
			libraryCombo.setToolTipText(getSelectedName()) ;
			doc=DocFormats.load(getSelectedName(), "") ;
		} catch(Exception e) {
			// A library that fails to load shows as empty. If its file exists, saves are
			// skipped until it loads again, so the file is kept.
			doc=new XDoc() ;
			// A missing file raises no error dialog and leaves saves enabled, so the first save
			// creates it.
			loadFailed=new File(getSelectedName()).exists() ;
			if(loadFailed) {
				Dialogs.showError(this, e) ;
			}
		}
		rebuildShapes() ;
		refreshList() ;
	}
	private GroupShape wrapPara(Paragraph2 para) {
		// The "__blank" id marks a wrapped paragraph; shapeLabel then labels the entry by its text
		// instead of its id.
		GroupShape grp=new GroupShape(para.document) ;
		grp.id="__blank" ;
		grp.children.add(para) ;
		grp.parent=null ;
		grp.sizeMode="autosize" ;
		grp.autoSize() ;
		return grp ;
	}
	protected void rebuildShapes() {
		// shapeList entries come first, then one entry per paragraph. A lone group child is used
		// as is, a lone text run only when its text is non-empty, and several children are
		// wrapped. Empty paragraphs and a lone child of any other type are dropped; e.g. [group],
		// [""], [run, group] yield the group and one wrapped paragraph.
		shapes.clear() ;
		shapes.addAll(doc.shapeList) ;
		for(int i=0;i<doc.paraList.size();i++) {
			Paragraph2 para=(Paragraph2)doc.paraList.get(i) ;
			if(para.children.size()==1) {
				if(para.children.get(0) instanceof GroupShape) {
					shapes.add(para.children.get(0)) ;
				} else if(para.children.get(0) instanceof TextRun2) {
					if(((TextRun2)para.children.get(0)).text.length()>0) {
						shapes.add(wrapPara(para)) ;
					}
				}
			} else if(para.children.size()>1) {
				shapes.add(wrapPara(para)) ;
			}
		}
	}
	
	/**
	 * showWarning only chooses whether an empty selection pops a warning; the negative index is
	 * returned either way.
	 */
	public int getSelectedIndex(boolean showWarning) {
		int index=list.getSelectedIndex() ;
		if(showWarning && index<0) {
			Dialogs.showWarning(this, "请先选择数据") ;
		}
		return index ;
	}
	public int[] getSelectedIndices(boolean showWarning) {
		int[] result=list.getSelectedIndices() ;
		if(showWarning && result.length==0) {
			Dialogs.showWarning(this, "请先选择数据") ;
		}
		return result ;
	}
	protected void deleteSelected(boolean noConfirm) {
		int[] selected=getSelectedIndices(false) ;
		if(selected.length<=0) return ;
		if(noConfirm || JOptionPane.showConfirmDialog(toolBar, "确实要删除吗?","删除",JOptionPane.YES_NO_OPTION)==0) {
			// each removal shifts the later indices down by one
			for(int i=0;i<selected.length;i++) {
				// E.g. selected {1,3} removes position 1, then position 2, which held the old
				// entry 3.
				shapes.remove(selected[i]-i) ;
			}
			refreshList() ;
			saveDoc() ;
		}
	}
	
	protected void saveDoc() {
		if(loadFailed) {
			owner.setStatusText("库加载失败,未保存: "+getSelectedName()) ;
			return ;
		}
		try {
			// doc1 is doc itself, so after a save doc holds no shapeList entries and one paragraph
			// per entry of shapes, under the selected path.
			XDoc doc1=doc ;
			doc1.url=getSelectedName() ;
			doc1.shapeList.clear() ;
			doc1.paraList.clear() ;
			for(int i=0;i<shapes.size();i++) {
				Paragraph2 para=new Paragraph2(doc1) ;
				// Each entry becomes the sole child of a new paragraph, so rebuildShapes reads it
				// back as a group, wrapped entries included.
				para.children.add(shapes.get(i)) ;
				doc1.paraList.add(para) ;
			}
			DocumentIO.writeFile(doc1,doc1.url) ;
		} catch(Exception e) {
			// A failed write only reaches the status text; shapes keeps the change.
			owner.setStatusText(e.getMessage()) ;
		}
	}
	protected Object buildShapeFromSelection() {
		ElementPanel canvas=null ;
		// With a selection, the selection is copied. Without one, an ElementPanel canvas converts
		// a clone of itself. Any other canvas first selects the element at the caret, a text run
		// through collectRun or an embedded panel through its selected flag, and then copies that.
		DocCanvas currentTarget=owner.getActiveSelection() ;
		if(currentTarget.hasSelection()) {
			canvas=currentTarget.copySelection(true, true) ;
		} else {
			if(currentTarget instanceof ElementPanel) {
				// toShape fits the block to its content, so it gets a copy and the panel keeps its size.
				return DocElement.toShape((Block)((ElementPanel)((ElementPanel)currentTarget).clone()).syncModel()) ;
			} else {
				if(currentTarget.getCurrentElement() instanceof ShapeNode) {
					currentTarget.collectRun(true) ;
				} else { // ElementPanel
					((ElementPanel)currentTarget.getCurrentElement()).selected=true ;
				}
				canvas=currentTarget.copySelection(true, true) ;
			}
		}
		
		Block group=(Block)canvas.syncModel() ;
		// A copy that holds exactly one group uses that group directly, so the entry is not nested
		// inside an extra wrapper.
		if(group.children.size()==1 && group.children.get(0) instanceof GroupShape) {
			group=(GroupShape)group.children.get(0) ;
		}
		group.autoSize() ;
		return DocElement.toShape(group) ;
	}
	public void addShape() throws HgException {
		Object shape=buildShapeFromSelection() ;
		int index=getSelectedIndex(false) ;
		// The new entry goes before the selected one, or at the end when nothing is selected.
		if(index<0) index=shapes.size() ;
		shapes.add(index,shape) ;
		saveDoc() ;
		refreshList() ;
		onShapeAdded(shape) ;
	}
	/**
	 * Empty hook for subclasses, called after a new entry is saved and the list refreshed.
	 */
	protected void onShapeAdded(Object shape) {
	}
	public void replaceShape() throws HgException {
		int index=getSelectedIndex(true) ;
		if(index<0) return ;
		if(JOptionPane.showConfirmDialog(toolBar, "确实要替换吗?","替换",JOptionPane.YES_NO_OPTION)==0) {
			Object shape=buildShapeFromSelection() ;
			shapes.set(index, shape) ;
			saveDoc() ;
			refreshList() ;
			onShapeReplaced(shape) ;
		}
	}
	/**
	 * Empty hook for subclasses, called after an entry is replaced, saved and the list refreshed.
	 */
	protected void onShapeReplaced(Object shape) {
	}
	
	public BufferedImage getImage(Object data) {
		// data is an item built by refreshList, whose value is the entry's position in shapes.
		return renderThumb(Integer.parseInt(((ComboItem)data).value)) ;
	}
	public BufferedImage renderThumb(int index) {
		// Starts as a white square; entries that are neither embedded documents with a page image
		// nor groups stay blank.
		BufferedImage image=new BufferedImage(THUMB_SIZE,THUMB_SIZE,BufferedImage.TYPE_INT_RGB) ;
		Graphics2D g2d=(Graphics2D)image.getGraphics() ;
		GraphicsSetup.apply(g2d) ;
		Rectangle rect=new Rectangle(0,0,image.getWidth(),image.getHeight()) ;
		g2d.setColor(Color.WHITE) ;
		g2d.fill(rect) ;
		
		BufferedImage icon=null ;
		if(shapes.get(index) instanceof EmbedDocShape) {
			EmbedDocShape doc1=(EmbedDocShape)shapes.get(index) ;
			// The first page image is cached on the shape. A thrown error leaves cachedImage null,
			// so it is tried again on the next call and this call falls through to the branches
			// below.
			if(doc1.cachedImage==null) {
				try {
					if(doc1.srcDoc!=null) {
						icon=new DocPrintable(doc1.srcDoc).getPageImage(0, true) ;
					} else if(doc1.url.length()>0) {
						icon=new DocPrintable(DocFormats.load(doc1.url, "")).getPageImage(0, true) ;
					}
					doc1.cachedImage=icon ;
				}catch(Exception e) {
				}
			} else {
				icon=doc1.cachedImage ;
			}
		}
		
		if(icon!=null) {
			ImageUtil.drawScaled(g2d, icon, THUMB_SIZE,THUMB_SIZE) ;
			g2d.drawImage(Resource.getIcon("xdoc").getImage(), null, null) ;
		} else if(shapes.get(index) instanceof GroupShape) {
			GroupShape shape=(GroupShape)shapes.get(index) ;
			double scale=0 ;
			// The longer side is scaled to THUMB_SIZE and the other side is centered; e.g. 200x100
			// gives scale 0.25, a 50x25 drawing and a shift of (0,12).
			if((double)shape.width/shape.height>1) {
				scale=((double)THUMB_SIZE)/shape.width ;
			} else {
				scale=((double)THUMB_SIZE)/shape.height ;
			}
			g2d.translate((THUMB_SIZE-(int)(shape.width*scale))/2, (THUMB_SIZE-(int)(shape.height*scale))/2) ;
			g2d.scale(scale,scale) ;
			shape.draw(g2d) ;
		}
		g2d.dispose() ;
		return image ;
	}
	
	protected String shapeLabel(Object shape) {
		String text=((Block)shape).id ;
		// A "__blank" group is labeled by its first child: over 20 characters it is cut to 20 plus
		// "...", otherwise "..." is added when more children follow; e.g. "Hi" with two children
		// gives "Hi...".
		if(text.equals("__blank")) {
			GroupShape grp=(GroupShape)shape ;
			if(grp.children.size()>0) {
				text=grp.children.get(0).toString() ;
			}
			if(text.length()>20) {
				text=text.substring(0,20)+"..." ;
			} else if(grp.children.size()>1) {
				text+="..." ;
			}
		}
		return text ;
	}
	protected void refreshList() {
		// The selected positions are restored after the data is replaced, so the same positions
		// stay selected even if their entries changed.
		int[] sels=list.getSelectedIndices() ;
		Object[] data=new Object[shapes.size()] ;
		for(int i=0;i<shapes.size();i++) {
			// The item key is the position in shapes as text; getImage parses it back. After a
			// change to shapes, the list must be refreshed before icons are drawn again.
			data[i]=new ComboItem(String.valueOf(i),shapeLabel(shapes.get(i))) ;
		}
		// 缓存按项的位置取图,位置对应的图形变了,换一个新的缓存
		list.listener=new ImageCache(this) ;
		list.setListData(data) ;
		list.setSelectedIndices(sels) ;
	}
	
	protected Object shapeXml(int index) {
		Block group=(Block)shapes.get(index) ;
		if(group==null) {
			// A null entry is serialized as an empty group of doc.
			group=new GroupShape(doc) ;
		}
		return DocLoader.toXmlElement(group).asXML() ;
	}
	
	public void insertShape(int index,Block shape) {
		// Only inserts; nothing is saved and the list is not refreshed.
		shapes.add(index,shape) ;
	}
	
	public String serializeLibrary() {
		// One library value per line followed by the selected index, the format the constructor
		// parses; e.g. "a\nb\n1".
		StringBuffer buf=new StringBuffer() ;
		for(int i=0;i<libraryCombo.getItemCount();i++) {
			buf.append(((ComboItem)libraryCombo.getItemAt(i)).value).append("\n") ;
		}
		buf.append(libraryCombo.getSelectedIndex()) ;
		return buf.toString() ;
	}
}
