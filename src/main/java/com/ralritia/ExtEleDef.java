/*
 * One extension element definition with its names, class, script and parameter list; it displays
 * as its name.
 */
package com.ralritia;

import java.util.ArrayList;

/**
 * extele.xml中的扩展元件定义,params为ParamDef
 */
public class ExtEleDef {
	public String name, caption, className, script = "";
	public ArrayList params = new ArrayList();

	public String toString() {
		return name;
	}
}
