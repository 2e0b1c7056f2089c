/*
 * Moves documents between their in-memory form and byte streams or files, picking a writer or
 * reader from a format string. Writing goes from writeFile or writeFileWithOptions through
 * formatFromName to writeNamedFile, which opens the file and hands off to writeStreamWithOptions.
 * That dispatcher tries registered writable formats, then paintable formats, then a fixed chain of
 * format names, and finally ImageIO writers or plain text. A format ending in ".zip" holds the
 * whole document plus per-page output, and the page loops gather hot areas that writeMetaXml
 * stores as meta.xml. Reading runs through readStreamAs, which splits an optional ",charset"
 * suffix off the format and picks an importer.
 */
package com.ralritia;

import com.hg.swing.ToolTipArea;
import com.hg.util.DateFormats;
import com.hg.util.HgException;
import com.hg.util.LibraryLoader;
import com.hg.util.MapUtil;
import com.hg.util.StreamUtil;
import com.hg.util.StringUtil;
import com.hg.xdoc.PaintableFormat;
import com.hg.xdoc.ReadableFormat;
import com.hg.xdoc.WriteableFormat;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.XMLWriter;

/**
 * 读取或写入文档
 */
public class DocumentIO
{

	/**
	 * 根据文件名获取格式
	 * 
	 * @param filename String 文件名
	 * @return String xdoc、gif、png、jpg等
	 */
	public static String formatFromName(String filename)
	{
		// Default when there is no usable extension, e.g. "report" gives "xdoc".
		String format = "xdoc";
		int p = filename.lastIndexOf(".");
		// The test is p > 0, not p >= 0, so a name with a leading dot such as ".profile" has p ==
		// 0 and stays "xdoc".
		if(p > 0)
		{
			format = filename.substring(p + 1).toLowerCase();
			// Aliases are folded here so the dispatcher only has to compare "jpg" and "htm".
			if(format.equals("jpeg")) format = "jpg";
			if(format.equals("html")) format = "htm";
			// A double extension keeps its inner part: "a.png.zip" is cut to "a.png" and yields
			// "png.zip", a zip of png pages. For "a.zip" the second search finds no dot, so the
			// format stays "zip". The inner part is not alias-folded, so "a.jpeg.zip" gives
			// "jpeg.zip".
			if(format.equals("zip"))
			{
				filename = filename.substring(0, p);
				p = filename.lastIndexOf(".");
				if(p > 0)
				{
					format = filename.substring(p + 1).toLowerCase() + ".zip";
				}				
			}
		}
		return format;
	}

	/**
	 * 输出为CSV文档
	 * 
	 * @param doc XDoc 要输出后文档
	 * @param os OutputStream 输出流
	 * @throws HgException
	 */
	public static void writeCsv(XDoc doc, OutputStream os, Map options)
			throws HgException
	{
		try
		{
			// The "_charset" option picks the encoding; without it the platform default is used.
			PrintWriter w = createCharsetWriter(os, options);
			CsvExporter csv = new CsvExporter(doc, w);
			csv.export();
			// PrintWriter swallows I/O errors, and checkError flushes the writer and reports them.
			// Without this check a failed write would return normally.
			if (w.checkError())
				throw new IOException("Error writing CSV document");
		}
		catch(Exception e)
		{
			// Every failure, including the IOException raised above, reaches the caller wrapped in
			// HgException.
			throw new HgException(e);
		}

	}

	/**
	 * 输出文本格式文档
	 * 
	 * @param doc XDoc 要输出后文档
	 * @param os OutputStream 输出流
	 * @throws HgException
	 */
	public static void writeTextFormat(XDoc doc, OutputStream os, Map options)
			throws HgException
	{
		try
		{
			TextWriter tw = new TextWriter();
			// Same charset and error handling as writeCsv: the writer is created per call and
			// checked after writing.
			PrintWriter w = createCharsetWriter(os, options);
			tw.write(doc, w);
			if (w.checkError())
				throw new IOException("Error writing text document");
		}
		catch(Exception e)
		{
			throw new HgException(e);
		}
	}

	/**
	 * 输出为VML格式
	 * 
	 * @param doc XDoc 要输出的文档
	 * @param os OutputStream 输出流
	 * @throws HgException 异常
	 */
	public static void writeVml(XDoc doc, OutputStream os, Map options)
			throws HgException
	{
		try
		{
			// The dispatcher sends every "htm..." format here. The "_vml" option defaults to false
			// when absent.
			HtmlExporter.writeHtml(doc, os, com.hg.util.MapUtil.getBoolean(
					options, "_vml", false));
		}
		catch(Exception e)
		{
			throw new HgException(e);
		}

	}

	/**
	 * 输出DHTML格式
	 * 
	 * @param doc XDoc 要输出的文档
	 * @param os OutputStream 输出流
	 * @throws HgException 异常
	 */
	public static void writeDhtml(XDoc doc, OutputStream os)
			throws HgException
	{
		try
		{
			// Unlike the gallery path in writeHtmlGallery, dhtml is left at its default here.
			HtmlWriter hw = new HtmlWriter(doc);
			hw.write(os);
		}
		catch(Exception e)
		{
			throw new HgException("写入HTML文件错误", e);
		}
	}

