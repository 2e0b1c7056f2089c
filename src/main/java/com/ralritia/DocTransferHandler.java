/*
 * Handles drag-and-drop and clipboard transfers for a document library list. Export turns the
 * selected shapes into XML strings and remembers the source records, so a MOVE can delete them
 * once the drop finishes. Import goes through the offered flavors in up to four passes: internal
 * shape XML and file lists, then a URL, then HTML or RTF, then plain text or an image. Each later
 * pass runs only if the earlier ones imported nothing, and the result is inserted at the selected
 * index. clipboardItems links createTransferable to exportDone, and the static lastPasteChoice is
 * shared by every instance.
 */
package com.ralritia;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.JComponent;
import javax.swing.TransferHandler;

import com.hg.swing.Dialogs;
import com.hg.swing.FlavorTransferable;
import com.hg.util.FileLauncher;
import com.hg.util.FileOutput;
import com.hg.util.SysMgr;

public class DocTransferHandler extends TransferHandler {

	/**
	 * Records captured by the latest createTransferable, removed from the panel on a MOVE; reset
	 * to null by every exportDone.
	 */
	private List clipboardItems = null;
	/**
	 * Static, so the option preselected in the paste dialog carries over between handler
	 * instances; starts at the first option.
	 */
	private static int lastPasteChoice = 0;

	// the component sits three levels below its panel
	private DocLibraryPanel getDocument(JComponent c) {
		return (DocLibraryPanel)c.getParent().getParent().getParent();
	}

	/**
	 * Returns null when nothing is selected, so no transfer starts. Otherwise it offers a String[]
	 * with one XML string per selected index, in index order, plus their concatenation as plain
	 * text. For example, a selection {2, 5} yields {xml2, xml5} and "xml2xml5".
	 */
	protected Transferable createTransferable(JComponent c) {
		DocLibraryPanel ppt = getDocument(c);
		int[] i = ppt.getSelectedIndices(false);
		if (i.length > 0) {
			String[] xml = new String[i.length];
			StringBuffer buf = new StringBuffer();
			// A fresh list replaces the previous one, so only the most recent export can be
			// deleted by exportDone.
			clipboardItems = new ArrayList();
			for (int a = 0; a < i.length; a++) {
				Object rec = ppt.shapes.get(i[a]);
				clipboardItems.add(rec);
				xml[a] = (String)ppt.shapeXml(i[a]);
				buf.append(xml[a]);
			}
			return new FlavorTransferable(new Object[] { xml, buf.toString() }, new DataFlavor[] { DragUtil.mRectXmlFlavor, DataFlavor.stringFlavor });
		}
		return null;
	}

	public int getSourceActions(JComponent c) {
		return COPY_OR_MOVE;
	}

