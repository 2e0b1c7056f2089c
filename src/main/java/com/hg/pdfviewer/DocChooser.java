/*
 * JFileChooser with path helpers; setPath ignores a null or empty path, and getSelectedPath needs
 * a file to be selected.
 */
package com.hg.pdfviewer;

import java.io.File;

import javax.swing.JFileChooser;

/**
 * 选择文档的对话框,以路径设置和取得所选文件
 */
public class DocChooser extends JFileChooser {
	public void setPath(String path) {
		if (path != null && path.length() > 0) {
			setSelectedFile(new File(path));
		}
	}

	public String getSelectedPath() {
		return getSelectedFile().getPath();
	}
}
