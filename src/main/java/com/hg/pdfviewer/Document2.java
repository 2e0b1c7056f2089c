/*
 * Holds one jpd document entirely in memory. The constructors read every available entry into a
 * name-to-bytes map, then init parses the info properties, sizes the page and image arrays,
 * creates a Page per index and reads meta.xml into the outline tree, the pages' links and tips,
 * and the form items. Page images are decoded lazily by getImage, while print and save render
 * pages through Page.render after prepareGraphics applies the static correct and antialias flags.
 * Form items are looked up by name in list order and serialised as XML data or as a URL query.
 */
package com.hg.pdfviewer;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.hg.util.StreamUtil;
import com.ralritia.DocLoader;
import com.ralritia.DocumentIO;

/**
 * 阅读器中的一个文档,由jpd的条目组成:info(页数pages、页面大小width/height(1/72英寸)和标题title)、
 * 文档源source.xdoc、各页图片n.png(从1起)及meta.xml(页面图片上的目录、链接、提示和表单项)
 */
public class Document2 implements Printable {
	/** 图像校正(插值)和抗锯齿,由视图的菜单项设置 */
	public static boolean correct = true;
	public static boolean antialias = true;

	/** 状态文件名(临时目录下),为空时不保存状态 */
	public String stateName = "";
	/**
	 * title, the page size and pageCount come from info and fall back to "" or 0 when it is
	 * missing.
	 */
	public String title = "";
	public int pageWidth;
	public int pageHeight;
	public int pageCount;
	public boolean xmlEnabled = false;
	/**
	 * Both flags are set together in init, true exactly when meta.xml yielded at least one form
	 * item.
	 */
	public boolean hasItems = false;
	/** 目录树,节点的对象为Destination */
	public DefaultMutableTreeNode outline = new DefaultMutableTreeNode();
	/** 命名位置:名称到Destination */
	public HashMap destinations = new HashMap();
	/**
	 * Entry name to its full bytes; save writes these same bytes back out.
	 */
	private HashMap entries = new HashMap();
	private Page[] pages;
	/**
	 * One slot per page, null until getImage first decodes that page.
	 */
	private BufferedImage[] images;
	ArrayList items = new ArrayList();
	/**
	 * Canvases keyed by Integer page index.
	 */
	private HashMap canvases = new HashMap();

	/**
	 * 阅读器包中的第index个文档(Resource所在包下的index/目录),没有时为空文档
	 */
	public Document2(String index) {
		String[] names = { "info", "source.xdoc", "meta.xml" };
		for (int i = 0; i < names.length; i++) {
			// Missing resources give null streams, which putEntry skips.
			putEntry(names[i], Resource.class.getResourceAsStream(index + "/" + names[i]));
		}
		// pageCount() reads pages from the info entry stored just above, so info must go in before
		// this loop; e.g. pages=3 loads 1.png, 2.png and 3.png.
		for (int i = 1; i <= pageCount(); i++) {
			putEntry(i + ".png", Resource.class.getResourceAsStream(index + "/" + i + ".png"));
		}
		init();
	}

	/**
	 * 由条目名(去掉文档目录)到内容的表建立文档
	 */
	public Document2(HashMap map) {
		// Map keys become entry names unchanged, and init runs only after every entry is stored.
		for (Iterator it = map.keySet().iterator(); it.hasNext();) {
			String name = (String) it.next();
			putEntry(name, (InputStream) map.get(name));
		}
		init();
	}

	private void putEntry(String name, InputStream in) {
		// A null stream is skipped, and any failure while copying leaves the entry absent.
		if (in != null) {
			try {
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				StreamUtil.copy(in, bos);
				in.close();
				entries.put(name, bos.toByteArray());
			} catch (Exception e) {
			}
		}
	}

	private Properties info() {
		Properties info = new Properties();
		try {
			// When info is absent or unreadable the exception is swallowed and an empty Properties
			// is returned, so every value falls back to its default.
			info.load(new InputStreamReader(new ByteArrayInputStream((byte[]) entries.get("info")), "UTF-8"));
		} catch (Exception e) {
		}
		return info;
	}

	private int pageCount() {
		// A non-numeric pages value throws NumberFormatException, which is not caught here and so
		// propagates out of the constructor.
		return Integer.parseInt(info().getProperty("pages", "0").trim());
	}

