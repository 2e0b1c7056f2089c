package stubs;

import javax.print.DocFlavor;
import javax.print.MultiDocPrintService;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.attribute.AttributeSet;

/**
 * 打印替身:javax.print的打印服务查找(由META-INF/services/javax.print.PrintServiceLookup登记),
 * 提供一台打印机StubPrinter("stub-printer"),也作为缺省打印机
 */
public class StubPrinterLookup extends PrintServiceLookup {
	static final StubPrinter PRINTER = new StubPrinter();

	public PrintService[] getPrintServices(DocFlavor flavor, AttributeSet attributes) {
		if (flavor != null && !PRINTER.isDocFlavorSupported(flavor)) {
			return new PrintService[0];
		}
		return getPrintServices();
	}

	public PrintService[] getPrintServices() {
		return new PrintService[] { PRINTER };
	}

	/**
	 * No multi-document services; the stub printer is the only service and the default.
	 */
	public MultiDocPrintService[] getMultiDocPrintServices(DocFlavor[] flavors, AttributeSet attributes) {
		return new MultiDocPrintService[0];
	}

	public PrintService getDefaultPrintService() {
		return PRINTER;
	}
}
