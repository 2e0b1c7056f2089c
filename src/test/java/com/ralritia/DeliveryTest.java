/*
 * Prints an 80-paragraph document to a stub printer, mails an attachment through an SMTP stub and
 * uploads a PDF through an FTP URL to an FTP stub, then checks the files the stubs left under one
 * temporary directory. Each system property is set just before the call that reads it and cleared
 * in a finally block, so later tests never see it. The mail check comes last and reads the message
 * file written while the SMTP stub was running, so it still works after the stub has stopped.
 */
package com.ralritia;

import static org.junit.Assert.*;

import com.hg.util.FileOutput;
import com.hg.util.MailUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Properties;

import javax.mail.Session;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.apache.ftpserver.FtpServer;
import org.junit.Test;
import org.subethamail.smtp.server.SMTPServer;

import stubs.FtpStub;
import stubs.SmtpStub;

/**
 * 交付:打印到打印替身stub-printer(各页存为PNG),上传到FTP替身,经邮件替身发送带附件的邮件(存为.eml)
 */
public class DeliveryTest {
	@Test
	public void printUploadAndMail() throws Exception {
		File dir = Files.createTempDirectory("delivery").toFile();
		// The document's length is chosen so that it prints as exactly two pages, which is what
		// the print directory count below requires.
		StringBuffer xml = new StringBuffer("<xdoc><body>");
		for (int i = 1; i <= 80; i++)
			xml.append("<para><text>第" + i + "段</text></para>");
		XDoc doc = DocLoader.parse(xml.append("</body></xdoc>").toString());
		System.setProperty("print.dir", new File(dir, "print").getPath());
		try {
			XmlUtils.printDocument(doc, "stub-printer");
		} finally {
			System.clearProperty("print.dir");
		}
		assertEquals(2, new File(dir, "print").list().length);
		// Printing must leave the document's scale at exactly 1.0.
		assertEquals(1.0, doc.scale, 0);

		// Port 0 lets the stub choose a free port, and getPortAllocated reports it so it can be
		// passed on through mail.port.
		SMTPServer smtp = SmtpStub.start(0, new File(dir, "mail"));
		File att = new File(dir, "a.txt");
		Files.write(att.toPath(), "附件".getBytes("UTF-8"));
		System.setProperty("mail.host", "127.0.0.1");
		System.setProperty("mail.port", String.valueOf(smtp.getPortAllocated()));
		try {
			MailUtil.sendMail("s@x.test", "a@b.test", "主题", "正文", new String[] { att.getPath() });
		} finally {
			System.clearProperty("mail.host");
			System.clearProperty("mail.port");
			smtp.stop();
		}
		// The FTP stub needs an explicit port, so a free one is found by binding a ServerSocket to
		// port 0 and releasing it before the stub starts.
		ServerSocket free = new ServerSocket(0);
		int port = free.getLocalPort();
		free.close();
		FtpServer ftp = FtpStub.start(port, new File(dir, "ftp"));
		try {
			// FileOutput opens an upload stream for the ftp URL, and the stream is closed inside
			// the try so the transfer ends while the stub is still up.
			OutputStream out = new FileOutput("ftp://127.0.0.1:" + port + "/x.pdf").open();
			DocumentIO.writeStreamAs(doc, out, "pdf");
			out.close();
		} finally {
			ftp.stop();
		}
		// A size above 1000 bytes shows that real PDF content reached the stub's directory, not
		// just an empty file.
		assertTrue(new File(dir, "ftp/x.pdf").length() > 1000);

		File[] mails = new File(dir, "mail").listFiles();
		assertEquals(1, mails.length);
		InputStream in = new FileInputStream(mails[0]);
		MimeMessage msg = new MimeMessage(Session.getInstance(new Properties()), in);
		assertEquals("主题", msg.getSubject());
		// The text body is part 0 and the attachment is part 1; its content must decode back to
		// the UTF-8 text written to a.txt.
		MimeMultipart mp = (MimeMultipart) msg.getContent();
		assertEquals("a.txt", mp.getBodyPart(1).getFileName());
		assertEquals("附件", mp.getBodyPart(1).getContent());
		in.close();
	}
}