	private void init() {
		Properties info = info();
		pageCount = pageCount();
		pageWidth = Integer.parseInt(info.getProperty("width", "0").trim());
		pageHeight = Integer.parseInt(info.getProperty("height", "0").trim());
		title = info.getProperty("title", "");
		if (entries.containsKey("info")) {
			// Combines both hashes as hash(info) * 31 + hash(source); e.g. hashes 1 and 2 give 33,
			// written as jpd21.state. A missing source.xdoc hashes to 0, and int overflow wraps,
			// giving 8 hex digits with no minus sign.
			stateName = "jpd" + Integer.toHexString(Arrays.hashCode((byte[]) entries.get("info")) * 31
					+ Arrays.hashCode((byte[]) entries.get("source.xdoc"))) + ".state";
		}
		// The arrays are sized from pageCount, so getPage and getImage throw
		// ArrayIndexOutOfBoundsException outside 0..pageCount-1.
		pages = new Page[pageCount];
		images = new BufferedImage[pageCount];
		for (int i = 0; i < pageCount; i++) {
			pages[i] = new Page(this, i);
		}
		try {
			// A malformed meta.xml stops reading at the failure; the outline, links, tips and
			// items read before it remain.
			readMeta();
		} catch (Exception e) {
		}
		// Both flags follow whether any form item was read.
		hasItems = items.size() > 0;
		xmlEnabled = hasItems;
	}

	/**
	 * meta.xml的坐标是页面图片的像素,换算为页面单位
	 */
	private void readMeta() throws Exception {
		byte[] b = (byte[]) entries.get("meta.xml");
		if (b == null) {
			return;
		}
		Element meta = xmlFactory().newDocumentBuilder().parse(new ByteArrayInputStream(b))
				.getDocumentElement();
		Element size = (Element) meta.getElementsByTagName("page").item(0);
		// Pixel-to-unit factors; e.g. pageWidth 595 and a meta page width of 1190 give fx 0.5, so
		// x = 200 px becomes 100 units.
		double fx = pageWidth / Double.parseDouble(size.getAttribute("width"));
		double fy = pageHeight / Double.parseDouble(size.getAttribute("height"));
		NodeList list = meta.getElementsByTagName("outline");
		if (list.getLength() > 0) {
			readOutline((Element) list.item(0), outline, fy);
		}
		String[] kinds = { "href", "toolTip", "input" };
		for (int k = 0; k < kinds.length; k++) {
			list = meta.getElementsByTagName(kinds[k]);
			for (int i = 0; i < list.getLength(); i++) {
				Element e = (Element) list.item(i);
				// page is 1-based in meta.xml; entries outside 1..pageCount are skipped.
				int page = Integer.parseInt(e.getAttribute("page")) - 1;
				if (page < 0 || page >= pageCount) {
					continue;
				}
				Rectangle2D r = new Rectangle2D.Double(number(e, "x") * fx, number(e, "y") * fy, number(e, "width") * fx,
						number(e, "height") * fy);
				if (k == 0) {
					// A link stores {text, rectangle}, with each literal backslash-n pair in the
					// text turned into a newline.
					pages[page].links.add(new Object[] { e.getAttribute("text").replace("\\n", "\n"), r });
				} else if (k == 1) {
					pages[page].tips.add(new Object[] { e.getAttribute("text"), r });
				} else if (!e.getAttribute("type").equals("button")) {
					// 按钮由其链接区域响应
					items.add(new Item(e.getAttribute("name"), e.getAttribute("type"), page, r.getBounds(),
							e.getAttribute("value").replace("\\n", "\n"), e.getAttribute("options").replace("\\n", "\n")));
				}
			}
		}
	}

	private static double number(Element e, String name) {
		return Double.parseDouble(e.getAttribute(name));
	}

	/**
	 * 目录节点的page从1起,属性x是标题在页中的纵向位置
	 */
	private static void readOutline(Element e, DefaultMutableTreeNode parent, double fy) {
		NodeList list = e.getChildNodes();
		for (int i = 0; i < list.getLength(); i++) {
			// Only element children become nodes, so whitespace text is skipped; the recursion
			// makes the tree's nesting mirror the XML.
			if (list.item(i) instanceof Element) {
				Element n = (Element) list.item(i);
				DefaultMutableTreeNode node = new DefaultMutableTreeNode(new Destination(n.getAttribute("label"),
						Integer.parseInt(n.getAttribute("page")) - 1, 0, (int) (number(n, "x") * fy)));
				parent.add(node);
				readOutline(n, node, fy);
			}
		}
	}

	BufferedImage getImage(int index) {
		// The image is decoded once and cached; a failed or null decode leaves the slot null, so a
		// later call tries again.
		if (images[index] == null) {
			try {
				images[index] = ImageIO.read(new ByteArrayInputStream((byte[]) entries.get((index + 1) + ".png")));
			} catch (Exception e) {
			}
		}
		return images[index];
	}

