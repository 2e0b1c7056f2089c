/*
 * Writes an HTML page and its images as one MIME multipart/related message. The constructor writes
 * the message headers and opens the HTML part. Every later write call encodes its text as
 * quoted-printable. addImage queues pictures by location name, and finish appends each queued
 * picture as a base64 PNG part followed by the closing boundary. Call finish after the last write
 * and before close. The charset given to the constructor drives both the character stream and the
 * bytes that quoted-printable escapes.
 */
package com.ralritia;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.HashMap;
import java.util.Set;

import javax.imageio.ImageIO;

/**
 * 将HTML编码为MHT文件的Writer
 */
public class MhtmlWriter extends Writer {
	/**
	 * Character stream over the caller's output. Header lines reach it unencoded through
	 * writeLine; body text reaches it through encodeQuotedPrintable.
	 */
	private OutputStreamWriter writer;
	/**
	 * Separates the parts. Each part starts with "--" plus this value, and finish ends the message
	 * with this value followed by "--".
	 */
	private static final String BOUNDARY = "------=_NextPart_000_0000_01C9CD87.51B9CD20";
	/**
	 * Maps an image name to its BufferedImage. addImage fills it and finish empties it. The name
	 * becomes the part's Content-Location, and because this is a HashMap the image parts come out
	 * in no set order.
	 */
	private HashMap images = new HashMap();
	/**
	 * Writes raw text plus CRLF without encoding it and without touching column, so MIME header
	 * lines go out exactly as given.
	 */
	private void writeLine(String s) throws IOException{
        writeChars(s.toCharArray(), 0, s.length(), false);
        writeChars(new char[]{'\r', '\n'}, 0, 2, false);
	}
	public MhtmlWriter(OutputStream stream, String encoding) throws IOException{
        writer = new OutputStreamWriter(stream, encoding);
        writeLine("From: <由 Acme XDOC 保存>");
        writeLine("Subject: XDOC");
        writeLine("Date: Tue, 5 May 2009 13:42:23 +0800");
        writeLine("MIME-Version: 1.0");
        writeLine("Content-Type: multipart/related;");
        writeLine("    type=\"text/html\";");
		writeLine("    boundary=\"" + BOUNDARY + "\"");
        writeLine("X-MimeOLE: Produced By Acme XDOC");
		writeLine("");
        writeLine("This is a multi-part message in MIME format.");
        writeLine("");
        writeLine("--" + BOUNDARY);
        writeLine("Content-Type: text/html;");
        writeLine("    charset=\"" + encoding + "\"");
        writeLine("Content-Transfer-Encoding: quoted-printable");
        writeLine("Content-Location:");
        // This blank line ends the HTML part's headers, so whatever write sends next becomes that
        // part's body.
        writeLine("");
	}
	/** 当前行已写的字符数,用于软换行 */
	private int column = 0;

	/**
	 * 将字符串文本进行quoted-printable编码:可打印的ASCII字符和空格原样,换行保留,
	 * 其他字符按输出流编码的各字节写为=XX;行长超过76时加软换行"="
	 * @param source 源字符串
	 * @return 编码后的字符串
     * @exception UnsupportedEncodingException 如果不支持输出流编码
	 */
	private String encodeQuotedPrintable(String source) throws UnsupportedEncodingException{
			// Encoding works on bytes in the output charset, so one non-ASCII character can turn
			// into several =XX codes.
			byte[] bytes = source.getBytes(writer.getEncoding());
			StringBuffer buff = new StringBuffer();
			for (int i = 0; i < bytes.length; i++) {
				int b = bytes[i] & 0xff;
				String code;
				// A line feed becomes CRLF and resets column, so hard line breaks in the HTML stay
				// real line breaks.
				if (b == '\n') {
					buff.append("\r\n");
					column = 0;
					continue;
				} else if ((b >= '!' && b <= '~' && b != '=') || b == ' ') {
					code = String.valueOf((char) b);
				} else {
					// Pads to two hex digits by setting bit 8 and dropping the leading 1. For
					// example, byte 0x09 gives 0x109, then "109", then "09", then "=09"; byte 0xE4
					// gives "=E4".
					code = "=" + Integer.toHexString(0x100 | b).substring(1).toUpperCase();
				}
				// Inserts a soft break when the next code would pass column 75. At column 74, a
				// three-character =XX would reach 77, so "=\r\n" is written first; no encoded line
				// holds more than 75 characters before its soft-break "=".
				if (column + code.length() > 75) {
					buff.append("=\r\n");
					column = 0;
				}
				buff.append(code);
				// column is a field, so the count carries across separate write calls and breaks
				// stay correct even when text arrives in small pieces.
				column += code.length();
			}
			return buff.toString();
	}

	/**
	 * Every character written through the Writer API goes through quoted-printable encoding,
	 * unlike the header lines written by writeLine.
	 */
	public void write(char[] cbuf, int off, int len) throws IOException{
        writeChars(cbuf, off, len, true);
	}

	private void writeChars(char[] cbuf, int off, int len, boolean isEncoded) throws IOException{
		String s = new String(cbuf, off, len);
		if(isEncoded)
			s = encodeQuotedPrintable(s);
		writer.write(s);
			
	}
	/**
	 * 完成WRITER工作
	 * @exception IOException 输出流无法输出
	 */
	public void finish() throws IOException{
		
		// Each image is encoded to PNG bytes in memory and then written as its own part: a
		// boundary line, headers naming its Content-Location, a blank line, and the base64 text.
		if(images.size() > 0){
			for(String s: (Set<String>)images.keySet()){
			    ByteArrayOutputStream s2 = new ByteArrayOutputStream();
			    ImageIO.write((BufferedImage)images.get(s), "png", s2);
				
                writeLine("");
                writeLine("--" + BOUNDARY);
                writeLine("Content-Type: image/png");
                writeLine("Content-Transfer-Encoding: base64");
                writeLine("Content-Location: " + s);
                writeLine("");
                writeLine(com.hg.util.StringUtil.encodeBase64(s2.toByteArray()));
				
			}
			// Clearing the map means a second finish call writes only another closing boundary,
			// with no image parts.
			images.clear();
		}
		
		writeLine("");
        // The trailing "--" marks the end of the multipart message.
        writeLine("--" + BOUNDARY + "--");
	}

	/**
	 * {@link Writer#flush()}
     * @exception IOException 输出流无法输出
	 */
	public void flush() throws IOException{
		// finish does not flush, so call this method or close to push buffered output to the
		// stream.
		writer.flush();
	}

	/**
	 * {@link Writer#close()}
     * @exception IOException 输出流无法输出
	 */
	public void close() throws IOException{
		// Closing the OutputStreamWriter also closes the stream passed to the constructor.
		writer.close();
	}
	
	/**
	 * A repeated name replaces the earlier image, so only one part is written per name.
	 */
	public void addImage(String name, BufferedImage img){
		images.put(name, img);
	}
}
