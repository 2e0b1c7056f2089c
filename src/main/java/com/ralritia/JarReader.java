/*
 * Finds the entry ROOT + source.xdoc in a zip stream laid out as JarWriter writes it and parses it
 * with DocLoader.readXdoc. HgException passes through, other exceptions are wrapped, and a stream
 * without that entry raises an HgException.
 */
package com.ralritia;

import com.hg.util.HgException;

import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * 读取阅读器格式(jar/jpd)中的文档源
 */
public class JarReader {
	public static XDoc read(InputStream in) throws HgException {
		try {
			ZipInputStream zis = new ZipInputStream(in);
			ZipEntry e;
			while ((e = zis.getNextEntry()) != null) {
				if (e.getName().equals(JarWriter.ROOT + "source.xdoc"))
					return DocLoader.readXdoc(zis);
			}
		} catch (HgException e) {
			throw e;
		} catch (Exception e) {
			throw new HgException(e);
		}
		throw new HgException("不是阅读器格式的文档");
	}
}
