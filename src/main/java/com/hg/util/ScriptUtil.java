package com.hg.util;

import java.util.Iterator;
import java.util.Map;

import bsh.EvalError;
import bsh.Interpreter;

/**
 * 执行BeanShell脚本
 */
public class ScriptUtil {
	public static Object eval(String script) throws HgException {
		return eval(script, null);
	}

	/**
	 * vars中的键值作为脚本变量，返回脚本的值
	 */
	public static Object eval(String script, Map vars) throws HgException {
		Interpreter bsh = new Interpreter();
		try {
			if (vars != null) {
				for (Iterator it = vars.keySet().iterator(); it.hasNext();) {
					String name = (String) it.next();
					bsh.set(name, vars.get(name));
				}
			}
			return bsh.eval(script);
		} catch (EvalError e) {
			throw new HgException(e);
		}
	}
}