	/**
	 * 输出为pdf格式
	 * 
	 * @param doc XDoc 要输出的文档
	 * @param os OutputStream 输出流
	 * @throws HgException 异常
	 */
	public static void writePdf(XDoc doc, OutputStream os) throws HgException
	{
		// The library is loaded before the writer is used. Errors from either call propagate as
		// they are, without extra wrapping.
		LibraryLoader.load("itext");
		PdfWriter.write(doc, os);
	}

	/**
	 * 输出为excel格式
	 * 
	 * @param doc XDoc 要输出的文档
	 * @param os OutputStream 输出流
	 * @throws HgException 异常
	 */
	public static void writeExcel(XDoc doc, OutputStream os) throws HgException
	{
		LibraryLoader.load("poi");
		// A document whose view is "table" goes to XlsWriter; any other view goes to
		// ExcelExporter. getView() must not return null.
		if(doc.getView().equals("table"))
		{
			try
			{
				XlsWriter.write(doc, os);
			}
			catch(Exception e)
			{
				throw new HgException(e);
			}
		}
		else
		{
			try
			{
				ExcelExporter.export(doc, os);
			}
			catch(Exception e)
			{
				throw new HgException(e);
			}
		}
	}

	/**
	 * 输出为PowerPoint文档
	 * 
	 * @param doc XDoc
	 */
	public static void writePowerPoint(XDoc doc, OutputStream os)
			throws HgException
	{
		LibraryLoader.load("poi");
		// Export always runs at scale 1.0. The finally block restores the caller's scale even when
		// the writer throws.
		double oldScale = doc.scale;
		doc.scale = 1.0;
		try
		{
			new PptWriter(doc).write(os);
		}
		catch(Exception e)
		{
			throw new HgException(e);
		}
		finally
		{
			doc.scale = oldScale;
		}
	}

	/**
	 * 输出为Xaml文档
	 * 
	 * @param doc XDoc
	 */
	public static void writeXaml(XDoc doc, OutputStream os) throws HgException
	{
		try
		{
			XamlWriter xamlwriter = new XamlWriter(doc);
			xamlwriter.write(os);
		}
		catch(Exception e)
		{
			throw new HgException(e);
		}
	}

	/**
	 * 输出为矢量文档
	 * 
	 * @param doc XDoc 要输出的文档
	 * @param format String 格式，如emf
	 * @throws HgException 异常
	 */
	public static void writeVectorFormat(XDoc doc, String format,
			OutputStream os) throws HgException
	{
		// Serves svg, emf, ps, eps and swf from the dispatcher after loading its library.
		LibraryLoader.load("fgio");
		VectorWriter.write(doc, format, os);
	}

