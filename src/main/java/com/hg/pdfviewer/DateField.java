/*
 * Text field that formats and parses its value as year-month-day through SimpleDateFormat.
 */
package com.hg.pdfviewer;

import java.text.SimpleDateFormat;

import javax.swing.JFormattedTextField;

/**
 * 日期输入框，格式yyyy-MM-dd
 */
public class DateField extends JFormattedTextField {
	public DateField() {
		super(new SimpleDateFormat("yyyy-MM-dd"));
	}
}
