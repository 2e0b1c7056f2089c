/*
 * Paints an element by evaluating the script given at construction, with the element bound to
 * "comp" and the graphics to "g". Script errors are logged with their stack trace instead of being
 * thrown.
 */
package com.ralritia;

import com.hg.util.HgException;
import com.hg.util.LogUtil;
import com.hg.util.ScriptUtil;
import com.hg.xdoc.ExtEle;

import java.awt.Graphics;
import java.util.HashMap;

public class EleScript extends ExtEle {

	private String script;

	public EleScript(String script) {
		this.script = script;
	}

	public void paint(Graphics g) {
		try {
			HashMap var = new HashMap();
			var.put("comp", this);
			var.put("g", g);
			ScriptUtil.eval(script, var);
		} catch (Exception e) {
			LogUtil.error(HgException.getStackTraceMsg(e));
		}
	}

}