	/**
	 * 输出为图片集格式
	 * 
	 * @param doc XDoc
	 * @param format String
	 * @param os OutputStream
	 * @throws HgException
	 */
	public static void writeHtmlGallery(XDoc doc, String format,
			OutputStream os) throws HgException
	{
		try
		{
			// From the dispatcher, format is the image type taken before ".mht", e.g. "jpg.mht"
			// gives "jpg". An "htm" or "dhtm" value instead writes a single dhtml page and returns
			// early.
			if(format.startsWith("htm") || format.startsWith("dhtm"))
			{
				HtmlWriter hw = new HtmlWriter(doc);
				hw.dhtml = true;
				hw.write(os);
				return;
			}
			// HTML text goes through w into the writer, and page images go in via addImage. finish
			// must run before close.
			MhtmlWriter writer = new MhtmlWriter(os, "UTF-8");
			PrintWriter w = new PrintWriter(writer);
			// Builds the page head: charset, generator and timestamp metas, and the link, image
			// and label styles.
			StringBuffer code = new StringBuffer();
			code.append("<html>\n");
			code
					.append(
							"<meta http-equiv=Content-Type content=\"text/html; charset=UTF-8\">\n")
					.append("<meta name=\"Generator\" content=\"")
					.append("EXAMPLE DOC ").append("8.0.6").append("\">\n")
					.append("<meta name=\"DateTime\" content=\"")
					.append(DateFormats.now()).append("\">\n");

			code.append("<style>\n");
			code.append("A {\n");
			code.append("text-decoration: none\n");
			code.append("}\n");
			code.append("A:hover {\n");
			code.append("background-color: #f0f0f0; text-decoration: underline\n");
			code.append("}\n");
			code.append("IMG {\n");
			code.append("border:0px;background-color:white;\n");
			code.append("}\n");
			code.append("div.label {\n");
			code.append("display:block; background-color:#f0f0f0;\n");
			code.append("}\n");
			code.append("</style>\n");
			code
					.append("<body scroll=no style=\"margin:0;background-color:#c0c0c0;\">\n");

			w.println(code.toString());
			String mime = null;
			// Thumbnail box whose longer side is 100 px; the real values are set from the paper
			// below.
			int ww = 100;
			int hh = 100;
			w.println("<table cellspacing=0 cellpadding=0 >");
			w.println("<tr>");
			w.println("<td>");
			w
					.println("<div id=\"__thumb\" style=\"padding:5px;border:inset 1px;overflow:auto;\">");

			DocPrintable printable = new DocPrintable(doc);
			PaperSettings ps = doc.getPaper();
			int pw = ps.getScaledWidth();
			int ph = ps.getScaledHeight();
			// Keeps the paper's aspect ratio. For pw=800, ph=600: ww=100, hh=(int)(0.75*100)=75.
			// For pw=600, ph=800: hh=100, ww=75. A square sheet falls to the else branch and gives
			// 100 by 100.
			if(pw > ph)
			{
				ww = 100;
				hh = (int)((double)ph / pw * 100.0);
			}
			else
			{
				hh = 100;
				ww = (int)((double)pw / ph * 100.0);
			}
			// For each page, emits a thumbnail linking to anchor "a_i" and a 1-based label. It
			// then renders the full page and stores it as "i.format", the same name the img tags
			// reference.
			for(int i = 0; i < doc.pageCount; i++)
			{
				// 缩略图
				w.println("<div align=center style=\"padding:2px;\">");
				w.println(new StringBuffer(
						"<a href=\"#a_").append(i)
						.append("\"><img width=\"" + ww + "\" height=\"" + hh
								+ "\" src=\"").append(i).append(".").append(
								format).append("\"></a>").toString());
				w.println(new StringBuffer(
						"<a href=\"#a_").append(i)
						.append("\"><div class=\"label\">").append(i + 1)
						.append("</div></a>").toString());
				w.println("</div>");

				// 大图
				BufferedImage image = new BufferedImage(pw, ph,
						format.equals("bmp") ? BufferedImage.TYPE_INT_RGB
								: BufferedImage.TYPE_INT_ARGB);
				Graphics2D g2 = image.createGraphics();
				GraphicsSetup.apply(g2);
				// No background is filled here, so unpainted areas stay transparent in ARGB
				// images.
				printable.print(g2, null, i);
				g2.dispose();
				writer.addImage(i + "." + format, image);
			}
			w.println("</div>");
			w.println("</td>");
			w.println("<td>");
			w
					.println("<div id=\"__content\" align=center style=\"padding:5px;border:inset 1px;overflow:auto;\">");
			// 大图
			for(int i = 0; i < doc.pageCount; i++)
			{
				w.println(new StringBuffer(
						"<a name=\"a_").append(i)
						.append("\"><img src=\"").append(i).append(".").append(
								format).append("\"></a>").toString());
			}
			w.println("</div>");
			w.println("</td>");
			w.println("</tr>");
			w.println("</table>");

			// 调整大小函数
			w.println("<script>");
			w.println("function resize() {");
			w.println("var h = document.body.clientHeight;");
			w
					.println("var thumb = document.getElementById(\"__thumb\");");
			w.println("var content = document.getElementById(\"__content\")");
			w.println("thumb.style.height = h;");
			w.println("content.style.height = h;");
			w
					.println("content.style.width = document.body.clientWidth - thumb.clientWidth - (thumb.scrollHeight > thumb.clientHeight ? 18 : 0);");
			w.println("}");
			w.println("document.body.onresize=resize;");
			w.println("resize();");
			w.println("</script>");
			w.println("</body>");
			w.println("</html>");
			// finish completes the multipart content before close releases the stream.
			writer.finish();
			writer.close();
		}
		catch(Exception e)
		{
			throw new HgException(e);
		}
	}

	/**
	 * 输出为逐页图形格式
	 * 
	 * @param doc XDoc
	 * @param format String
	 * @param os OutputStream
	 * @throws HgException
	 */
	public static void writeImagePages(XDoc doc, String format,
			OutputStream os) throws HgException
	{
		try
		{
			DocPrintable printable = new DocPrintable(doc);
			PaperSettings ps = doc.getPaper();
			int pw = ps.getScaledWidth();
			int ph = ps.getScaledHeight();
			// BufferedImage rejects a zero width or height, so an empty paper size is clamped to 1
			// by 1.
			if(pw == 0) pw = 1;
			if(ph == 0) ph = 1;

			// Stores the printable on the document, so the document and the printable refer to
			// each other while pages are rendered.
			doc.print = printable;
			List hrefs = new ArrayList();
			List toolTips = new ArrayList();
			List inputs = new ArrayList();
			for(int i = 0; i < doc.pageCount; i++)
			{
				// The printable's area lists hold only the current page. They are emptied first,
				// then copied with a page index into the lists that cover the whole document.
				printable.toolTips.clear();
				printable.hrefs.clear();
				printable.inputs.clear();
				// The first entry, "1.format", is opened by the caller. Each later page closes the
				// previous entry and opens "(i+1).format", e.g. "2.png". On a non-zip stream the
				// loop stops after page 0.
				if(i > 0)
				{
					if(os instanceof ZipOutputStream)
					{
						((ZipOutputStream)os).closeEntry();
						((ZipOutputStream)os).putNextEntry(new ZipEntry(
								String.valueOf(i + 1) + "." + format));
					}
					else
					{
						break;
					}
				}

				// png keeps an alpha channel and a transparent background. Other formats use RGB
				// and are filled white first, so blank areas are not left black.
				BufferedImage img = new BufferedImage(pw, ph,
						format.equals("png") ? BufferedImage.TYPE_INT_ARGB
								: BufferedImage.TYPE_INT_RGB);
				Graphics2D g2 = img.createGraphics();
				if(!format.equals("png"))
				{
					g2.setColor(Color.WHITE);
					g2.fillRect(0, 0, pw, ph);
				}
				GraphicsSetup.apply(g2);
				printable.print(g2, null, i);
				g2.dispose();

				// 各种热区合在一起
				for(int index = 0; index < printable.toolTips.size(); index++)
				{
					ToolTipArea a = (ToolTipArea)printable.toolTips.get(index);
					a.page = i;
					toolTips.add(a);
				}
				for(int index = 0; index < printable.hrefs.size(); index++)
				{
					ToolTipArea a = (ToolTipArea)printable.hrefs.get(index);
					a.page = i;
					hrefs.add(a);
				}
				for(int index = 0; index < printable.inputs.size(); index++)
				{
					ToolTipArea a = (ToolTipArea)printable.inputs.get(index);
					a.page = i;
					inputs.add(a);
				}

				// Each page is encoded into memory and then copied to the output in one write.
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				ImageIO.write(img, format, bos);
				os.write(bos.toByteArray());
			}
			// Only a zip can hold the extra meta.xml entry with page size and the gathered areas.
			if(os instanceof ZipOutputStream)
			{
				writeMetaXml((ZipOutputStream)os, doc, pw, ph, hrefs,
						toolTips, inputs);
			}
			// Closes the stream it was given, including a zip passed in from the dispatcher.
			os.close();
		}
		catch(Exception e)
		{
			throw new HgException(e);
		}
	}

