/*
 * Print service that accepts Printable and Pageable data and writes each page to a 144 dpi PNG
 * instead of sending it to a device. Page formats come from the job's attributes or from each page
 * of the Pageable.
 */
package stubs;

import com.hg.util.SysMgr;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.io.File;

import javax.imageio.ImageIO;
import javax.print.Doc;
import javax.print.DocFlavor;
import javax.print.DocPrintJob;
import javax.print.PrintException;
import javax.print.PrintService;
import javax.print.ServiceUIFactory;
import javax.print.attribute.Attribute;
import javax.print.attribute.AttributeSet;
import javax.print.attribute.HashPrintJobAttributeSet;
import javax.print.attribute.HashPrintServiceAttributeSet;
import javax.print.attribute.PrintJobAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.PrintServiceAttribute;
import javax.print.attribute.PrintServiceAttributeSet;
import javax.print.attribute.standard.JobName;
import javax.print.attribute.standard.Media;
import javax.print.attribute.standard.MediaPrintableArea;
import javax.print.attribute.standard.MediaSize;
import javax.print.attribute.standard.MediaSizeName;
import javax.print.attribute.standard.OrientationRequested;
import javax.print.attribute.standard.PrinterName;
import javax.print.event.PrintJobAttributeListener;
import javax.print.event.PrintJobListener;
import javax.print.event.PrintServiceAttributeListener;

/**
 * 打印替身:名为stub-printer的打印服务,接受Printable和Pageable(PrinterJob交来的,DocFlavor.SERVICE_FORMATTED)。
 * 打印时逐页调用Printable(直到NO_SUCH_PAGE),页面大小取自作业的纸张(Media)、可打印区域和方向(Pageable时取自它的各页),
 * 每页以144dpi存为PNG:设置print.dir给出的目录(相对于系统目录),缺省为临时目录,
 * 文件名为"作业名-时间-序号-页号.png"
 */
public class StubPrinter implements PrintService {
	public static final String NAME = "stub-printer";
	/** 图片每英寸的像素数 */
	static final int DPI = 144;
	private static int jobCount;

	/** 存放打印页的目录 */
	public static File getPrintDir() {
		if (SysMgr.getProperty("print.dir", "").length() == 0) {
			return new File(SysMgr.getTmpPath());
		}
		return new File(SysMgr.getConfPath("print.dir"));
	}

	/** 由作业的属性得出页面格式(单位为1/72英寸),缺省为纵向A4、可打印区域为整张纸 */
	static PageFormat getPageFormat(AttributeSet attributes) {
		MediaSize size = MediaSize.ISO.A4;
		Object media = attributes.get(Media.class);
		if (media instanceof MediaSizeName && MediaSize.getMediaSizeForName((MediaSizeName) media) != null) {
			size = MediaSize.getMediaSizeForName((MediaSizeName) media);
		}
		Paper paper = new Paper();
		paper.setSize(size.getX(MediaSize.INCH) * 72, size.getY(MediaSize.INCH) * 72);
		paper.setImageableArea(0, 0, paper.getWidth(), paper.getHeight());
		MediaPrintableArea area = (MediaPrintableArea) attributes.get(MediaPrintableArea.class);
		if (area != null) {
			float[] a = area.getPrintableArea(MediaPrintableArea.INCH);
			paper.setImageableArea(a[0] * 72, a[1] * 72, a[2] * 72, a[3] * 72);
		}
		PageFormat pf = new PageFormat();
		pf.setPaper(paper);
		if (OrientationRequested.LANDSCAPE.equals(attributes.get(OrientationRequested.class))) {
			pf.setOrientation(PageFormat.LANDSCAPE);
		}
		return pf;
	}

	public String getName() {
		return NAME;
	}

	public DocPrintJob createPrintJob() {
		return new Job();
	}

	/**
	 * Service listeners are ignored, so no attribute change events are ever sent.
	 */
	public void addPrintServiceAttributeListener(PrintServiceAttributeListener listener) {
	}

	public void removePrintServiceAttributeListener(PrintServiceAttributeListener listener) {
	}

	public PrintServiceAttributeSet getAttributes() {
		PrintServiceAttributeSet set = new HashPrintServiceAttributeSet();
		set.add(new PrinterName(NAME, null));
		return set;
	}

	public PrintServiceAttribute getAttribute(Class category) {
		return (PrintServiceAttribute) getAttributes().get(category);
	}

	public DocFlavor[] getSupportedDocFlavors() {
		return new DocFlavor[] { DocFlavor.SERVICE_FORMATTED.PRINTABLE, DocFlavor.SERVICE_FORMATTED.PAGEABLE };
	}

