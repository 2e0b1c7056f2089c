/*
 * Displays one or more documents in a Swing component, with a page view or a slide view, an
 * optional table-of-contents split pane, a toolbar and a status line. The constructor finds
 * numbered documents on the class path ("0/info", "1/info", ...), builds the layout, applies a
 * binary config and selects the first document; open(InputStream) does the same from a zip stream.
 * Per-document view settings use one binary layout: writeState writes them to a temp-directory
 * file when setDocument replaces the current document, and readState reads them back through
 * loadConfig. Menu actions, links and form submission all pass through go, which dispatches on the
 * href prefix; printing goes through the Java Print Service. Most public methods dereference
 * document, which the constructor sets before returning.
 */
package com.hg.pdfviewer;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.awt.geom.Point2D;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.print.Doc;
import javax.print.DocFlavor;
import javax.print.DocPrintJob;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.ServiceUI;
import javax.print.SimpleDoc;
import javax.print.attribute.DocAttributeSet;
import javax.print.attribute.HashDocAttributeSet;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.JobName;
import javax.print.attribute.standard.MediaPrintableArea;
import javax.print.attribute.standard.MediaSize;
import javax.print.attribute.standard.MediaSizeName;
import javax.print.attribute.standard.OrientationRequested;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JApplet;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JSplitPane;
import javax.swing.KeyStroke;
import javax.swing.UIManager;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

import com.hg.util.StreamUtil;