	/**
	 * 输出为逐页XDOC格式
	 * 
	 * @param doc XDoc
	 * @param os OutputStream
	 */
	public static void writeXdocPages(XDoc doc, OutputStream os)
			throws HgException
	{
		try
		{
			DocPrintable printable = new DocPrintable(doc);
			PaperSettings ps = doc.getPaper();
			int pw = ps.getScaledWidth();
			int ph = ps.getScaledHeight();
			if(pw == 0) pw = 1;
			if(ph == 0) ph = 1;
			// Heads are emptied before printing, so the outline that writeMetaXml writes reflects
			// only heads present after this run.
			doc.heads.clear();

			doc.print = printable;
			List hrefs = new ArrayList();
			List toolTips = new ArrayList();
			List inputs = new ArrayList();
			for(int i = 0; i < doc.pageCount; i++)
			{
				printable.toolTips.clear();
				printable.hrefs.clear();
				printable.inputs.clear();
				if(i > 0)
				{
					if(os instanceof ZipOutputStream)
					{
						((ZipOutputStream)os).closeEntry();
						((ZipOutputStream)os).putNextEntry(new ZipEntry(
								String.valueOf(i + 1) + ".xdoc"));
					}
					else
					{
						break;
					}
				}

				// The 1×1 image is only a drawing target: print is called to fill the area lists.
				// The bytes written come from getPageDocument below.
				BufferedImage img = new BufferedImage(1, 1,
						BufferedImage.TYPE_INT_RGB);
				Graphics2D g2 = img.createGraphics();
				printable.print(g2, null, i);
				g2.dispose();

				// 各种热区合在一起
				for(int index = 0; index < printable.toolTips.size(); index++)
				{
					ToolTipArea a = (ToolTipArea)printable.toolTips.get(index);
					a.page = i;
					toolTips.add(a);
				}
				for(int index = 0; index < printable.hrefs.size(); index++)
				{
					ToolTipArea a = (ToolTipArea)printable.hrefs.get(index);
					a.page = i;
					hrefs.add(a);
				}
				for(int index = 0; index < printable.inputs.size(); index++)
				{
					ToolTipArea a = (ToolTipArea)printable.inputs.get(index);
					a.page = i;
					inputs.add(a);
				}

				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				// Each page becomes a standalone xdoc in its own entry: "1.xdoc" from the caller,
				// then "2.xdoc" and onward.
				XDoc tempDoc = printable.getPageDocument(i);
				DocLoader.writeXdoc(tempDoc, bos);
				os.write(bos.toByteArray());
			}
			if(os instanceof ZipOutputStream)
			{
				writeMetaXml((ZipOutputStream)os, doc, pw, ph, hrefs, toolTips,
						inputs);
			}
			os.close();
		}
		catch(Exception e)
		{
			throw new HgException(e);
		}
	}

	/**
	 * 输出为Java文档
	 * 
	 * @param doc XDoc 要输出的文档
	 * @param os OutputStream 输出流
	 * @throws HgException 异常
	 */
	public static void writeJar(XDoc doc, OutputStream os, Map options)
			throws HgException
	{
		JarWriter.write(doc, os, options);
	}