	public Page getPage(int index) {
		return pages[index];
	}

	public InputStream getSource() {
		byte[] b = (byte[]) entries.get("source.xdoc");
		return b == null ? null : new ByteArrayInputStream(b);
	}

	public Canvas getCanvas(int index) {
		// null until createCanvas has been called for that index.
		return (Canvas) canvases.get(new Integer(index));
	}

	public Canvas createCanvas(int index) {
		Canvas canvas = new Canvas();
		// Any earlier canvas for the same index is replaced.
		canvases.put(new Integer(index), canvas);
		return canvas;
	}

	public static void prepareGraphics(Graphics2D g) {
		// The static flags are read at call time, so a toggle takes effect on the next paint or
		// save.
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, antialias ? RenderingHints.VALUE_ANTIALIAS_ON
				: RenderingHints.VALUE_ANTIALIAS_OFF);
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, correct ? RenderingHints.VALUE_INTERPOLATION_BICUBIC
				: RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
	}

	public int print(Graphics g, PageFormat pf, int page) throws PrinterException {
		// page is 0-based; returning NO_SUCH_PAGE at pageCount ends the print job.
		if (page >= pageCount) {
			return NO_SUCH_PAGE;
		}
		// Drawing on a copy keeps the translation and rendering hints off the caller's Graphics;
		// the copy is disposed afterwards.
		Graphics2D g2 = (Graphics2D) g.create();
		if (pf != null) {
			// With a null PageFormat the page is drawn at the origin.
			g2.translate(pf.getImageableX(), pf.getImageableY());
		}
		prepareGraphics(g2);
		pages[page].render(g2, true);
		g2.dispose();
		return PAGE_EXISTS;
	}

	/**
	 * 保存为jar/jpd(jar带阅读器)、xml(表单数据)、txt/htm(由文档源转换)或图片格式(按比例绘制各页,多页时为zip)
	 */
	public void save(OutputStream os, String format, double scaleX, double scaleY) throws Exception {
		if (format.equals("jar") || format.equals("jpd")) {
			Manifest mf = new Manifest();
			mf.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
			if (format.equals("jar")) {
				// Only jar gets a Main-Class and the viewer classes, so it runs on its own; jpd
				// holds just the document entries.
				mf.getMainAttributes().put(Attributes.Name.MAIN_CLASS, JpdFrame.class.getName());
			}
			JarOutputStream jos = new JarOutputStream(os, mf);
			if (format.equals("jar")) {
				JpdFrame.addViewer(jos);
			}
			for (Iterator it = entries.keySet().iterator(); it.hasNext();) {
				String name = (String) it.next();
				// Every entry is written unchanged under the com/hg/jpd/0/ directory.
				jos.putNextEntry(new ZipEntry("com/hg/jpd/0/" + name));
				jos.write((byte[]) entries.get(name));
			}
			jos.close();
		} else if (format.equals("xml")) {
			// Only form data is written, not page content.
			os.write(getXmlData("UTF-8").getBytes("UTF-8"));
			os.close();
		} else if (format.equals("txt") || format.equals("htm") || format.equals("html")) {
			// 由文档源转换,需要文档套件;单独运行的jar中没有时报错
			try {
				DocumentIO.writeStreamAs(DocLoader.readXdoc(getSource()), os, format);
			} catch (LinkageError e) {
				throw new Exception(e.toString());
			} finally {
				os.close();
			}
		} else {
			// Any other format is used as an ImageIO format name. More than one page goes into a
			// zip with entries 1.format, 2.format and so on, a single page goes straight to os,
			// and zero pages just close os.
			ZipOutputStream zos = pageCount > 1 ? new ZipOutputStream(os) : null;
			for (int i = 0; i < pageCount; i++) {
				// Pixel size is the page size times the scale, at least 1; e.g. 595 x 842 at scale
				// 2 gives 1190 x 1684.
				BufferedImage image = new BufferedImage(Math.max(1, (int) (pageWidth * scaleX)),
						Math.max(1, (int) (pageHeight * scaleY)), BufferedImage.TYPE_INT_RGB);
				Graphics2D g = image.createGraphics();
				// A TYPE_INT_RGB image starts black, so the page is drawn on an explicit white
				// background.
				g.setColor(Color.WHITE);
				g.fillRect(0, 0, image.getWidth(), image.getHeight());
				g.scale(scaleX, scaleY);
				prepareGraphics(g);
				pages[i].render(g, true);
				g.dispose();
				if (zos != null) {
					zos.putNextEntry(new ZipEntry((i + 1) + "." + format));
				}
				// ImageIO.write writes nothing and returns false when no writer exists for the
				// format name.
				ImageIO.write(image, format, zos != null ? zos : os);
			}
			(zos != null ? zos : os).close();
		}
	}

	public Item getItem(String name) {
		for (int i = 0; i < items.size(); i++) {
			// The first item with the name wins, so later items sharing a name cannot be found by
			// name.
			if (((Item) items.get(i)).name.equals(name)) {
				return (Item) items.get(i);
			}
		}
		return null;
	}

	public void setItem(String name, Item item) {
		Item old = getItem(name);
		if (old != null) {
			// The item is replaced in place, keeping list order; an unknown name is ignored.
			items.set(items.indexOf(old), item);
		}
	}

	public ArrayList getPageItems(int page, boolean visible) {
		ArrayList list = new ArrayList();
		for (int i = 0; i < items.size(); i++) {
			// Items on the 0-based page, in list order.
			if (((Item) items.get(i)).page == page) {
				list.add(items.get(i));
			}
		}
		return list;
	}

	public String getItemValue(String name) {
		Item item = getItem(name);
		return item == null ? null : item.getValue();
	}

	public void setItemValue(String name, String value) {
		Item item = getItem(name);
		if (item != null) {
			item.setValue(value);
		}
	}

	public Map getItemValues() {
		HashMap m = new HashMap();
		for (int i = 0; i < items.size(); i++) {
			// With duplicate names the later item's value overwrites the earlier one in the map.
			m.put(((Item) items.get(i)).name, ((Item) items.get(i)).getValue());
		}
		return m;
	}

	public void setItemValues(Map values) {
		for (Iterator it = values.keySet().iterator(); it.hasNext();) {
			String name = (String) it.next();
			// Values are turned into text with String.valueOf, so a null value is stored as
			// "null".
			setItemValue(name, String.valueOf(values.get(name)));
		}
	}

	public void clearItemsValue() {
		for (int i = 0; i < items.size(); i++) {
			((Item) items.get(i)).setValue("");
		}
	}

	public boolean validateItems() {
		return true;
	}

	public void setItemsEnable(boolean enabled) {
		for (int i = 0; i < items.size(); i++) {
			((Item) items.get(i)).setEnabled(enabled);
		}
	}

	public void setItemEnable(String name, boolean enabled) {
		Item item = getItem(name);
		if (item != null) {
			item.setEnabled(enabled);
		}
	}

	/**
	 * 表单数据:&lt;data&gt;下每项一个&lt;item name="名称"&gt;值&lt;/item&gt;
	 */
	public String getXmlData(String charset) throws Exception {
		StringBuffer sb = new StringBuffer("<?xml version=\"1.0\" encoding=\"" + charset + "\"?>\n<data>\n");
		for (int i = 0; i < items.size(); i++) {
			Item item = (Item) items.get(i);
			// Name and value are both escaped, e.g. a<b becomes a&lt;b.
			sb.append("<item name=\"").append(escape(item.name)).append("\">").append(escape(item.getValue()))
					.append("</item>\n");
		}
		return sb.append("</data>\n").toString();
	}

	private static String escape(String s) {
		// & is replaced first so the entities produced by the later replacements are not escaped a
		// second time.
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static DocumentBuilderFactory xmlFactory() throws Exception {
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		// External entities, external DTD loading, XInclude and entity expansion are turned off,
		// so parsing reads only the bytes given.
		f.setFeature("http://xml.org/sax/features/external-general-entities", false);
		f.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		f.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		f.setXIncludeAware(false);
		f.setExpandEntityReferences(false);
		return f;
	}

	public void loadXmlData(InputStream is) {
		try {
			NodeList list = xmlFactory().newDocumentBuilder().parse(is)
					.getElementsByTagName("item");
			for (int i = 0; i < list.getLength(); i++) {
				Element e = (Element) list.item(i);
				setItemValue(e.getAttribute("name"), e.getTextContent());
			}
		} catch (Exception e) {
		}
	}

	public String getFormQuery(String charset) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < items.size(); i++) {
			Item item = (Item) items.get(i);
			try {
				// URLEncoder form encoding, e.g. items a = "x y" and b = "1" give a=x+y&b=1.
				sb.append(i > 0 ? "&" : "").append(URLEncoder.encode(item.name, charset)).append('=')
						.append(URLEncoder.encode(item.getValue(), charset));
			} catch (UnsupportedEncodingException e) {
				// With an unsupported charset the name and value are appended without encoding.
				sb.append(i > 0 ? "&" : "").append(item.name).append('=').append(item.getValue());
			}
		}
		return sb.toString();
	}

	public String getFormQuery(String method, String charset) {
		return getFormQuery(charset);
	}
}
