/*
 * DynamicArea subclass that adds public inputType and attributes fields; the constructor only
 * forwards its arguments.
 */
package com.ralritia;

import com.hg.swing.DynamicArea;

import java.awt.Shape;
import java.util.Map;

public class FormShape extends DynamicArea {
	public String inputType;
	public Map attributes;

	public FormShape(String s, Shape shape, int i) {
		super(s, shape, i);
	}
}