	/**
	 * 写入meta.xml文件
	 * 
	 * @param os ZipOutputStream
	 * @param doc XDoc
	 * @param pageWidth int
	 * @param pageHeight int
	 * @param hrefs List
	 * @param toolTips List
	 * @param inputs List
	 * @throws IOException
	 */
	public static void writeMetaXml(ZipOutputStream os, XDoc doc,
			int pageWidth, int pageHeight, List hrefs, List toolTips,
			List inputs) throws IOException
	{
		// Closes the last page entry before meta.xml starts. The stream must already hold the page
		// entries.
		os.closeEntry();

		os.putNextEntry(new ZipEntry("meta.xml"));
		// 创建文档
		Document document = DocumentHelper.createDocument();
		Element meta = document.addElement("meta");
		Element pageNode = meta.addElement("page");
		pageNode.addAttribute("width", String.valueOf(pageWidth));
		pageNode.addAttribute("height", String.valueOf(pageHeight));
		pageNode.addAttribute("count", String.valueOf(doc.pageCount));
		// A new id is generated on every call, so two exports of the same document get different
		// ids.
		meta.addElement("id").addCDATA(StringUtil.newId());
		// Each meta key becomes an element name, with its value as CDATA.
		Iterator its = doc.metaMap.keySet().iterator();
		while(its.hasNext())
		{
			String key = (String)its.next();
			meta.addElement(key).addCDATA(doc.getMeta(key));
		}
		// The outline is written only when heads exist; prepareOutline runs first to set up the
		// entries that are walked.
		if(doc.heads.size() > 0)
		{
			DocFormats.prepareOutline(doc);
			Element outline = meta.addElement("outline");
			addOutlineNodes(outline, doc.heads);
		}

		Element hrefsNode = meta.addElement("hrefs");
		for(int i = 0; i < hrefs.size(); i++)
		{
			ToolTipArea a = (ToolTipArea)hrefs.get(i);
			Element href = hrefsNode.addElement("href");
			// 提交链接的文本为多行(url、target、method),换行同输入项的属性一样写为\n
			href.addAttribute("text", StringUtil.replace(a.text, "\n", "\\n"));
			// Pages are stored 1-based. Position and size come from the integer bounding box of
			// the shape.
			href.addAttribute("page", String.valueOf(a.page + 1));
			Rectangle r = a.shape.getBounds();
			href.addAttribute("x", String.valueOf(r.x));
			href.addAttribute("y", String.valueOf(r.y));
			href.addAttribute("width", String.valueOf(r.width));
			href.addAttribute("height", String.valueOf(r.height));
		}

		Element toolTipsNode = meta.addElement("toolTips");
		for(int i = 0; i < toolTips.size(); i++)
		{
			ToolTipArea a = (ToolTipArea)toolTips.get(i);
			Element toolTip = toolTipsNode.addElement("toolTip");
			// Tooltip text is written as is; unlike hrefs, newlines are not escaped.
			toolTip.addAttribute("text", a.text);
			toolTip.addAttribute("page", String.valueOf(a.page + 1));
			Rectangle r = a.shape.getBounds();
			toolTip.addAttribute("x", String.valueOf(r.x));
			toolTip.addAttribute("y", String.valueOf(r.y));
			toolTip.addAttribute("width", String.valueOf(r.width));
			toolTip.addAttribute("height", String.valueOf(r.height));
		}

		Element inputsNode = meta.addElement("inputs");
		for(int i = 0; i < inputs.size(); i++)
		{
			// Input entries are cast to FormShape here, while the page loops cast them to
			// ToolTipArea. Every entry must therefore be both.
			FormShape fs = (FormShape)inputs.get(i);
			Element inputNode = inputsNode.addElement("input");
			inputNode.addAttribute("name", fs.name);
			inputNode.addAttribute("page", String.valueOf(fs.page + 1));
			Rectangle r = fs.shape.getBounds();
			inputNode.addAttribute("x", String.valueOf(r.x));
			inputNode.addAttribute("y", String.valueOf(r.y));
			inputNode.addAttribute("width", String.valueOf(r.width));
			inputNode.addAttribute("height", String.valueOf(r.height));
			inputNode.addAttribute("type", fs.inputType);
			// Extra attributes follow the fixed ones. Each value is converted with toString, so a
			// null value would throw, and embedded newlines are escaped as "\n".
			Iterator it = fs.attributes.keySet().iterator();
			while(it.hasNext())
			{
				String key = (String)it.next();
				String s2 = fs.attributes.get(key).toString();
				if (s2.indexOf("\n") >= 0)
				{
					s2 = StringUtil.replace(s2, "\n", "\\n");
				}
				inputNode.addAttribute(key, s2);
			}
		}

		// 写入
		XMLWriter xw = new XMLWriter(os);
		xw.write(document);

		xw.flush();
		xw.close();
		os.flush();
	}

	/**
	 * An empty or missing "_charset" means the platform default. An unknown name throws
	 * UnsupportedEncodingException, which the callers wrap in HgException.
	 */
	private static PrintWriter createCharsetWriter(OutputStream os, Map options)
			throws IOException
	{
		String charset = MapUtil.getString(options, "_charset", "");
		if(charset.length() > 0)
		{
			return new PrintWriter(new OutputStreamWriter(os, charset));
		}
		else
		{
			return new PrintWriter(new OutputStreamWriter(os));
		}
	}