	/**
	 * Custom flavors match by object identity, while file lists and strings match by MIME type.
	 * URL, HTML, RTF and image flavors, which importData also reads, don't by themselves make this
	 * return true.
	 */
	public boolean canImport(JComponent c, DataFlavor[] flavors) {
		DataFlavor stringFlavor = java.awt.datatransfer.DataFlavor.stringFlavor;
		for (int i = 0; i < flavors.length; i++) {
			if (flavors[i] == DragUtil.mRectXmlFlavor || flavors[i] == DragUtil.sRectXmlFlavor || flavors[i] == DragUtil.slideFlavor
					|| flavors[i] == DragUtil.sRectXmlTxtFlavor
					|| flavors[i].isMimeTypeEqual(DataFlavor.javaFileListFlavor)
					|| flavors[i].isMimeTypeEqual(stringFlavor)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * On MOVE, removes the captured records from the panel, then saves and refreshes. The list is
	 * cleared for every action, including COPY, so a stale selection can't be removed later.
	 */
	protected void exportDone(JComponent c, Transferable data, int action) {
		if (action == MOVE) {
			DocLibraryPanel ppt = getDocument(c);
			if (clipboardItems != null) {
				for (int i = 0; i < clipboardItems.size(); i++) {
					ppt.shapes.remove(clipboardItems.get(i));
				}
				ppt.saveDoc();
				ppt.refreshList();
			}
		}
		clipboardItems = null;
	}

	/**
	 * Shows six options with the last choice preselected, and a result of -1 leaves the remembered
	 * choice unchanged. Callers act on the index as follows: 0 links by path; 5 links the same way
	 * and adds the "__template" param; 1 embeds a loaded copy; 2 inserts the content; 3 calls
	 * importDoc; 4 calls insertLibrary. Any other value does nothing.
	 */
	public static int choosePasteAction(DocLibraryPanel ppt, String text) {
		int result = Dialogs.chooseOption(ppt, "粘贴:" + text, new String[] { "链接子文档", "内置子文档", "内容", "导入", "打开", "模板" }, lastPasteChoice);
		if (result != -1) {
			lastPasteChoice = result;
		}
		return result;
	}

	public boolean importData(JComponent c, Transferable t) {
		boolean imported = false;
		DocLibraryPanel ppt = getDocument(c);
		DataFlavor[] flavors = t.getTransferDataFlavors();
		// With no selection, items are inserted at the top of the list.
		int pos = ppt.getSelectedIndex(false);
		if (pos < 0) {
			pos = 0;
		}
		// The first pass stops at the first matching flavor. imported is set even when reading
		// fails, because the catch is empty, so the later passes are skipped.
		for (int i = 0; i < flavors.length; i++) {
			if (flavors[i] == DragUtil.mRectXmlFlavor || flavors[i] == DragUtil.slideFlavor) {
				try {
					String[] data = (String[])t.getTransferData(flavors[i]);
					for (int d = 0; d < data.length; d++) {
						// Items go to consecutive positions to keep their order; with pos 3 and
						// two strings, they land at 3 and 4.
						ppt.insertShape(pos + d, DocFormats.findGroup(ppt.doc, data[d]));
					}
				}
				catch (Exception e1) {}
				imported = true;
				break;
			}
			else if (flavors[i] == DragUtil.sRectXmlFlavor) {
				try {
					Block element = null;
					element = DocFormats.findGroup(ppt.doc, (String)t.getTransferData(flavors[i]));
					if (element != null) {
						// A wrapper holding only one GroupShape is unwrapped, so the inner group
						// is inserted instead of a group nested in a group.
						if (element.children.size() == 1 && element.children.get(0) instanceof GroupShape) {
							element = (GroupShape)element.children.get(0);
						}
						ppt.insertShape(pos, element);
					}
				}
				catch (Exception err) {}
				imported = true;
				break;
			}
			else if (flavors[i] == DragUtil.sRectXmlTxtFlavor) {
				try {
					Block element = null;
					element = DocFormats.findGroup(ppt.doc, (String)t.getTransferData(flavors[i]));
					if (element != null) {
						element.autoSize();
						ppt.insertShape(pos, element);
					}
				}
				catch (Exception err) {}
				imported = true;
				break;
			}
			else if (flavors[i].isMimeTypeEqual(DataFlavor.javaFileListFlavor)) {
				try {
					java.util.List l = (java.util.List)t.getTransferData(flavors[i]);
					importFiles(l, ppt, pos);
				}
				catch (Exception e2) {}
				imported = true;
				break;
			}
		}
		if (!imported) {
			for (int i = 0; i < flavors.length; i++) {
				// The URL pass needs this exact MIME string. file: URLs are converted to a File
				// and go through the same path as dropped files.
				if (flavors[i].getMimeType().equals("application/x-java-url; class=java.net.URL")) {
					try {
						URL url = (URL)t.getTransferData(flavors[i]);
						if (url.getProtocol().equals("file")) {
							List fileList = new ArrayList();
							fileList.add(new File(DocUtils.urlToPath(url)));
							importFiles(fileList, ppt, pos);
							imported = true;
							break;
						}
						FileOutput fo = new FileOutput(url.toString());
						// The stream is opened before the format is checked and is closed in the
						// finally block whatever option runs. Options 3 and 4 reread the source by
						// path.
						InputStream in = fo.getInputStream();
						try {
						String format = fo.getFormat();
						if (DocFormats.isDocFormat(format)) {
							int r = choosePasteAction(ppt, fo.path);
							if (r == 0 || r == 5) {
								EmbedDocShape doc = new EmbedDocShape(ppt.doc);
								doc.targetType = "content";
								doc.url = fo.path;
								if (r == 5) {
									doc.param = "__template";
								}
								ppt.insertShape(pos, doc);
							}
							else if (r == 1) {
								EmbedDocShape doc = new EmbedDocShape(ppt.doc);
								doc.targetType = "content";
								doc.srcDoc = DocumentIO.readStreamAs(in, fo.getFormat(), fo.path);
								ppt.insertShape(pos, doc);
							}
							else if (r == 2) {
								XDoc d = DocumentIO.readStreamAs(in, fo.getFormat(), fo.path);
								importDocument(d, ppt, pos);
							}
							else if (r == 3) {
								ppt.importDoc(fo.path);
							}
							else if (r == 4) {
								ppt.insertLibrary(fo.path);
							}
						}
						else {
							// When ImageIO has no reader for the format, the path is inserted as
							// an autosized text block.
							Iterator it = ImageIO.getImageReadersByFormatName(format);
							if (it.hasNext()) {
								BufferedImage image = ImageIO.read(in);
								ppt.insertShape(pos, createImageShape(ppt.doc, image, ""));
							}
							else {
								GroupShape element = new GroupShape(ppt.doc);
								element.id = "__blank";
								element.parent = null;
								GroupShape.setText(element, fo.path);
								element.sizeMode = "autosize";
								element.autoSize();
								ppt.insertShape(pos, element);
							}
						}
						}
						finally {
							try {
								in.close();
							}
							catch (Exception e) {}
						}
						imported = true;
						break;
					}
					catch (Throwable err) {
						break;
					}
				}
			}
		}
		if (!imported) {
			for (int i = 0; i < flavors.length; i++) {
				// HTML is read only through a Reader and RTF only through an InputStream. A parse
				// failure breaks out of the loop, so the remaining flavors of this pass aren't
				// tried.
				if (!imported && flavors[i].getMimeType().startsWith("text/html")) {
					if (flavors[i].getRepresentationClass().equals(Reader.class)) {
						try {
							Reader r = (Reader)t.getTransferData(flavors[i]);
							XDoc doc = HtmlImporter.parse(r);
							importDocument(doc, ppt, pos);
							imported = true;
							break;
						}
						catch (Throwable e1) {
							break;
						}
					}
				}
				if (!imported && flavors[i].getMimeType().startsWith("text/rtf")) {
					if (flavors[i].getRepresentationClass().equals(InputStream.class)) {
						try {
							InputStream in = (InputStream)t.getTransferData(flavors[i]);
							XDoc doc = RtfReader.read(in);
							importDocument(doc, ppt, pos);
							imported = true;
							break;
						}
						catch (Throwable e1) {
							break;
						}
					}
				}
			}
		}
		if (!imported) {
			for (int i = 0; i < flavors.length; i++) {
				if (flavors[i].isMimeTypeEqual(DataFlavor.stringFlavor)) {
					try {
						String str = t.getTransferData(flavors[i]).toString().trim();
						// On Linux, a non-null result from DocUtils.parseFileList makes the text
						// be treated as a list of files.
						if (SysMgr.getProperty("os.name", "").toLowerCase().indexOf("linux") != -1) {
							List fileList = DocUtils.parseFileList(str);
							if (fileList != null) {
								importFiles(fileList, ppt, pos);
								imported = true;
								break;
							}
						}
						if (str.startsWith("<html") || str.startsWith("<!DOCTYPE html")) {
							importDocument(HtmlImporter.parse(new StringReader(str)), ppt, pos);
						}
						else if (str.startsWith("<") && str.endsWith(">")) {
							// The text is wrapped in <rect> so that several sibling elements parse
							// as children of one group. Each child is then inserted at consecutive
							// positions.
							ArrayList v = DocFormats.findGroup(ppt.doc, "<rect>" + str + "</rect>").children;
							for (int a = 0; a < v.size(); a++) {
								ppt.insertShape(pos + a, (Block)v.get(a));
							}
						}
						else {
							GroupShape element = new GroupShape(ppt.doc);
							element.id = "__blank";
							element.parent = null;
							GroupShape.setText(element, str);
							element.sizeMode = "autosize";
							element.autoSize();
							ppt.insertShape(pos, element);
						}
					}
					catch (Exception e) {
					}
					imported = true;
					break;
				}
				// Whichever comes first in the flavor array, text or image, is the only one used.
				if (!imported && flavors[i].isMimeTypeEqual(DataFlavor.imageFlavor)) {
					try {
						BufferedImage image = (BufferedImage)t.getTransferData(flavors[i]);
						ppt.insertShape(pos, createImageShape(ppt.doc, image, ""));
					}
					catch (Exception ex) {
					}
					imported = true;
					break;
				}
			}
		}
		if (imported) {
			ppt.refreshList();
			ppt.saveDoc();
		}
		return imported;
	}

	/**
	 * pos advances once per file, even for a file that is neither a document nor a readable image,
	 * or whose dialog was cancelled. Files a.doc and b.png dropped at 0 land at 0 and 1.
	 */
	private void importFiles(List fileList, DocLibraryPanel ppt, int pos) throws Exception {
		for (int j = 0; j < fileList.size(); j++) {
			File file = (File)fileList.get(j);
			String fileName = FileLauncher.getExtension(file.getName());
			if (DocFormats.isDocFormat(fileName)) {
				int r = choosePasteAction(ppt, file.getName());
				if (r == 0 || r == 5) {
					EmbedDocShape doc = new EmbedDocShape(ppt.doc);
					doc.targetType = "content";
					// The title is the file name up to its last dot.
					doc.title = file.getName().substring(0, file.getName().lastIndexOf("."));
					doc.url = file.getPath();
					if (r == 5) {
						doc.param = "__template";
					}
					ppt.insertShape(pos, doc);
				}
				else if (r == 1) {
					EmbedDocShape doc = new EmbedDocShape(ppt.doc);
					doc.targetType = "content";
					doc.title = file.getName().substring(0, file.getName().lastIndexOf("."));
					doc.srcDoc = DocFormats.load(file.getPath(), "");
					ppt.insertShape(pos, doc);
				}
				else if (r == 2) {
					// Unlike importDocument, this group keeps its default id and size mode and
					// isn't autosized.
					GroupShape group = new GroupShape(ppt.doc);
					XDoc d = DocFormats.load(file.getPath(), "");
					group.children.addAll(d.paraList);
					group.children.addAll(d.shapeList);
					ppt.insertShape(pos, group);
				}
				else if (r == 3) {
					ppt.importDoc(file.getPath());
				}
				else if (r == 4) {
					ppt.insertLibrary(file.getPath());
				}
			}
			else {
				Iterator it = ImageIO.getImageReadersByFormatName(fileName);
				if (it.hasNext()) {
					BufferedImage img = ImageIO.read(file);
					ppt.insertShape(pos, createImageShape(ppt.doc, img, file.getName().substring(0, file.getName().lastIndexOf("."))));
				}
			}
			pos++;
		}
	}

	/**
	 * Wraps paragraphs, then shapes, in one autosized group with id "__blank" and no parent, so a
	 * whole document becomes a single list entry.
	 */
	private void importDocument(XDoc d, DocLibraryPanel ppt, int pos) {
		GroupShape element = new GroupShape(ppt.doc);
		element.id = "__blank";
		element.parent = null;
		element.children.addAll(d.paraList);
		element.children.addAll(d.shapeList);
		element.sizeMode = "autosize";
		element.autoSize();
		ppt.insertShape(pos, element);
	}

	/**
	 * The shape takes the image's pixel width and height. An empty name keeps the ImageBox's
	 * default id.
	 */
	public static Block createImageShape(XDoc doc, BufferedImage image, String name) {
		ImageBox element = new ImageBox(doc);
		element.src = GraphicsSetup.toImageData(image);
		if (name.length() > 0) {
			element.id = name;
		}
		element.width = image.getWidth();
		element.height = image.getHeight();
		return element;
	}
}
