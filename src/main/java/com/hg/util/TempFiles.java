package com.hg.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * 临时文件,位于系统临时目录(SysMgr.getTmpPath())下的xdoc目录
 */
public class TempFiles {
	private static File dir() {
		File d = new File(SysMgr.getTmpPath(), "xdoc");
		d.mkdirs();
		return d;
	}

	/**
	 * 新临时文件的路径,ext为扩展名
	 */
	public static String createName(String ext) {
		return new File(dir(), StringUtil.newId() + "." + ext).getPath();
	}

	public static File createFile() throws IOException {
		return File.createTempFile("tmp", "", dir());
	}

	/**
	 * 按名称打开临时文件,名称不能含路径
	 */
	public static FileInputStream openStream(String name) throws FileNotFoundException {
		return new FileInputStream(new File(dir(), new File(name).getName()));
	}
}