	/**
	 * 增加大纲节点
	 * 
	 * @param node Element
	 * @param nodes ArrayList
	 */
	private static void addOutlineNodes(Element node, ArrayList nodes)
	{
		// Walks the heads depth first, mirroring their nesting. Each node gets its label, page =
		// startPos + 1, x = endPos and y = columnIndex, and children are recursed into when not
		// null.
		for(int i = 0; i < nodes.size(); i++)
		{
			ParaEntry pe = (ParaEntry)nodes.get(i);
			Element child = node.addElement("node");
			child.addAttribute("label", pe.getText());
			child.addAttribute("page", String.valueOf(pe.startPos + 1));
			child.addAttribute("x", String.valueOf(pe.endPos));
			child.addAttribute("y", String.valueOf(pe.columnIndex));
			if(pe.children != null)
			{
				addOutlineNodes(child, pe.children);
			}
		}
	}

	/**
	 * 根据文件名输出文档，根据扩展名区分文件格式
	 * 
	 * @param doc XDoc
	 * @param filename String
	 * @throws HgException
	 */
	public static void writeFile(XDoc doc, String filename) throws HgException
	{
		// A fresh empty map is passed, so option lookups fall back to their defaults.
		writeFileWithOptions(doc, filename, new HashMap());
	}

	/**
	 * 根据文件名输出文档，根据扩展名区分文件格式
	 * 
	 * @param doc XDoc
	 * @param filename String
	 * @param options Map 因素参数
	 * @throws HgException
	 */
	public static void writeFileWithOptions(XDoc doc, String filename,
			Map options) throws HgException
	{
		// The format comes only from the extension, e.g. "out.png.zip" gives "png.zip".
		String format = formatFromName(filename);
		writeNamedFile(doc, filename, format, options);
	}

	/**
	 * 输出为指定名字的文档
	 * 
	 * @param doc XDoc
	 * @param filename 文件名
	 * @param format 格式
	 * @throws HgException
	 */
	public static void writeFileAs(XDoc doc, String filename, String format)
			throws HgException
	{
		writeNamedFile(doc, filename, format, new HashMap());
	}

	/**
	 * 输出为文件
	 * 
	 * @param doc XDoc
	 * @param filename 文件名
	 * @param format 格式
	 * @throws HgException
	 */
	public static void writeNamedFile(XDoc doc, String filename, String format,
			Map options) throws HgException
	{
		// open() runs before the try, so if opening fails there is no stream to close.
		OutputStream os = null;
		com.hg.util.FileOutput fileout = new com.hg.util.FileOutput(filename);
		os = fileout.open();
		try
		{
			writeStreamWithOptions(doc, os, format, options);
		}
		catch(HgException hge)
		{
			// HgException is rethrown unchanged; the only purpose of the try is the finally block.
			throw hge;
		}
		finally
		{
			try
			{
				// Close errors are ignored, so a failure while closing cannot hide the result of
				// the write.
				os.close();
			}
			catch(IOException ignore)
			{}
		}
	}

	/**
	 * 输出为流对象
	 * 
	 * @param doc XDoc
	 * @param os OutputStream
	 * @param format String
	 * @throws HgException
	 */
	public static void writeStreamAs(XDoc doc, OutputStream os, String format)
			throws HgException
	{
		writeStreamWithOptions(doc, os, format, new HashMap());
	}

