/*
 * Prints an 80-paragraph document through XmlUtils to "stub-printer", with the pages written as
 * files under the print.dir property. It then writes the document as PDF through an ftp URL to a
 * local FTP server started by FtpStub and checks the uploaded file's size.
 */
package com.ralritia;

import static org.junit.Assert.*;

import com.hg.util.FileOutput;

import java.io.File;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.nio.file.Files;

import org.apache.ftpserver.FtpServer;
import org.junit.Test;

import stubs.FtpStub;

/**
 * 交付:打印到打印替身stub-printer(各页存为PNG),上传到FTP替身
 */
public class DeliveryTest {
	@Test
	public void printAndUpload() throws Exception {
		File dir = Files.createTempDirectory("delivery").toFile();
		StringBuffer xml = new StringBuffer("<xdoc><body>");
		for (int i = 1; i <= 80; i++)
			xml.append("<para><text>第" + i + "段</text></para>");
		XDoc doc = DocLoader.parse(xml.append("</body></xdoc>").toString());
		System.setProperty("print.dir", new File(dir, "print").getPath());
		try {
			XmlUtils.printDocument(doc, "stub-printer");
		} finally {
			// The property is cleared in finally so that later printing does not go to this
			// folder.
			System.clearProperty("print.dir");
		}
		// Eighty short paragraphs fill two pages, so two files appear, and printing leaves the
		// document's scale at 1.0.
		assertEquals(2, new File(dir, "print").list().length);
		assertEquals(1.0, doc.scale, 0);

		ServerSocket free = new ServerSocket(0);
		int port = free.getLocalPort();
		free.close();
		FtpServer ftp = FtpStub.start(port, new File(dir, "ftp"));
		try {
			OutputStream out = new FileOutput("ftp://127.0.0.1:" + port + "/x.pdf").open();
			DocumentIO.writeStreamAs(doc, out, "pdf");
			out.close();
		} finally {
			ftp.stop();
		}
		assertTrue(new File(dir, "ftp/x.pdf").length() > 1000);
	}
}