	public boolean isDocFlavorSupported(DocFlavor flavor) {
		return DocFlavor.SERVICE_FORMATTED.PRINTABLE.equals(flavor) || DocFlavor.SERVICE_FORMATTED.PAGEABLE.equals(flavor);
	}

	public Class[] getSupportedAttributeCategories() {
		return new Class[] { JobName.class, Media.class, MediaPrintableArea.class, OrientationRequested.class };
	}

	public boolean isAttributeCategorySupported(Class category) {
		Class[] categories = getSupportedAttributeCategories();
		for (int i = 0; i < categories.length; i++) {
			if (categories[i] == category) {
				return true;
			}
		}
		return false;
	}

	public Object getDefaultAttributeValue(Class category) {
		if (category == Media.class) {
			return MediaSizeName.ISO_A4;
		} else if (category == OrientationRequested.class) {
			return OrientationRequested.PORTRAIT;
		} else if (category == JobName.class) {
			return new JobName("print", null);
		}
		return null;
	}

	public Object getSupportedAttributeValues(Class category, DocFlavor flavor, AttributeSet attributes) {
		return isAttributeCategorySupported(category) ? getDefaultAttributeValue(category) : null;
	}

	public boolean isAttributeValueSupported(Attribute attrval, DocFlavor flavor, AttributeSet attributes) {
		return isAttributeCategorySupported(attrval.getCategory());
	}

	public AttributeSet getUnsupportedAttributes(DocFlavor flavor, AttributeSet attributes) {
		// Always null, which the PrintService contract reads as all attributes supported, even for
		// categories this service does not list.
		return null;
	}

	public ServiceUIFactory getServiceUIFactory() {
		return null;
	}

	/**
	 * 打印作业:各页画到白底图片上,存为PNG
	 */
	class Job implements DocPrintJob {
		public PrintService getPrintService() {
			return StubPrinter.this;
		}

		public PrintJobAttributeSet getAttributes() {
			// An empty set each time, whatever attributes the job was printed with, unlike a real
			// print job.
			return new HashPrintJobAttributeSet();
		}

		/**
		 * Job listeners are ignored, so callers waiting for completion events such as JOB_COMPLETE
		 * never receive one.
		 */
		public void addPrintJobListener(PrintJobListener listener) {
		}

		public void removePrintJobListener(PrintJobListener listener) {
		}

		public void addPrintJobAttributeListener(PrintJobAttributeListener listener, PrintJobAttributeSet attributes) {
		}

		public void removePrintJobAttributeListener(PrintJobAttributeListener listener) {
		}

		public void print(Doc doc, PrintRequestAttributeSet attributes) throws PrintException {
			if (!isDocFlavorSupported(doc.getDocFlavor())) {
				throw new PrintException("不支持的文档类型" + doc.getDocFlavor());
			}
			try {
				Pageable book = doc.getPrintData() instanceof Pageable ? (Pageable) doc.getPrintData() : null;
				Printable printable = book == null ? (Printable) doc.getPrintData() : null;
				PageFormat pf = getPageFormat(attributes);
				JobName jobName = (JobName) attributes.get(JobName.class);
				String prefix;
				synchronized (StubPrinter.class) {
					prefix = (jobName == null ? "print" : jobName.getValue()) + "-" + System.currentTimeMillis() + "-" + (++jobCount);
				}
				File dir = getPrintDir();
				dir.mkdirs();
				for (int page = 0; book == null || book.getNumberOfPages() == Pageable.UNKNOWN_NUMBER_OF_PAGES
						|| page < book.getNumberOfPages(); page++) {
					if (book != null) {
						printable = book.getPrintable(page);
						pf = book.getPageFormat(page);
					}
					BufferedImage image = new BufferedImage((int) Math.ceil(pf.getWidth() * DPI / 72),
							(int) Math.ceil(pf.getHeight() * DPI / 72), BufferedImage.TYPE_INT_RGB);
					Graphics2D g = image.createGraphics();
					g.setColor(Color.WHITE);
					g.fillRect(0, 0, image.getWidth(), image.getHeight());
					g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
					g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
					g.scale(DPI / 72.0, DPI / 72.0);
					g.setColor(Color.BLACK);
					int result = printable.print(g, pf, page);
					g.dispose();
					if (result == Printable.NO_SUCH_PAGE) {
						break;
					}
					ImageIO.write(image, "png", new File(dir, prefix + "-" + (page + 1) + ".png"));
				}
			} catch (Exception e) {
				throw new PrintException(e);
			}
		}
	}
}
