/*
 * Main window of the viewer. It hosts one JpdViewer, saves the viewer's state when the window
 * closes, and opens either the document given on the command line or, with no arguments, the jar
 * it runs from. addViewer copies the viewer's classes and resources from the running code location
 * into a jar being written.
 */
package com.hg.pdfviewer;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.swing.JFrame;

import com.hg.util.StreamUtil;

/**
 * 阅读器的窗口:打开命令行给出的jpd或jar文档;没有参数而本程序在jar中时(带阅读器的jar文档)打开这个jar
 */
public class JpdFrame extends JFrame {
	public JpdViewer viewer = new JpdViewer();

	public JpdFrame() {
		super(Resource.getString("JPD Explorer"));
		viewer.setFrame(this);
		getContentPane().add(viewer);
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				viewer.writeState();
			}
		});
	}

	private static File codeSource() throws Exception {
		// The location is a directory when running from class files and a file when running from a
		// jar.
		return new File(JpdFrame.class.getProtectionDomain().getCodeSource().getLocation().toURI());
	}

	/**
	 * 把阅读器(本包的类和资源及其用到的StreamUtil)放入jar,使jar文档可以由java -jar运行
	 */
	public static void addViewer(JarOutputStream jos) throws Exception {
		ArrayList names = new ArrayList();
		File src = codeSource();
		if (src.isDirectory()) {
			// From a class directory, every file under the package directory is listed
			// recursively, with slash-separated names relative to the root, as jar entry names
			// are.
			listFiles(new File(src, "com/hg/pdfviewer"), "com/hg/pdfviewer/", names);
		} else {
			ZipFile zf = new ZipFile(src);
			for (Enumeration en = zf.entries(); en.hasMoreElements();) {
				ZipEntry e = (ZipEntry) en.nextElement();
				if (e.getName().startsWith("com/hg/pdfviewer/") && !e.isDirectory()) {
					names.add(e.getName());
				}
			}
			zf.close();
		}
		names.add("com/hg/util/StreamUtil.class");
		for (int i = 0; i < names.size(); i++) {
			// Each name is read back through the class loader, which serves it from a directory or
			// a jar alike.
			InputStream in = JpdFrame.class.getClassLoader().getResourceAsStream((String) names.get(i));
			jos.putNextEntry(new ZipEntry((String) names.get(i)));
			StreamUtil.copy(in, jos);
			in.close();
		}
	}

	private static void listFiles(File dir, String path, ArrayList names) {
		File[] files = dir.listFiles();
		// listFiles returns null for an unreadable directory, and the loop then adds nothing.
		for (int i = 0; files != null && i < files.length; i++) {
			if (files[i].isDirectory()) {
				listFiles(files[i], path + files[i].getName() + "/", names);
			} else {
				names.add(path + files[i].getName());
			}
		}
	}

	public static void main(String[] args) throws Exception {
		JpdFrame frame = new JpdFrame();
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.setSize(800, 600);
		frame.setVisible(true);
		if (args.length > 0) {
			frame.viewer.open(args[0]);
		} else if (codeSource().isFile()) {
			frame.viewer.open(codeSource().getPath());
		}
	}
}