public class JpdViewer extends JComponent implements WindowListener,
		HyperlinkListener {
	/**
	 * Holds every loaded Document2 and is handed to the table of contents and to both views when
	 * they are created; open and setDocument clear and refill it.
	 */
	private ArrayList documents;
	/**
	 * Only TYPE_DOC or TYPE_SLIDE is ever stored, because setType turns TYPE_IMG into a slide view
	 * with both fit flags off.
	 */
	private int viewType = TYPE_DOC;
	private TocPanel tocPanel;
	protected Document2 document;
	private JSplitPane splitPane;
	/**
	 * Kept apart from the split pane so a value read by loadConfig survives until the pane exists
	 * and can be saved by writeState.
	 */
	private int dividerLocation;
	private JLabel statusLabel = new JLabel();
	private ViewerPanel pageView;
	private SlideView slideView;
	/**
	 * Pushed into slideView by applySlideOptions and stored in the state file next to
	 * slideFitHeight.
	 */
	private boolean slideFitWidth = true;
	private boolean slideFitHeight = true;
	/**
	 * Null when run standalone; applet parameters then read as empty and links open through the
	 * desktop browser instead of the applet context.
	 */
	protected JApplet applet;

	public static final int TYPE_DOC = 0;
	public static final int TYPE_SLIDE = 1;
	public static final int TYPE_IMG = 2;

	public void setStatus(String msg) {
		statusLabel.setText(msg);
	}

	/**
	 * Rebuilds the whole component tree from the current view's bar and nav flags, so every flag
	 * change calls it again. The visibility toggle forces Swing to lay out and repaint the new
	 * children. Focus goes to the slide component, or else to the page view's inner pageView; the
	 * cast holds because getView returns the ViewerPanel whenever viewType is not TYPE_SLIDE.
	 */
	protected void refreshLayout() {
		removeAll();
		if (getView().isBarVisible()) {
			add(getView().getToolBar(), BorderLayout.NORTH);
		}
		if (getView().isNavVisible()) {
			// Created once and reused, so dividerLocation applies at creation and later only
			// through loadConfig.
			if (splitPane == null) {
				splitPane = new JSplitPane();
				splitPane.setDividerLocation(dividerLocation);
			}
			splitPane.setLeftComponent(getTocPanel());
			splitPane.setRightComponent(getView().getViewComponent());
			splitPane.setOneTouchExpandable(true);
			add(splitPane, BorderLayout.CENTER);
		} else {
			add(getView().getViewComponent(), BorderLayout.CENTER);
		}
		add(statusLabel, BorderLayout.SOUTH);
		this.setVisible(false);
		this.setVisible(true);
		if (viewType == TYPE_SLIDE) {
			getView().getViewComponent().requestFocus();
		} else {
			((ViewerPanel) getView()).pageView.requestFocus();
		}
	}

	/**
	 * Created on first use, then brought back in line whenever it shows a document other than the
	 * current one.
	 */
	private TocPanel getTocPanel() {
		if (tocPanel == null) {
			tocPanel = new TocPanel(documents, this);
			if (document != null) {
				tocPanel.setDocument(document);
			}
		}
		if (document != null) {
			if (!document.equals(tocPanel.getDocument())) {
				tocPanel.setDocument(document);
			}
		}
		return tocPanel;
	}

	/**
	 * Each view is built on first demand and cached, so switching type back and forth reuses the
	 * same instances; slide fit flags are applied only when the slide view is first built.
	 */
	protected BaseViewer getView() {
		BaseViewer view;
		if (viewType == TYPE_SLIDE) {
			if (slideView == null) {
				slideView = new SlideView(this, documents);
				applySlideOptions();
			}
			view = slideView;
		} else {
			if (pageView == null) {
				pageView = new ViewerPanel(this, documents);
			}
			view = pageView;
		}
		return view;
	}

	public String getTitle() {
		return getView().getTitle();
	}

	/**
	 * Saves the outgoing document's state only when it has a non-empty stateName. A document not
	 * already in the list replaces the whole list. The incoming document's saved state is read
	 * last, so it overrides the view settings.
	 */
	protected void setDocument(Document2 document) {
		if (this.document != null) {
			if (this.document.stateName.length() > 0) {
				writeState();
			}
		}
		this.document = document;
		if (!documents.contains(document)) {
			documents.clear();
			documents.add(document);
		}
		getView().setDocument(document);
		if (getView().isNavVisible()) {
			getTocPanel().setDocument(document);
		}
		readState();
	}

	public JpdViewer() {
		this(null);
	}

	public JpdViewer(JApplet applet) {
		// action ids handled by ActionHandler, bound to the strokes below
		int[] keys = { 15, 12, 13, 14, 24, 22, 16, 3 };
		KeyStroke[] strokes = { KeyStroke.getKeyStroke(KeyEvent.VK_F1, 0),
				KeyStroke.getKeyStroke(KeyEvent.VK_F2, 0),
				KeyStroke.getKeyStroke(KeyEvent.VK_F3, 0),
				KeyStroke.getKeyStroke(KeyEvent.VK_F4, 0),
				KeyStroke.getKeyStroke(KeyEvent.VK_F11, 0),
				KeyStroke.getKeyStroke(KeyEvent.VK_O, KeyEvent.CTRL_MASK),
				KeyStroke.getKeyStroke(KeyEvent.VK_S, KeyEvent.CTRL_MASK),
				KeyStroke.getKeyStroke(KeyEvent.VK_P, KeyEvent.CTRL_MASK) };

		ActionMap actionMap = getActionMap();
		InputMap inputMap = getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
		// The same boxed id is the ActionMap key and the InputMap value, linking each stroke to
		// its ActionHandler; keys and strokes must stay the same length and order.
		for (int i = 0; i < keys.length; i++) {
			actionMap.put(new Integer(keys[i]), new ActionHandler(this, keys[i]));
			inputMap.put(strokes[i], new Integer(keys[i]));
		}
		this.applet = applet;
		documents = new ArrayList();
		int count = 0;
		// Probes resources until the first missing index; with "0/info" and "1/info" present but
		// "2/info" absent, two documents are created.
		while (true) {
			if (Resource.class.getResource(count + "/info") == null) {
				break;
			}
			documents.add(new Document2(String.valueOf(count)));
			count++;
		}
		// A placeholder document ensures documents.get(0) exists and document is never null after
		// construction.
		if (documents.size() == 0) {
			documents.add(new Document2("0"));
		}
		setLayout(new BorderLayout());
		// The view must exist before loadConfig calls setType, navTo and zoom on it.
		refreshLayout();
		loadConfig(Resource.class.getResourceAsStream("viewer.cfg"));
		setDocument((Document2) documents.get(0));
		setPreferredSize(new Dimension(200, 200));
	}

	/**
	 * Reads, in this order: int view type, bar flag, nav flag, slide fit-width, slide fit-height,
	 * int zoom percent, three ints for position, int divider location, the same order writeState
	 * writes. A null or short stream throws on the first missing value, and the exception is
	 * swallowed, so settings already read stay applied and the rest keep their current values.
	 */
	private void loadConfig(InputStream is) {
		try {
			DataInputStream in = new DataInputStream(is);
			setType(in.readInt());
			setBarVisible(in.readBoolean());
			setNavVisible(in.readBoolean());
			slideFitWidth = in.readBoolean();
			slideFitHeight = in.readBoolean();
			if (viewType == TYPE_SLIDE) {
				applySlideOptions();
			}
			int value = in.readInt();
			// The zoom value is always read to keep later fields aligned, but it is applied only
			// in the page view; slide state stores 0 here.
			if (viewType == TYPE_DOC) {
				((ViewerPanel) getView()).setZoomPercent(value);
			}
			getView().navTo(in.readInt(), in.readInt(), in.readInt());
			dividerLocation = in.readInt();
			if (splitPane != null) {
				splitPane.setDividerLocation(dividerLocation);
			}
		} catch (Exception ex) {
		}
	}

	private void applySlideOptions() {
		slideView.setFitWidth(slideFitWidth);
		slideView.setFitHeight(slideFitHeight);
	}

	public void setBarVisible(boolean visible) {
		if (getView().isBarVisible() != visible) {
			getView().setBarVisible(visible);
			refreshLayout();
		}
	}

	public void setNavVisible(boolean visible) {
		if (getView().isNavVisible() != visible) {
			getView().setNavVisible(visible);
			refreshLayout();
		}
	}

	/**
	 * TYPE_IMG is handled as a slide view with fit width and fit height turned off; the current
	 * document is passed to the newly selected view before relayout.
	 */
	public void setType(int type) {
		if (viewType != type) {
			if (type == TYPE_IMG) {
				type = TYPE_SLIDE;
				slideFitWidth = false;
				slideFitHeight = false;
			}
			viewType = type;
			if (document != null) {
				getView().setDocument(document);
			}
			refreshLayout();
		}
	}

	/**
	 * Only the page index (first element of the position) carries across the switch; x and y reset
	 * to 0.
	 */
	public void changeType() {
		int page = getView().getPosition()[0];
		setType(viewType == TYPE_SLIDE ? TYPE_DOC : TYPE_SLIDE);
		getView().navTo(page, 0, 0);
	}

	public void setFrame(JFrame frame) {
		getView().setFrame(frame);
	}

	/**
	 * Does nothing if item validation fails or no default print service exists.
	 */
	public void print() {
		if (!validateItems()) {
			return;
		}

		PrintRequestAttributeSet pras = new HashPrintRequestAttributeSet();
		DocFlavor flavor = DocFlavor.SERVICE_FORMATTED.PRINTABLE;
		PrintService[] printService = PrintServiceLookup.lookupPrintServices(
				flavor, pras);
		PrintService defaultService = PrintServiceLookup
				.lookupDefaultPrintService();
		if (defaultService != null) {
			pras.add(new JobName(document.title, Locale.getDefault()));
			// Page sizes are divided by 72 to give inches for the media lookup; a 612 x 792 page
			// becomes 8.5 x 11 inches.
			MediaSizeName media = MediaSize.findMedia(document.pageWidth / 72f,
					document.pageHeight / 72f, MediaPrintableArea.INCH);
			if (media != null) {
				pras.add(media);
			}
			// A page wider than tall requests landscape, and the printable area is given with
			// width and height swapped so it matches the portrait-oriented media.
			if (document.pageWidth > document.pageHeight) {
				pras.add(OrientationRequested.LANDSCAPE);
				pras.add(new MediaPrintableArea(0, 0, document.pageHeight / 72f,
						document.pageWidth / 72f, MediaPrintableArea.INCH));
			} else {
				pras.add(OrientationRequested.PORTRAIT);
				pras.add(new MediaPrintableArea(0, 0, document.pageWidth / 72f,
						document.pageHeight / 72f, MediaPrintableArea.INCH));
			}
			PrintService service = ServiceUI.printDialog(null, 200, 200,
					printService, defaultService, flavor, pras);
			if (service != null) {
				try {
					DocPrintJob job = service.createPrintJob();
					DocAttributeSet das = new HashDocAttributeSet();
					// The document itself is the print data, as the PRINTABLE flavor requires.
					Doc doc = new SimpleDoc(document, flavor, das);
					job.print(doc, pras);
				} catch (Exception ex) {
					showError(ex);
				}
			}
		}
	}

	/**
	 * Returns an empty string when there is no applet or the parameter is absent, so callers test
	 * length() rather than null.
	 */
	private String getAppletParam(String name) {
		return getAppletParamOrDefault(name, "");
	}

	private String getAppletParamOrDefault(String name, String defaultValue) {
		String s = null;
		if (applet != null) {
			s = applet.getParameter(name);
		}
		if (s == null) {
			s = defaultValue;
		}
		return s;
	}

	protected String currentPath = "";
	private JFrame fullScreenFrame;

	/**
	 * With an xdocServer parameter, the filter comes from readFormat and the chosen file goes
	 * through server conversion; otherwise only jar and jpd are offered, plus xml when the current
	 * document accepts form data.
	 */
	public void open() {
		DocChooser fc = new DocChooser();
		fc.setPath(currentPath);
		fc.setDialogTitle(Resource.getString("Open"));
		String xdocServer = getAppletParam("xdocServer");
		String f = null;
		if (xdocServer.length() > 0) {
			f = getAppletParam("readFormat");
		} else {
			f = "jar,jpd";
			if (document.xmlEnabled) {
				f = f + ",xml";
			}
		}
		// An empty readFormat leaves the chooser without a filter.
		if (f.length() > 0) {
			fc.setFileFilter(new ExtensionFilter(f.split(",")));
		}
		if (fc.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
			if (xdocServer.length() > 0) {
				openXDoc(xdocServer, fc.getSelectedPath());
			} else {
				open(fc.getSelectedPath());
			}
		}
	}

	/**
	 * An existing local file wins; any other path is treated as a URL. The caller must close the
	 * returned stream.
	 */
	private InputStream openStream2(String path) throws Exception {
		File file = new File(path);
		InputStream is;
		if (file.exists()) {
			is = new FileInputStream(file);
		} else {
			is = new URL(path).openStream();
		}
		return is;
	}

	/**
	 * The format is the text after the last dot; a file name without a dot gives "xdoc". jpd and
	 * jar open directly. A local file is POSTed to the server asking for jpd output with _xformat
	 * set to its format, so "a.docx" sends _xformat=docx; a non-local path is sent URL-encoded for
	 * the server to fetch. In both cases the response is read as a jpd zip.
	 */
	public void openXDoc(String xdocServer, String path) {
		if (xdocServer.length() > 0) {
			try {
				String format;
				int index = new File(path).getName().indexOf(".");
				if (index >= 0) {
					format = path.substring(path.lastIndexOf(".") + 1);
				} else {
					format = "xdoc";
				}
				if (format.equals("jpd") || format.equals("jar")) {
					open(path);
				} else {
					HttpURLConnection conn;
					if (new File(path).exists()) {
						URL url = new URL(xdocServer + "/xdoc?_func=to"
								+ "&_format=jpd&_xformat=" + format);
						conn = (HttpURLConnection) (url.openConnection());
						conn.setRequestProperty("Content-Type",
								"application/octet-stream");
						conn.setDoOutput(true);
						OutputStream os = conn.getOutputStream();
						InputStream in = openStream2(path);
						try {
							StreamUtil.copy(in, os);
						} finally {
							in.close();
						}
						os.flush();
						os.close();
					} else {
						URL url = new URL(xdocServer + "/xdoc?_func=to"
								+ "&_format=jpd&_url="
								+ URLEncoder.encode(path, "utf-8"));
						conn = (HttpURLConnection) (url.openConnection());
					}
					open(conn.getInputStream());
					conn.disconnect();
				}
			} catch (Exception ex) {
				showError(ex);
			}
		}
	}

	/**
	 * A path ending in ".xml", in any case, loads form data into the current document and keeps
	 * the document list; any other path replaces all documents with the archive's contents. Errors
	 * show a dialog only while the component is visible.
	 */
	public void open(String path) {
		currentPath = path;
		if (path.toLowerCase().endsWith(".xml")) {
			try {
				InputStream is = openStream2(path);
				document.loadXmlData(is);
				is.close();
			} catch (Exception ex) {
				if (isVisible()) {
					showError(ex);
				}
			}
		} else {
			documents.clear();
			try {
				InputStream is = openStream2(path);
				try {
					open(is);
				} finally {
					is.close();
				}
			} catch (Exception ex) {
				if (isVisible()) {
					showError(ex);
				}
			}
		}
	}

	/**
	 * Works only inside an applet. It moves this component between the applet's content pane and a
	 * reused, maximized frame; adding it to one container takes it out of the other. The frame's
	 * close button runs windowClosing, which calls this again to move the component back.
	 */
	public void fullScreen() {
		if (applet != null) {
			if (fullScreenFrame == null) {
				fullScreenFrame = new JFrame();
				fullScreenFrame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
				fullScreenFrame.addWindowListener(this);
			}
			if (fullScreenFrame.isVisible()) {
				fullScreenFrame.setVisible(false);
				applet.getContentPane().add(this);
				this.setVisible(false);
				this.setVisible(true);
			} else {
				setFrame(fullScreenFrame);
				fullScreenFrame.getContentPane().add(this);
				fullScreenFrame.setBounds(0, 0, 800, 600);
				fullScreenFrame.setVisible(true);
				fullScreenFrame.setExtendedState(JFrame.MAXIMIZED_BOTH);
			}
		}
	}

	public InputStream getSource() {
		return document.getSource();
	}

	/**
	 * Buffers every entry under "com/hg/jpd/" except .class and .gif, keyed by the name with that
	 * prefix removed. It then builds documents by index from 0 until "N/info" is missing, each
	 * from the entries starting with "N/" with that prefix stripped, so "0/x" becomes "x" for
	 * document 0.
	 */
	public void open(InputStream is) throws IOException {
		ZipInputStream zis = new ZipInputStream(new BufferedInputStream(is));
		ZipEntry entry;
		HashMap map = new HashMap();
		while ((entry = zis.getNextEntry()) != null) {
			if (entry.getName().startsWith("com/hg/jpd/")
					&& !entry.getName().endsWith(".class")
					&& !entry.getName().endsWith(".gif")) {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				StreamUtil.copy(zis, baos);
				map.put(
						entry.getName().substring("com/hg/jpd/".length()),
						new ByteArrayInputStream(baos.toByteArray()));
			}
		}
		zis.close();
		int index = 0;
		documents.clear();
		while (map.containsKey(index + "/" + "info")) {
			// Every index scans all entry names, so the work grows with documents times entries.
			Iterator iterator = map.keySet().iterator();
			HashMap m = new HashMap();
			while (iterator.hasNext()) {
				String name = (String) iterator.next();
				if (name.startsWith(index + "/")) {
					m.put(name.substring(String.valueOf(index).length() + 1),
							map.get(name));
				}
			}
			documents.add(new Document2(m));
			index++;
		}
		// A missing "viewer.cfg" yields null, which loadConfig ignores, keeping the current
		// settings.
		loadConfig((InputStream) map.get("viewer.cfg"));
		if (documents.size() > 0) {
			setDocument((Document2) documents.get(0));
		} else {
			documents.add(new Document2("0"));
		}
		// Sent through openLink, so it reaches the page's script only when running in an applet.
		go("js:onJpdOpen();");
	}

	public int getPageWidth() {
		return document.pageWidth;
	}

	public int getPageHeight() {
		return document.pageHeight;
	}

	public int getPageCount() {
		return document.pageCount;
	}

	/**
	 * Reuses a cached canvas or creates one, and points it back at this viewer on every call.
	 */
	public Canvas canvas(int index) {
		Canvas canvas = document.getCanvas(index);
		if (canvas == null) {
			canvas = document.createCanvas(index);
		}
		canvas.viewer = this;
		return canvas;
	}

	/**
	 * The server route needs both an xdocServer parameter and a source stream in the document;
	 * otherwise saving falls back to saveAs.
	 */
	public void save() {
		String xdocServer = getAppletParam("xdocServer");
		if (xdocServer.length() > 0 && document.getSource() != null) {
			JFileChooser fc = new JFileChooser(currentPath);
			fc.setDialogTitle(Resource.getString("Save"));
			String f = getAppletParam("writeFormat");
			if (f.length() > 0) {
				String[] formats = f.split(",");
				for (int i = 0; i < formats.length; i++) {
					fc.addChoosableFileFilter(new ExtensionFilter(
							new String[] { formats[i] }));
				}
				fc.addChoosableFileFilter(new ExtensionFilter(
						new String[] { formats[0] }));
			}
			if (fc.showSaveDialog(this) == JFileChooser.APPROVE_OPTION) {
				currentPath = fc.getSelectedFile().getPath();
				String format;
				// With no dot in the name, the format is the selected filter's first extension, or
				// "xdoc" if no ExtensionFilter is selected, and that extension is appended to the
				// path.
				int index = fc.getSelectedFile().getName().indexOf(".");
				if (index >= 0) {
					format = currentPath
							.substring(currentPath.lastIndexOf(".") + 1);
				} else {
					if (fc.getSelectedFile().getName().indexOf(".") < 0
							&& fc.getFileFilter() instanceof ExtensionFilter) {
						format = ((ExtensionFilter) fc.getFileFilter()).getExtensions()[0];
					} else {
						format = "xdoc";
					}
					currentPath += "." + format;
				}
				try {
					// "xdoc" copies the raw source bytes, jpd and jar are written locally at the
					// view's current scale, and any other format is produced by POSTing the source
					// to the server and writing its response to the file.
					if (format.equals("xdoc")) {
						InputStream is = document.getSource();
						FileOutputStream fos = new FileOutputStream(currentPath);
						StreamUtil.copy(is, fos);
						is.close();
						fos.close();
					} else if (format.equals("jpd") || format.equals("jar")) {
						Point2D scale = getView().getScale();
						document.save(new FileOutputStream(currentPath), format,
								scale.getX(), scale.getY());
					} else {
						URL url = new URL(xdocServer + "/xdoc?_func=to"
								+ "&_format=" + format);
						HttpURLConnection conn = (HttpURLConnection) (url
								.openConnection());
						conn.setRequestProperty("Content-Type",
								"application/octet-stream");
						conn.setDoOutput(true);
						OutputStream os = conn.getOutputStream();
						StreamUtil.copy(document.getSource(), os);
						os.flush();
						os.close();
						InputStream is = conn.getInputStream();
						os = new FileOutputStream(currentPath);
						StreamUtil.copy(is, os);
						conn.disconnect();
						is.close();
						os.close();
					}
				} catch (Exception ex) {
					showError(ex);
				}
			}
		} else {
			saveAs();
		}
	}

	/**
	 * Runs item validation first and saves only locally, in formats chosen by extension.
	 */
	private void saveAs() {
		if (!validateItems()) {
			return;
		}
		JFileChooser fc = new JFileChooser(currentPath);
		fc.setDialogTitle(Resource.getString("Save"));
		String f = "jar,jpd,txt,htm,png,jpg,gif";
		if (document.xmlEnabled) {
			f += ",xml";
		}
		fc.setFileFilter(new ExtensionFilter(f.split(",")));
		if (fc.showSaveDialog(this) == JFileChooser.APPROVE_OPTION) {
			String name = fc.getSelectedFile().getPath();
			currentPath = name;
			String format;
			int index = fc.getSelectedFile().getName().indexOf(".");
			// Requires the dot after the first character, so ".out" or "out" is saved as jar with
			// ".jar" appended.
			if (index > 0) {
				format = name.substring(name.lastIndexOf(".") + 1);
			} else {
				format = "jar";
				name += ".jar";
			}
			// For a multi-page document, formats other than jar, jpd, txt, htm, html and xml get
			// ".zip" appended; "pages.png" with 3 pages is written to "pages.png.zip".
			if (!format.equals("jar") && !format.equals("jpd")
					&& !format.equals("txt") && !format.equals("htm")
					&& !format.equals("html") && !format.equals("xml")
					&& document.pageCount > 1) {
				name += ".zip";
			}
			try {
				Point2D scale = getView().getScale();
				document.save(new FileOutputStream(name), format, scale.getX(),
						scale.getY());
			} catch (Exception ex) {
				showError(ex);
			}
		}
	}

	/**
	 * Saves at scale 1 in both directions.
	 */
	public void save(OutputStream os, String format) throws Exception {
		save(os, format, 1, 1);
	}

	public void save(OutputStream os, String format, double scaleX,
			double scaleY) throws Exception {
		document.save(os, format, scaleX, scaleY);
	}

	public void navTo(int page, int x, int y) {
		getView().navTo(page, x, y);
	}

	public void navTo(String path[]) {
		getTocPanel().navTo(path);
	}

	/**
	 * The text is HTML in an editor pane with this viewer as hyperlink listener, so clicking a
	 * link goes through go.
	 */
	public void about() {
		StringBuffer sb = new StringBuffer();
		sb.append("<html><b>").append(Resource.getString("JPD Explorer"))
				.append(" 8.0.6</b><br>");
		sb.append("<a href=\"http://www.viewer.example\">http://www.viewer.example</a><br>");
		sb.append("<a href=\"mailto:support@viewer.example\">support@viewer.example</a></html>");
		JEditorPane dlgText = new JEditorPane();
		dlgText.setContentType("text/html");
		dlgText.addHyperlinkListener(this);
		dlgText.setEditable(false);
		dlgText.setText(sb.toString());
		JOptionPane.showMessageDialog(this, dlgText, Resource.getString("About"),
				JOptionPane.INFORMATION_MESSAGE);
	}

	/**
	 * An empty target becomes "_blank".
	 */
	private void openLink(String url, String target) {
		if (target.length() == 0) {
			target = "_blank";
		}
		if (applet != null) {
			try {
				if (url.indexOf(":") < 0) {
					String urlbase = applet.getDocumentBase().toString();
					if (url.startsWith("/")) {
						int index = urlbase.indexOf("/", 9);
						url = urlbase.substring(0, index) + url;
					} else {
						int index = urlbase.lastIndexOf("/");
						url = urlbase.substring(0, index + 1) + url;
					}
				}
				if (url.startsWith("javascript:")) {
					applet.getAppletContext().showDocument(new URL(url));
				} else {
					applet.getAppletContext()
							.showDocument(new URL(url), target);
				}
			} catch (MalformedURLException ex) {
			} catch (Throwable ex) {
				showError(ex);
			}
		} else if (!url.startsWith("javascript:")) {
			try {
				URI uri = new URI(url);
				Object dtInstance = Class.forName("java.awt.Desktop")
						.getDeclaredMethod("getDesktop").invoke(null);
				Class dt = dtInstance.getClass();
				Method m = dt.getMethod("browse",
						new Class[] { URI.class });
				m.invoke(dtInstance, new Object[] { uri });
			} catch (Throwable ex) {
				try {
					// fallback when java.awt.Desktop is unavailable; the url is
					// passed as a single argument so no shell parses it
					Runtime.getRuntime().exec(new String[] { "rundll32",
							"url.dll,FileProtocolHandler", url });
				} catch (Exception e) {
					showError(ex);
				}
			}
		}
	}

	/**
	 * An href may hold up to four newline-separated parts: URL, target, method and charset
	 * (default UTF-8). "javascript:" (11 characters) and "js:" prefixes are wrapped in a script
	 * try/catch and sent on with an empty target, and "act:" commands run the matching viewer
	 * action.
	 */
	public void go(String href) {
		if (href.length() == 0) {
			return;
		}
		String target = "";
		if (href.indexOf("javascript:") == 0) {
			openLink("javascript:try{" + href.substring(11) + "}catch(err){}",
					target);
			return;
		}
		if (href.indexOf("js:") == 0) {
			openLink("javascript:try{" + href.substring(3) + "}catch(err){}",
					target);
			return;
		}
		String[] tokens = href.split("\n");
		if (tokens[0].equals("act:print")) {
			print();
			return;
		}
		if (tokens[0].equals("act:open")) {
			open();
			return;
		}
		if (tokens[0].equals("act:save")) {
			save();
			return;
		}
		if (tokens[0].equals("act:reset")) {
			clearItemsValue();
			return;
		}

		int type = 0;// link
		String charset = "UTF-8";
		if (tokens.length > 1) {
			target = tokens[1];
		}
		if (tokens.length > 2) {
			// "get" and "post" both append the whole form query to the URL; any other method text
			// is passed to getFormQuery as a first argument.
			if (tokens[2].equals("get")) {
				type = 1;// get
			} else if (tokens[2].equals("post")) {
				type = 2;// post
			} else {
				type = 3;
			}
		}
		if (tokens.length > 3) {
			charset = tokens[3];
		}

		if (type == 0) {
			openLink(tokens[0], target);
		} else {
			if (document.validateItems()) {
				StringBuffer url = new StringBuffer(tokens[0]);
				// The check covers the whole href, not just the URL part.
				if (href.indexOf("?") < 0) {
					url.append("?");
				}
				if (type == 3) {
					url.append(document.getFormQuery(tokens[2], charset));
				} else {
					url.append(document.getFormQuery(charset));
				}
				openLink(url.toString(), target);
			}
		}
	}

	public int print(Graphics g, int page, int width, int height) {
		return print(g, page, 0, 0, width, height);
	}

	/**
	 * Narrows g to the target rectangle and scales the page into it; a 600-point-wide page printed
	 * 300 wide gets an x scale of 0.5. A PrinterException yields NO_SUCH_PAGE.
	 */
	public int print(Graphics g, int page, int x, int y, int width, int height) {
		try {
			g = g.create(x, y, width, height);
			if (width != document.pageWidth || height != document.pageHeight) {
				((Graphics2D) g).scale((double) width / document.pageWidth,
						(double) height / document.pageHeight);
			}
			return document.print(g, null, page);
		} catch (PrinterException ex) {
		}
		return Printable.NO_SUCH_PAGE;
	}

	public Item getItem(String id) {
		return document.getItem(id);
	}

	/**
	 * Only replaces an existing item: the old component is detached from its parent and the new
	 * item stored; an unknown id changes nothing, and the new component is not added to any
	 * container here.
	 */
	public void setItem(String id, Item item) {
		Item oldItem = getItem(id);
		if (oldItem != null) {
			Container parent = oldItem.getComp().getParent();
			if (parent != null) {
				parent.remove(oldItem.getComp());
			}
			document.setItem(id, item);
		}
	}

	public String getItemValue(String id) {
		return document.getItemValue(id);
	}

	public void setItemValue(String id, String value) {
		document.setItemValue(id, value); 
	}

	public Map getItemValues() {
		return document.getItemValues();
	}

	public void setItemValues(Map values) {
		document.setItemValues(values);
	}

	public void clearItemsValue() {
		document.clearItemsValue();
	}

	public boolean validateItems() {
		return document.validateItems();
	}

	public void setItemsEnable(boolean enabled) {
		document.setItemsEnable(enabled);
	}

	public void setItemEnable(String id, boolean enabled) {
		document.setItemEnable(id, enabled);
	}

	public String getXmlData() throws Exception {
		return document.getXmlData("UTF-8");
	}

	/**
	 * The string is encoded with the platform default charset before parsing.
	 */
	public void setXmlData(String data) {
		document.loadXmlData(new ByteArrayInputStream(data.getBytes()));
	}

	public void readXmlData(String url) {
		try {
			document.loadXmlData(new URL(url).openStream());
		} catch (Exception ex) {
			showError(ex);
		}
	}

	/**
	 * Shows only the exception message, which may be null.
	 */
	protected void showError(Throwable ex) {
		JOptionPane.showMessageDialog(this, ex.getMessage(), UIManager
				.getString("OptionPane.messageDialogTitle"),
				JOptionPane.ERROR_MESSAGE);
	}

	public void windowOpened(WindowEvent e) {
	}

	/**
	 * Only the full-screen frame registers this listener, so closing it moves the viewer back into
	 * the applet.
	 */
	public void windowClosing(WindowEvent e) {
		fullScreen();
	}

	public void windowClosed(WindowEvent e) {
	}

	public void windowIconified(WindowEvent e) {
	}

	public void windowDeiconified(WindowEvent e) {
	}

	public void windowActivated(WindowEvent e) {
	}

	public void windowDeactivated(WindowEvent e) {
	}

	/**
	 * Only activation clicks are acted on, not hover events.
	 */
	public void hyperlinkUpdate(HyperlinkEvent e) {
		if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
			go(e.getURL().toString());
		}
	}

	/**
	 * The state file is stateName inside the JVM temp directory. Its canonical path must stay
	 * under the canonical temp directory, so a stateName such as "../x" throws
	 * IllegalArgumentException, which readState and writeState absorb by skipping state.
	 */
	private File getStateFile() {
		String tmpDir = System.getProperty("java.io.tmpdir");
		if (!tmpDir.endsWith("/") && !tmpDir.endsWith("\\")) {
			tmpDir += "/";
		}
		String path = tmpDir + document.stateName;
		File file = new File(path);
		try {
			String base = new File(tmpDir).getCanonicalPath();
			if (!base.endsWith(File.separator)) {
				base += File.separator;
			}
			if (!file.getCanonicalPath().startsWith(base)) {
				throw new IllegalArgumentException(document.stateName);
			}
		} catch (IOException ex) {
			throw new IllegalArgumentException(ex.getMessage());
		}
		return file;
	}

	/**
	 * Loads the binary settings if the file exists and, for documents with form data, an adjacent
	 * ".xml" file; any error leaves the current state in place.
	 */
	public void readState() {
		try {
			File f = getStateFile();
			if (f.exists()) {
				InputStream in = new FileInputStream(f);
				try {
					loadConfig(in);
				} finally {
					in.close();
				}
			}
			if (document.xmlEnabled) {
				File fx = new File(f.getPath() + ".xml");
				if (fx.exists()) {
					InputStream xin = new FileInputStream(fx);
					try {
						document.loadXmlData(xin);
					} finally {
						xin.close();
					}
				}
			}
		} catch (Throwable t) {
		}
	}

	/**
	 * Field order must match loadConfig. The divider location is refreshed from the live split
	 * pane before writing, and form data goes to the adjacent ".xml" file when the document
	 * supports it; any failure is ignored.
	 */
	public void writeState() {
		try {
			File f = getStateFile();
			DataOutputStream out = new DataOutputStream(new FileOutputStream(f));
			out.writeInt(viewType);
			out.writeBoolean(getView().isBarVisible());
			out.writeBoolean(getView().isNavVisible());
			out.writeBoolean(slideFitWidth);
			out.writeBoolean(slideFitHeight);
			if (viewType == TYPE_DOC) {
				out.writeInt(((ViewerPanel) getView()).getScalePercent());
			} else {
				out.writeInt(0);
			}
			int[] i = getView().getPosition();
			for (int j = 0; j < 3; j++) {
				out.writeInt(i[j]);
			}
			if (splitPane != null) {
				dividerLocation = splitPane.getDividerLocation();
			}
			out.writeInt(dividerLocation);
			out.close();
			if (document.xmlEnabled) {
				File fx = new File(f.getPath() + ".xml");
				document.save(new FileOutputStream(fx), "xml", 1, 1);
			}
		} catch (Throwable t) {
		}
	}
}
