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
	private OutputStreamWriter writer;
	/**
	 * Every part starts with "--" plus this boundary and the stream ends with it followed by "--",
	 * so this text must never occur inside any part's content.
	 */
	private static final String BOUNDARY = "------=_NextPart_000_0000_01C9CD87.51B9CD20";
	private HashMap images = new HashMap();
	/**
	 * Header lines are written raw, without quoted-printable, and end with CRLF as MIME line
	 * breaks require.
	 */
	private void writeLine(String s) throws IOException{
        writeChars(s.toCharArray(), 0, s.length(), false);
        writeChars(new char[]{'\r', '\n'}, 0, 2, false);
	}
	/**
	 * Writes the multipart header and opens the HTML part straight away, so everything later
	 * passed to write() becomes that part's body. The declared charset is the same encoding the
	 * stream writer uses.
	 */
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
        writeLine("");
	}
	/**
	 * 将字符串文本进行quoted-printable编码
	 * @param source 源字符串
	 * @return 编码后的字符串
     * @exception UnsupportedEncodingException 如果不支持utf-8编码
	 */
	private static String encodeQuotedPrintable(String source) throws UnsupportedEncodingException{
			// Printable ASCII and space pass through, '=' becomes =3D and '\n' is kept; a char
			// that encodes to three UTF-8 bytes becomes three =XX escapes, e.g. '中' gives
			// =E4=B8=AD.
			char[] ch = source.toCharArray();
			StringBuffer buff = new StringBuffer();
			for (int i = 0; i < ch.length; i++) {
				if ((ch[i] >= '!' && ch[i] <= '~' && ch[i] != '=' && ch[i] != '\n') ||
					ch[i] == ' '){
					buff.append(ch[i]);
				} else if (ch[i] == '='){
					buff.append("=3D");
				} else if (ch[i] == '\n'){
					buff.append("\n");
				}else {
					StringBuffer b = new StringBuffer();
					b.append(ch[i]);
					String string = b.toString();
					byte[] bytes = null;
					String utf8string = "utf-8";
					bytes = string.getBytes(utf8string);
					// 仅处理三字节的UTF-8字符，其余字符被丢弃
					if(bytes.length == 3){
						for(int j = 0; j< bytes.length; j++)
						{
							// 负字节的十六进制形式为"ffffffXX"，取最后两位
							String str = String.valueOf(Integer.toHexString(bytes[j]));
							// Indexes 6 and 7 always exist here: every byte of a three-byte UTF-8
							// sequence is 0x80 or above, so it is negative and prints as eight hex
							// digits.
							char c1, c2;
							// Subtracting 32 uppercases a hex letter, e.g. 'd' (100) becomes 'D'
							// (68); digits are kept as they are.
							if(str.charAt(6) >= 'a' && str.charAt(6) <= 'z'){
								c1 = (char)(str.charAt(6) - 32);
							}else{
								c1 = str.charAt(6);
							}
							if(str.charAt(7) >= 'a' && str.charAt(7) <= 'z'){
								c2 = (char)(str.charAt(7) - 32);
							}else{
								c2 = str.charAt(7);
							}
                            buff.append("=").append(c1).append(c2);
						}
					}
				}
			}
			return buff.toString();
	}

	/**
	 * Text written through the public Writer API is always quoted-printable encoded.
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
		
		// Call before close(). This adds one base64 PNG part per image, with its name as
		// Content-Location, and then the closing boundary. Images are cleared so they are not
		// emitted twice.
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
			images.clear();
		}
		
		writeLine("");
        writeLine("--" + BOUNDARY + "--");
	}

	/**
	 * {@link Writer#flush()}
     * @exception IOException 输出流无法输出
	 */
	public void flush() throws IOException{
		writer.flush();
	}

	/**
	 * {@link Writer#close()}
     * @exception IOException 输出流无法输出
	 */
	public void close() throws IOException{
		// Does not call finish(), so the closing boundary is present only if finish() ran first.
		writer.close();
	}
	
	/**
	 * A repeated name replaces the earlier image. The name becomes the part's Content-Location,
	 * which the HTML has to reference.
	 */
	public void addImage(String name, BufferedImage img){
		images.put(name, img);
	}
}