	/**
	 * 输出为流对象
	 * 
	 * @param doc XDoc
	 * @param os OutputStream
	 * @param format String
	 * @throws HgException
	 */
	public static void writeStreamWithOptions(XDoc doc, OutputStream os,
			String format, Map options) throws HgException
	{
		// Lower-casing lets "PNG" and "png" take the same path.
		format = format.toLowerCase();

		// A zip stream is not wrapped again. Recursive calls therefore write straight into the
		// current entry, and page writers can still recognise it as ZipOutputStream.
		if(!(os instanceof ZipOutputStream))
		{
			os = new BufferedOutputStream(os);
		}
		// For "png.zip" the suffix is cut to "png". The zip gets "xdoc.xdoc" with the whole
		// document, then "1.png". The recursive call adds "2.png" and onward plus meta.xml.
		// "xdoc.zip" uses writeXdocPages instead.
		if(format.endsWith(".zip"))
		{
			format = format.substring(0, format.length() - 4);
			ZipOutputStream zos = new ZipOutputStream(os);
			try
			{
				zos.putNextEntry(new ZipEntry("xdoc.xdoc"));
				DocLoader.writeXdoc(doc, zos);
			}
			catch(IOException e)
			{
				throw new HgException(e);
			}
			// An empty inner format writes only the whole document.
			if(format.length() > 0)
			{
				try
				{
					zos.putNextEntry(new ZipEntry("1." + format));
				}
				catch(IOException e)
				{
					throw new HgException(e);
				}
				if(format.equals("xdoc"))
				{
					writeXdocPages(doc, zos);
				}
				else
				{
					writeStreamWithOptions(doc, zos, format, options);
				}
			}
			try
			{
				zos.flush();
				zos.close();
			}
			catch(IOException e)
			{
				throw new HgException(e);
			}
		}
		else if(format.equals("xdoc"))
		{
			DocLoader.writeXdoc(doc, os);
		}
		else if(format.equals("zip"))
		{
			DocLoader.writeZip(doc, os);
		}
		else
		{
			boolean handled = false;
			// Registered writers are tried first, so they take precedence over the built-in names
			// below for the same format.
			WriteableFormat writeable = FileTypes.findWriter(format);
			if(writeable != null)
			{
				try
				{
					writeable.write(os, DocLoader.toFormat(doc));
					handled = true;
				}
				catch(Exception e)
				{
					throw new HgException(e);
				}
			}
			PaintableFormat paintable = handled ? null : FileTypes.findPainter(format);
			if(!handled && paintable != null)
			{
				handled = true;
				try
				{
					DocPrintable printable = new DocPrintable(doc);
					PaperSettings ps = doc.getPaper();
					// A painter gets begin with the paper size, one nextPage per page and a final
					// end. A null graphics skips painting that page.
					paintable.begin(os, ps.getScaledWidth(), ps
							.getScaledHeight());
					for(int i = 0; i < doc.pageCount; i++)
					{
						Graphics2D g2 = paintable.nextPage();
						if(g2 != null)
						{
							printable.print(g2, null, i);
							g2.dispose();
						}
					}
					paintable.end();
				}
				catch(Exception e)
				{
					throw new HgException(e);
				}
			}

			if(!handled)
			{
				// Reached only when neither registry handled the format; the first matching name
				// wins.
				if(format.equals("pdf"))
				{
					handled = true;
					writePdf(doc, os);
				}
				else if(format.startsWith("htm"))
				{
					handled = true;
					writeVml(doc, os, options);
				}
				else if(format.startsWith("dhtm"))
				{
					handled = true;
					writeDhtml(doc, os);
				}
				else if(format.equals("mht")
						|| format.endsWith(".mht"))
				{
					handled = true;
					String imageFormat = "png";
					if(format.indexOf(".") > 0)
					{
						imageFormat = format.substring(0, format.indexOf("."));
					}
					writeHtmlGallery(doc, imageFormat, os);
				}
				else if(format.equals("csv"))
				{
					handled = true;
					writeCsv(doc, os, options);
				}
				else if(format.equals("xls"))
				{
					handled = true;
					writeExcel(doc, os);
				}
				else if(format.equals("ppt"))
				{
					handled = true;
					writePowerPoint(doc, os);
				}
				else if(format.equals("xaml"))
				{
					handled = true;
					writeXaml(doc, os);
				}
				else if(format.equals("svg")
						|| format.equals("emf") || format.equals("ps")
						|| format.equals("eps") || format.equals("pdf")
						|| format.equals("swf"))
				{
					handled = true;
					writeVectorFormat(doc, format, os);
				}
				else if(format.equals("jar"))
				{
					handled = true;
					writeJar(doc, os, options);
				}
				else if(format.equals("jpd"))
				{
					handled = true;
					// Writes into the caller's map, so the "_withviewer" entry remains after
					// return.
					options.put("_withviewer", "false");
					writeJar(doc, os, options);
				}
				else if(format.equals("doc")
						|| format.equals("rtf"))
				{
					handled = true;
					LibraryLoader.load("itext");
					ItextRtfWriter.write(doc, os);
				}
				else if(format.equals("docx"))
				{
					handled = true;
					DocxFormat docx = new DocxFormat();
					docx.write(doc, os);
				}
				else if(format.equals("epub"))
				{
					handled = true;
					try
					{
						EpubWriter writer = new EpubWriter();
						writer.write(doc, os);
					}
					catch(Exception e)
					{
						throw new HgException(e);
					}
				}
				else
				{
					// 从ImageIO类库中获得图形格式支持
					Iterator it = ImageIO.getImageWritersByFormatName(format);
					if(it.hasNext())
					{
						handled = true;
						writeImagePages(doc, format, os);
					}
					else if(!DocFormats.isSupported(format))
					{
						throw new HgException("不支持的输出格式" + format);
					}
					else
					{
						handled = true;
						writeTextFormat(doc, os, options);
					}
				}
			}

			try
			{
				// Flushes the buffer added above; an error during this flush is reported. The
				// stream itself stays open for the caller.
				os.flush();
			}
			catch(Exception e)
			{
				throw new HgException(e);
			}

		}
	}

	/**
	 * 根据文件名打开一个文档
	 * 
	 * @param filename 文件名
	 * @return XDoc
	 * @throws Exception
	 */
	public static XDoc readFile(String filename) throws Exception
	{
		return readFileAs(filename, "");
	}

	/**
	 * 根据名字打开一个文档
	 * 
	 * @param filename 文件名
	 * @param format 格式
	 * @return XDoc
	 * @throws Exception
	 */
	public static XDoc readFileAs(String filename, String format)
			throws Exception
	{
		com.hg.util.FileOutput fo = new com.hg.util.FileOutput(filename);
		InputStream is = fo.getInputStream();
		// An empty or null format is taken from FileOutput. Any options are appended after a
		// comma, and readStreamAs treats that text as a charset name.
		if(format == null || format.length() == 0)
			format = fo.getFormat();
		if(fo.getOptions().length() > 0)
		{
			format += ("," + fo.getOptions());
		}
		// The stream is closed even when reading throws.
		try
        {
            return readStreamAs(is, format, filename);
        }
        finally
		{
            is.close();
        }
	}

