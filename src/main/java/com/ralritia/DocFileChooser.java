/*
 * Swing file chooser that opens at a path: a directory becomes the current folder, anything else
 * is preselected, and getPath gives null when nothing is selected.
 */
package com.ralritia;

import java.io.File;

import javax.swing.JFileChooser;

/**
 * 文件选择框，从给定的文件或目录开始
 */
public class DocFileChooser extends JFileChooser {

	public void setPath(String path) {
		if (path != null && path.length() > 0) {
			File f = new File(path);
			if (f.isDirectory()) {
				setCurrentDirectory(f);
			} else {
				setSelectedFile(f);
			}
		}
	}

	public String getPath() {
		return getSelectedFile() == null ? null : getSelectedFile().getPath();
	}
}
