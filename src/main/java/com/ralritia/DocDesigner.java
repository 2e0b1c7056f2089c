/*
 * Builds the designer window: toolbars on top, a tabbed column of data, outline, XML, library,
 * style, scheme and thumbnail panels on the left, the canvas with the property editor on the
 * right, and a status bar below. openDoc installs every document; it replaces the pane, resets the
 * active item, page list and remote path, then pushes the document into the side panels. Save,
 * upload and run take the document from pageList when a slide view is open and from the pane
 * otherwise. The local file is tracked in path and the server file in remotePath. The panels get
 * this designer and call back through its activation and refresh methods.
 */
package com.ralritia;

import com.hg.doc.dialog.LoginDialog;
import com.hg.doc.dialog.RunDialog;
import com.hg.doc.dialog.UserInfoDialog;
import com.hg.doc.outline.OutlinePanel;
import com.hg.doc.tree.DocTreePanel;
import com.hg.swing.Dialogs;
import com.hg.swing.NamedAction;
import com.hg.swing.Resource;
import com.hg.swing.StatusBar;
import com.hg.xdoc.XDocViewer;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.datatransfer.DataFlavor;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JToolBar;
import javax.swing.WindowConstants;

/**
 * 设计器主窗口：画布及其周围的工具栏和面板
 */
public class DocDesigner extends JPanel {
	/**
	 * May be null; setTitle skips the title update in that case.
	 */
	public JFrame frame;
	public FormatBrush formatPanel;
	public FontToolBar headerPanel;
	public PolygonToolBar toolPanel;
	public OutlinePanel navPanel;
	public PropertyEditor propertyEditor;
	public DocTreePanel dataTree;
	public XmlEditorPanel xmlPanel;
	public InsertPanel insertOptions;
	public EditPopupMenu menuFactory;
	public StatusBar statusBar = new StatusBar();
	public PaperSettings page;
	public DocContext serverPanel = new DocContext();
	public DocLibraryPanel libPanel;
	public StyleLibPanel stylePanel;
	public FormatSchemePanel schemePanel;
	public ThumbnailPanel thumbPanel;
	public PageListPanel pageList;
	public DocWizardDialog wizard;

	/**
	 * Replaced by a new DocPane on every openDoc, so panels must not keep an old reference.
	 */
	protected DocPane pane;
	/**
	 * Target of editing commands; getActiveSelection falls back to pane when this is null, and
	 * openDoc resets it to pane.
	 */
	protected DocCanvas activeItem;
	protected CaretView caretView = new CaretView();
	protected JScrollPane scrollPane = new JScrollPane();
	/**
	 * Zoom factor used by scaled and unscaled; 1 means one model unit per pixel.
	 */
	protected double scale = 1;
	/**
	 * Empty when the document has no local file: new, downloaded from the server, or opened as a
	 * template, so "保存" falls back to saveAs.
	 */
	protected String path = "";
	protected boolean diagramMode = false;
	protected boolean simpleRef = true;
	/** 从服务器打开的文档的路径 */
	protected String remotePath = "";
	/**
	 * Filled on demand by getSectionAt, so valid indices run from 0 to 6.
	 */
	protected DataSection[] sections = new DataSection[7];