	/**
	 * 读取输入流的内容
	 * 
	 * @param is InputStream
	 * @param format String
	 * @return XDoc
	 * @throws Exception
	 */
	public static XDoc readStream(InputStream is, String format)
			throws Exception
	{
		// The empty path is passed on; only the HTML importer uses it.
		return readStreamAs(is, format, "");
	}

	/**
	 * 读取输入流的内容
	 * 
	 * @param is InputStream
	 * @param format String
	 * @param path String 路径名
	 * @return XDoc
	 * @throws Exception
	 */
	public static XDoc readStreamAs(InputStream is, String format, String path)
			throws Exception
	{
		InputStream bis = new BufferedInputStream(is);
		XDoc doc = null;
		String charset = null;
		// "csv,UTF-8" splits into format "csv" and charset "UTF-8". The test is > 0, so a leading
		// comma is not split.
		if(format != null && format.indexOf(",") > 0)
		{
			charset = format.substring(format.indexOf(",") + 1);
			format = format.substring(0, format.indexOf(","));
		}
		// Null, empty and "xdoc" all read the native format.
		if(format == null || format.length() == 0
				|| format.equals("xdoc"))
		{
			doc = DocLoader.readXdoc(bis);
		}
		else if(format.equals("zip"))
		{
			// Only the first entry is read, its format taken from its name. A zip written above
			// starts with "xdoc.xdoc", so it reads back as xdoc. The charset is not passed on.
			ZipInputStream zis = new ZipInputStream(bis);
			ZipEntry ze = zis.getNextEntry();
			doc = readStreamAs(zis, formatFromName(ze.getName()), path);
		}
		else
		{
			// A registered reader is tried first, as on the write side.
			ReadableFormat readable = FileTypes.findReader(format);
			if(readable != null)
			{
				doc = DocLoader.fromFormat(readable.read(bis));
			}
			else if(format.startsWith("htm"))
			{
				if(charset != null)
				{
					doc = HtmlImporter.parse(new InputStreamReader(bis, charset),
							path);
				}
				else
				{
					doc = HtmlImporter.parse(StreamUtil.openReader(bis), path);
				}
			}
			else if(format.equals("epub"))
			{
				EpubReader reader = new EpubReader();
				doc = reader.read(bis);
			}
			else if(format.equals("doc"))
			{
				LibraryLoader.load("poi");
				WordDocImporter wb = new WordDocImporter();
				doc = wb.read(bis);
			}
			else if(format.equals("docx"))
			{
				doc = new DocxFormat().read(bis);
			}
			else if(format.equals("rtf"))
			{
				doc = RtfReader.read(bis);
			}
			else if(format.equals("jar")
					|| format.equals("jpd"))
			{
				doc = JarReader.read(bis);
			}
			else if(format.equals("ppt"))
			{
				LibraryLoader.load("poi");
				PptImporter pi = new PptImporter();
				doc = pi.read(bis);
			}
			else if(format.equals("pptx"))
			{
				PptxReader pptx = new PptxReader();
				doc = pptx.read(bis);
			}
			else if(format.equals("xlsx"))
			{
				doc = new XlsxReader().read(bis);
			}
			else if(format.equals("xls"))
			{
				LibraryLoader.load("poi");
				doc = new XlsReader().read(bis);
			}
			else if(format.equals("pdf"))
			{
				// The PDFRenderer-based reader is used when that class is available; otherwise the
				// itext library is loaded and used.
				if(LibraryLoader.isAvailable("com.sun.pdfview.PDFRenderer"))
				{
					doc = new PdfRendererReader().read(bis);
				}
				else
				{
					LibraryLoader.load("itext");
					doc = new ItextPdfReader().read(bis);
				}
			}
			else if(format.equals("csv"))
			{
				Reader reader;
				if(charset != null)
				{
					reader = new InputStreamReader(bis, charset);
				}
				else
				{
					reader = StreamUtil.openReader(bis);
				}
				doc = new CsvReader().read(reader);
			}
			else
			{
				// Fallback for any other format: each line becomes one paragraph of kind 4 holding
				// one run.
				doc = new XDoc();
				BufferedReader reader;
				if(charset != null)
				{
					reader = new BufferedReader(new InputStreamReader(bis,
							charset));
				}
				else
				{
					reader = new BufferedReader(StreamUtil.openReader(bis));
				}
				String s;
				while((s = reader.readLine()) != null)
				{
					Paragraph2 para = new Paragraph2(doc);
					para.kind = 4;
					TextRun2 run = new TextRun2(doc);
					run.text = s;
					para.children.add(run);
					doc.paraList.add(para);
				}
				// The first line becomes the title; empty input yields a document with no
				// paragraphs and no title.
				if(doc.paraList.size() > 0)
				{
					doc.metaMap.put("title", (doc.paraList.get(0)).toString());
				}
				reader.close();
			}
		}
		// Closing the buffer also closes the stream passed in.
		bis.close();
		return doc;
	}

}
