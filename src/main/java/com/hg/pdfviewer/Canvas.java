/*
 * Holds the JpdViewer for a page canvas; Document2 creates and caches one per page index.
 */
package com.hg.pdfviewer;

/**
 * 页面的画布,由JpdViewer.canvas(页)取得,记有所在的阅读器
 */
public class Canvas {
	public JpdViewer viewer;
}