	public DocDesigner(JFrame frame) {
		super(new BorderLayout());
		this.frame = frame;
		formatPanel = new FormatBrush(this);
		headerPanel = new FontToolBar(this);
		toolPanel = new PolygonToolBar(this);
		navPanel = new OutlinePanel();
		propertyEditor = new PropertyEditor(this);
		dataTree = new DocTreePanel(this);
		xmlPanel = new XmlEditorPanel(this);
		insertOptions = new InsertPanel(this);
		menuFactory = new EditPopupMenu(this);
		// The library and style panels are backed by files in the last used directory.
		libPanel = new DocLibraryPanel(this, DocUtils.getLastDirectory() + "/lib.xdoc");
		stylePanel = new StyleLibPanel(this, DocUtils.getLastDirectory() + "/style.xdoc");
		schemePanel = new FormatSchemePanel(this);
		thumbPanel = new ThumbnailPanel(this);
		wizard = new DocWizardDialog(this);
		// A failed translation load is reported but does not stop the window from being built.
		try {
			TranslationStore.load();
		} catch (Exception ex) {
			Dialogs.showError(this, ex);
		}

		// GridLayout with zero rows and one column stacks the bars vertically with equal heights.
		JPanel bars = new JPanel(new GridLayout(0, 1));
		JToolBar editBar = menuFactory.createToolBar();
		editBar.add(formatPanel.brushButton);
		editBar.add(schemePanel.toolBar2);
		bars.add(editBar);
		bars.add(headerPanel);
		bars.add(insertOptions);
		add(bars, BorderLayout.NORTH);
		DraggableTabbedPane left = new DraggableTabbedPane();
		left.addTab("数据", dataTree);
		left.addTab("大纲", navPanel);
		left.addTab("XML", xmlPanel);
		left.addTab("图形库", libPanel);
		left.addTab("样式库", stylePanel);
		left.addTab("格式方案", schemePanel);
		left.addTab("缩略图", thumbPanel);
		JSplitPane right = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, scrollPane, propertyEditor);
		// A resize weight of 1 gives all extra width to the canvas, so the property editor keeps
		// its width.
		right.setResizeWeight(1);
		JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, left, right);
		split.setDividerLocation(220);
		add(split, BorderLayout.CENTER);
		add(statusBar, BorderLayout.SOUTH);
		// Starts with an empty document so pane and the side panels exist before any menu action
		// runs.
		openDoc(new XDoc());
	}

	public JMenuBar createMenuBar() {
		JMenuBar bar = new JMenuBar();
		JMenu file = new JMenu("文件");
		addItem(file, "新建", new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// path is cleared first so the new document is saved through saveAs.
				path = "";
				setTitle();
				openDoc(new XDoc());
				if (wizard.showOnNewCheck.isSelected()) {
					wizard.showForDoc(pane.getDocument());
				}
			}
		});
		addItem(file, "打开", new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				JFileChooser chooser = DocUtils.createFileChooser();
				if (chooser.showOpenDialog(DocDesigner.this) == JFileChooser.APPROVE_OPTION) {
					openPath(chooser.getSelectedFile().getPath(), "");
				}
			}
		});
		addItem(file, "保存", new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// No local file yet, so ask for one instead of writing to an empty path.
				if (path.length() == 0) {
					saveAs();
				} else {
					save(path);
				}
			}
		});
		addItem(file, "另存为", new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				saveAs();
			}
		});
		bar.add(file);
		JMenu edit = new JMenu("编辑");
		ArrayList items = menuFactory.createMenuItems();
		for (int i = 0; i < items.size(); i++) {
			edit.add((JMenuItem) items.get(i));
		}
		bar.add(edit);
		JMenu docMenu = new JMenu("文档");
		addItem(docMenu, "数据向导", new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				wizard.showForDoc(pane.getDocument());
			}
		});
		addItem(docMenu, "多语言", new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Created on first use so the dialog always has a document store to edit.
				if (pane.getDocument().getLanguage() == null) {
					pane.getDocument().setLanguage(new TranslationStore());
				}
				new TranslationDialog(DocDesigner.this, pane.getDocument().getLanguage()).setVisible(true);
			}
		});
		addItem(docMenu, "公共多语言", new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				new TranslationDialog(DocDesigner.this, TranslationStore.shared).setVisible(true);
			}
		});
		addItem(docMenu, "新建参数", new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				AttributeDialog dialog = new AttributeDialog(DocDesigner.this);
				// Each pass prepares a fresh parameter and adds it if confirmed; the loop goes on
				// only while the dialog reports both saved and confirmed, so several parameters
				// can be made in a row and cancelling ends it.
				do {
					dialog.prepareCreate();
					if (dialog.confirmed) {
						pane.getDocument().params.add(dialog.currentAttr);
					}
				} while (dialog.saved && dialog.confirmed);
			}
		});
		addItem(docMenu, "编辑参数", new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The choices are the document's own parameters; p is null when the user cancels.
				Object p = JOptionPane.showInputDialog(DocDesigner.this, "参数", "编辑参数", JOptionPane.PLAIN_MESSAGE, null, pane.getDocument().params.toArray(), null);
				if (p != null) {
					AttributeDialog dialog = new AttributeDialog(DocDesigner.this);
					// The chosen ParamDef object itself is handed to the dialog, so it is not
					// added to the list again.
					dialog.currentAttr = (ParamDef) p;
					dialog.prepareEdit();
				}
			}
		});
		addItem(docMenu, "运行", new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				run();
			}
		});
		bar.add(docMenu);
		JMenu server = new JMenu("服务器");
		addItem(server, "登录", new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				new LoginDialog(serverPanel).setVisible(true);
			}
		});
		addItem(server, "用户信息", new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try {
					new UserInfoDialog(serverPanel.client, "").edit(serverPanel.client.getUserInfo());
				} catch (Exception ex) {
					Dialogs.showError(DocDesigner.this, ex);
				}
			}
		});
		addItem(server, "打开", new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				openRemote();
			}
		});
		addItem(server, "保存", new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				saveRemote();
			}
		});
		addItem(server, "运行", new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try {
					// Runs the server document at remotePath, which stays empty unless the
					// document was opened from or saved to the server.
					new RunDialog(serverPanel, remotePath).setVisible(true);
				} catch (Exception ex) {
					Dialogs.showError(DocDesigner.this, ex);
				}
			}
		});
		bar.add(server);
		return bar;
	}

	/**
	 * 在服务器上选择文档并打开
	 */
	protected void openRemote() {
		String name = DocUtils.chooseFile(this, DocFormats.getExtensions(), "");
		// The connection is checked only after a name is chosen; without one nothing is
		// downloaded.
		if (name != null && hasServerConnection()) {
			try {
				// The whole file is buffered in memory, then parsed in the format derived from its
				// name.
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				serverPanel.client.download(out, name);
				openDoc(DocumentIO.readStream(new ByteArrayInputStream(out.toByteArray()), DocumentIO.formatFromName(name)));
				// path is cleared so a local save asks for a file, and remotePath is set after
				// openDoc because openDoc resets it to empty.
				path = "";
				setTitle();
				remotePath = name;
			} catch (Exception ex) {
				Dialogs.showError(this, ex);
			}
		}
	}

	/**
	 * 文档保存到服务器上打开时的路径，没有路径时先输入
	 */
	protected void saveRemote() {
		if (!hasServerConnection()) {
			return;
		}
		// Reuses the path the document came from; otherwise asks, and a null or empty answer
		// cancels the upload.
		String name = remotePath.length() > 0 ? remotePath : Dialogs.promptEdit(this, "服务器上的文档路径", "");
		if (name == null || name.length() == 0) {
			return;
		}
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// The document is serialized to xdoc in memory first; remotePath changes only if the
			// upload succeeds.
			DocLoader.writeXdoc(pageList != null ? pageList.toDocument() : pane.getPrintDoc(), out);
			serverPanel.client.upload(new ByteArrayInputStream(out.toByteArray()), name);
			remotePath = name;
		} catch (Exception ex) {
			Dialogs.showError(this, ex);
		}
	}

	/**
	 * 输入参数后运行文档，结果在查看器中显示
	 */
	protected void run() {
		XDoc doc = pageList != null ? pageList.toDocument() : pane.getPrintDoc();
		HashMap values = new HashMap();
		// The parameter dialog appears only when the document declares parameters; otherwise an
		// empty map is passed.
		if (doc.params.size() > 0) {
			RunParamsDialog dialog = new RunParamsDialog(doc.params, doc, this);
			dialog.setVisible(true);
			if (!dialog.confirmed) {
				return;
			}
			values = dialog.collectValues();
		}
		try {
			XDocViewer viewer = new XDocViewer();
			// The run result opens in its own 800x600 frame, leaving the designer untouched.
			viewer.open(XmlUtils.runDocument(null, doc, values));
			JFrame result = new JFrame("运行结果");
			result.getContentPane().add(viewer);
			result.setSize(800, 600);
			result.setVisible(true);
		} catch (Exception ex) {
			Dialogs.showError(this, ex);
		}
	}

	private void addItem(JMenu menu, String text, ActionListener l) {
		JMenuItem item = new JMenuItem(text);
		item.addActionListener(l);
		menu.add(item);
	}

	protected void saveAs() {
		JFileChooser chooser = DocUtils.createFileChooser();
		if (chooser.showSaveDialog(this) == JFileChooser.APPROVE_OPTION) {
			String name = chooser.getSelectedFile().getPath();
			// A dot is searched for only after the last separator, so on Unix "/docs.v2/report"
			// has none and, with an ExtensionFilter for "xdoc", becomes "/docs.v2/report.xdoc".
			if (name.indexOf('.', name.lastIndexOf(File.separatorChar) + 1) < 0 && chooser.getFileFilter() instanceof com.hg.swing.ExtensionFilter) {
				name += "." + ((com.hg.swing.ExtensionFilter) chooser.getFileFilter()).getExtension();
			}
			save(name);
		}
	}

	protected void save(String name) {
		try {
			// path and the title change only after the write succeeds; on failure the old path is
			// kept.
			DocumentIO.writeFile(pageList != null ? pageList.toDocument() : pane.getPrintDoc(), name);
			path = name;
			setTitle();
		} catch (Exception ex) {
			Dialogs.showError(this, ex);
		}
	}

	private void setTitle() {
		if (frame != null) {
			frame.setTitle("文档设计器 " + path);
		}
	}

	public void openPath(String url, String format) {
		loadPath(url, format, false);
	}

	/**
	 * 打开文档；作为模板打开时不记路径，保存时重新选择文件
	 */
	public void loadPath(String url, String format, boolean template) {
		try {
			// An empty format leaves the choice of reader to readFile; otherwise readFileAs is
			// given the format.
			XDoc doc = format.length() == 0 ? DocumentIO.readFile(url) : DocumentIO.readFileAs(url, format);
			openDoc(doc);
			// A template keeps path empty so the next save asks for a new file instead of
			// overwriting it.
			path = template ? "" : url;
			setTitle();
		} catch (Exception ex) {
			Dialogs.showError(this, ex);
		}
	}

	public void openDoc(XDoc doc) {
		page = doc.getPaper();
		pane = new DocPane(this, doc);
		activeItem = pane;
		// A null pageList marks a non-slide document; save, upload and run test it to choose their
		// source.
		pageList = null;
		remotePath = "";
		if (XDoc.VIEW_SLIDE.equals(doc.getView())) {
			// 幻灯片:左边为页面列表,右边编辑选中的页面,背景和前景为底层和顶层
			// 中层和前景盖在页面上,不填充也不画边
			Block middle = new Block(doc);
			middle.fillColor = null;
			middle.strokeColor = null;
			doc.frontRect.fillColor = null;
			doc.frontRect.strokeColor = null;
			DocView view = new DocView(this, doc, new ElementPanel(this, doc.backRect), new ElementPanel(this, middle),
					new ElementPanel(this, doc.frontRect));
			// The three layer panels stay hidden; pages are edited in editorPane and listed in
			// pageList.
			view.basePanel.setVisible(false);
			view.middlePanel.setVisible(false);
			view.topPanel.setVisible(false);
			view.toolbar.add(new NamedAction("插入页", Resource.getIcon("add")) {
				public void actionPerformed(ActionEvent e) {
					// Reads pageList when clicked, which is assigned just below, before any click
					// can happen.
					pageList.insertPage();
				}
			});
			view.toolbar.add(new NamedAction("删除页", Resource.getIcon("delete")) {
				public void actionPerformed(ActionEvent e) {
					pageList.deleteSelected();
				}
			});
			EditorPane editorPane = new EditorPane(view);
			editorPane.rebuild();
			pageList = new PageListPanel(view, editorPane);
			pageList.setDocument(doc);
			pageList.selectPage(0);
			JSplitPane slides = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, new JScrollPane(pageList), new JScrollPane(editorPane));
			slides.setDividerLocation(150);
			scrollPane.setViewportView(slides);
		} else {
			scrollPane.setViewportView(pane);
		}
		// Side panels are updated after pane is set, so they see the new document.
		navPanel.setDoc(doc);
		schemePanel.setDocument(doc);
		thumbPanel.setSource(doc.getMeta("thumb"));
		xmlPanel.setDocument(doc);
		dataTree.refresh();
		revalidate();
		repaint();
	}

	public void openUrl(String url, String format) {
		// Opens a new window rather than replacing this document.
		DocDesigner designer = open();
		designer.loadPath(url, format, false);
	}

	public void openEmbedded(XDoc doc, EmbedDocShape shape) {
		open().openDoc(doc);
	}

	public DataSection getSectionAt(int i) {
		// Created on first request and cached, so each index keeps one section.
		if (sections[i] == null) {
			sections[i] = new DataSection(this, i);
		}
		return sections[i];
	}

	public DocCanvas getActiveSelection() {
		return activeItem != null ? activeItem : pane;
	}

	public DocPane getCurrentPane() {
		return pane;
	}

	public void setActiveItem(DocCanvas item) {
		activeItem = item;
		// The polygon toolbar is shown only while a DrawView is active.
		toolPanel.setVisible(item instanceof DrawView);
	}

	public void setActiveItemRefresh(DocCanvas item, boolean refresh) {
		setActiveItem(item);
		if (refresh) {
			refreshCurrent();
		}
	}

	public void setActiveItemRefresh(DocCanvas item, String expr) {
		setActiveItem(item);
		// Shows expr in the status bar instead of refreshing the view.
		setStatusText(expr);
	}

	public void activateElement(ElementPanel element, boolean select) {
		element.selected = select;
		setActiveItem(element);
		propertyEditor.selectElement(element);
		element.requestFocus();
	}

	/**
	 * 数据项树中选出画布上的元素:路径为外层到该元素的各元素,树中内容、前景、背景目录的序号为1、2、3
	 */
	public void revealElement(ElementPanel element) {
		ArrayList path = new ArrayList();
		java.awt.Component c = element;
		// Walks outward, prepending each panel. For an element E inside group G inside foreground,
		// path becomes [G, E] and the walk ends on foreground, giving 2; a walk ending on any
		// other component gives 1.
		while (c instanceof ElementPanel && c != pane.foreground && c != pane.paneElement) {
			path.add(0, c);
			c = c.getParent();
		}
		dataTree.selectNodePath(path, c == pane.foreground ? 2 : c == pane.paneElement ? 3 : 1);
	}

	public void onCaseSelected(ElementPanel element) {
		propertyEditor.selectElement(element);
	}

	public void refreshCurrent() {
		// The edit is recorded on pane before repainting; the property editor is cleared when the
		// active item is not an ElementPanel.
		pane.recordEdit();
		getActiveSelection().repaint();
		propertyEditor.selectElement(activeItem instanceof ElementPanel ? (ElementPanel) activeItem : null);
	}

	public void refreshView() {
		pane.repaint();
	}

	public void refreshBlocks() {
		pane.relayout();
		pane.repaint();
	}

	public void updateElement(ElementPanel element, boolean refresh) {
		// Writes the panel's state to its model, reloads the panel from that model, then relays it
		// out, in that order.
		element.syncModel();
		element.loadModel(element.model);
		element.relayout();
		if (refresh) {
			refreshCurrent();
		}
	}

	public void setStatusText(String text) {
		statusBar.setText(text);
	}

	public CaretView getOptionsPanel() {
		return caretView;
	}

	public int getInsertState() {
		return insertOptions.state;
	}

	public void resetInsertMode() {
		insertOptions.reset();
	}

	/**
	 * 菜单中选定的图形文本：0为路径，1为名称；没有选定时为null
	 */
	public String getMenuText(int i) {
		return null;
	}

	public int getStepUnit() {
		return 4;
	}

	public double getScale() {
		return scale;
	}

	public int scaled(int v) {
		// Rounds to the nearest pixel: at scale 1.5, 10 gives 15 and 3 gives 5, while unscaled(5)
		// gives 3.
		return (int) Math.round(v * scale);
	}

	public int unscaled(int v) {
		return (int) Math.round(v / scale);
	}

	public Dimension getCellSize() {
		// 96 by 48 at scale 1, 144 by 72 at scale 1.5.
		return new Dimension(scaled(96), scaled(48));
	}

	public boolean isDiagramMode() {
		return diagramMode;
	}

	public boolean isSimpleRef() {
		return simpleRef;
	}

	public boolean hasServerConnection() {
		return serverPanel.client.isConnected();
	}

	public boolean isAntialias() {
		return true;
	}

	public String getCurrentDir() {
		// The saved file's directory, or the last used directory when there is no local path.
		return path.length() > 0 ? new File(path).getParent() : DocUtils.getLastDirectory();
	}

	/**
	 * 文字拖入文本流，图形等拖入为元素；DragUtil的格式MIME类型相同，equals不分，选中文字的格式按对象比较
	 */
	public boolean isTextDrop(DropTargetDragEvent e) {
		// stringFlavor must be supported, so the flavor array has an entry. A drag offering string
		// and sRectXmlFlavor whose first flavor is not exactly sRectXmlTxtFlavor is dropped as an
		// element.
		return e.isDataFlavorSupported(DataFlavor.stringFlavor) && (e.getCurrentDataFlavors()[0] == DragUtil.sRectXmlTxtFlavor || !e.isDataFlavorSupported(DragUtil.sRectXmlFlavor));
	}

	public static DocDesigner open() {
		JFrame frame = new JFrame("文档设计器");
		DocDesigner designer = new DocDesigner(frame);
		// The menu bar is built after the constructor, whose openDoc has already set pane for the
		// menu actions.
		frame.setJMenuBar(designer.createMenuBar());
		frame.getContentPane().add(designer);
		frame.setSize(1024, 768);
		// Closing one window only disposes it; main switches its first window to exiting the
		// application.
		frame.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		frame.setVisible(true);
		return designer;
	}

	public static void main(String[] args) {
		DocDesigner designer = open();
		designer.frame.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
		if (args.length > 0) {
			// The first argument is opened as a local file with an empty format.
			designer.openPath(args[0], "");
		}
	}
}
