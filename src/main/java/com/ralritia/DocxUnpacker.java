/*
 * Extracts a zip stream into a new temporary directory and returns that directory's path with a
 * trailing separator.
 */
package com.ralritia;

import com.hg.util.StreamUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * 将docx包解压到临时目录
 */
public class DocxUnpacker {
	/**
	 * 返回以分隔符结尾的临时目录
	 */
	public static String unzip(InputStream in) throws IOException {
		File dir = File.createTempFile("docx", "");
		// createTempFile reserves a unique name, which is then turned into a directory.
		dir.delete();
		dir.mkdirs();
		ZipInputStream zis = new ZipInputStream(in);
		ZipEntry e;
		while ((e = zis.getNextEntry()) != null) {
			File f = new File(dir, e.getName());
			// An entry resolving outside the directory raises IOException; the separator suffix
			// stops a sibling whose name only starts with the directory name from matching.
			if (!f.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator)) {
				throw new IOException("Invalid entry: " + e.getName());
			}
			if (e.isDirectory()) {
				f.mkdirs();
				continue;
			}
			// Parents are created because an entry may come before its directory entry, or with
			// none.
			f.getParentFile().mkdirs();
			OutputStream out = new FileOutputStream(f);
			try {
				StreamUtil.copy(zis, out);
			} finally {
				out.close();
			}
		}
		return dir.getPath() + File.separator;
	}
}
