/*
 * Holds the data flavors used to tag drag-and-drop payloads, plus one rectangle shared during
 * drags. The static initializer resolves this class once into dragUtilClass and builds every
 * flavor from it, so all seven exist before any field can be read.
 */
package com.ralritia;

import java.awt.Rectangle;
import java.awt.datatransfer.DataFlavor;

public class DragUtil {
	public static final DataFlavor varTreeFlavor;
	public static final DataFlavor xdataFlavor;
	public static final DataFlavor compTypeFlavor;
	public static final DataFlavor mRectXmlFlavor;
	public static final DataFlavor sRectXmlFlavor;
	public static final DataFlavor sRectXmlTxtFlavor;
	public static final DataFlavor slideFlavor;
	/**
	 * One mutable rectangle shared by every user of the class, created empty when the class loads.
	 */
	public static Rectangle dragRect;
    /**
     * Filled by the first lookup in the static block; each later null check finds it set and skips
     * Class.forName.
     */
    static Class dragUtilClass;
    
	static {
		Class cls;
		if((cls = dragUtilClass) == null) {
			try {
				cls = dragUtilClass = Class.forName("com.ralritia.DragUtil");
			} catch(ClassNotFoundException ex) {
				// A lookup failure becomes an error, so class initialization fails rather than
				// leaving flavors null.
				throw new NoClassDefFoundError(ex.getMessage());
			}
		}
		// Each flavor uses the Java serialized-object MIME type with DragUtil as representation
		// class, so the flavors differ only in their human-presentable name.
		varTreeFlavor = new DataFlavor(cls, "varTree");

		if((cls = dragUtilClass) == null) {
			try {
				cls = dragUtilClass = Class.forName("com.ralritia.DragUtil");
			} catch(ClassNotFoundException ex) {
				throw new NoClassDefFoundError(ex.getMessage());
			}
		}
		xdataFlavor = new DataFlavor(cls, "xdataFlavor");

		if((cls = dragUtilClass) == null) {
			try {
				cls = dragUtilClass = Class.forName("com.ralritia.DragUtil");
			} catch(ClassNotFoundException ex) {
				throw new NoClassDefFoundError(ex.getMessage());
			}
		}
		compTypeFlavor = new DataFlavor(cls, "compType");

		if((cls = dragUtilClass) == null) {
			try {
				cls = dragUtilClass = Class.forName("com.ralritia.DragUtil");
			} catch(ClassNotFoundException ex) {
				throw new NoClassDefFoundError(ex.getMessage());
			}
		}
		mRectXmlFlavor = new DataFlavor(cls, "mRectXml");

		if((cls = dragUtilClass) == null) {
			try {
				cls = dragUtilClass = Class.forName("com.ralritia.DragUtil");
			} catch(ClassNotFoundException ex) {
				throw new NoClassDefFoundError(ex.getMessage());
			}
		}
		sRectXmlFlavor = new DataFlavor(cls, "sRectXml");

		if((cls = dragUtilClass) == null) {
			try {
				cls = dragUtilClass = Class.forName("com.ralritia.DragUtil");
			} catch(ClassNotFoundException ex) {
				throw new NoClassDefFoundError(ex.getMessage());
			}
		}
		sRectXmlTxtFlavor = new DataFlavor(cls, "sRectXmlTxt");

		if((cls = dragUtilClass) == null) {
			try {
				cls = dragUtilClass = Class.forName("com.ralritia.DragUtil");
			} catch(ClassNotFoundException ex) {
				throw new NoClassDefFoundError(ex.getMessage());
			}
		}
		slideFlavor = new DataFlavor(cls, "slideFlavor");
	    dragRect = new Rectangle();
	}

}
