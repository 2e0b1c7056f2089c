/*
 * Sends one mail through SMTP. The host and port come from settings, the body is UTF-8 text, and
 * each attachment path becomes a file part whose name is encoded in UTF-8 so that non-ASCII names
 * are kept.
 */
package com.hg.util;

import java.io.File;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;

/**
 * 发送邮件,SMTP服务器由设置mail.host、mail.port(缺省25)给出
 */
public class MailUtil {
	/**
	 * to可为逗号分隔的多个地址,attachments为附件文件路径
	 */
	public static void sendMail(String from, String to, String subject, String content, String[] attachments) throws HgException {
		Properties props = new Properties();
		props.put("mail.smtp.host", SysMgr.getProperty("mail.host", "localhost"));
		props.put("mail.smtp.port", SysMgr.getProperty("mail.port", "25"));
		try {
			MimeMessage msg = new MimeMessage(Session.getInstance(props));
			msg.setFrom(new InternetAddress(from));
			// InternetAddress.parse splits a comma-separated list into one recipient per item.
			msg.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to));
			msg.setSubject(subject, "UTF-8");
			MimeMultipart mp = new MimeMultipart();
			MimeBodyPart text = new MimeBodyPart();
			text.setText(content, "UTF-8");
			mp.addBodyPart(text);
			// attachments must not be null; an empty array sends a message with only the text
			// part.
			for (int i = 0; i < attachments.length; i++) {
				MimeBodyPart att = new MimeBodyPart();
				att.setDataHandler(new DataHandler(new FileDataSource(attachments[i])));
				att.setFileName(MimeUtility.encodeText(new File(attachments[i]).getName(), "UTF-8", null));
				mp.addBodyPart(att);
			}
			msg.setContent(mp);
			Transport.send(msg);
		} catch (Exception e) {
			throw new HgException(e);
		}
	}
}
