/*
 * A request with a command, a connection id and named string parameters, converted to and from
 * XML. The string constructor reads a root element's command and connid attributes and its param
 * children, and serialize writes the same shape back.
 */
package com.hg.util;

import java.util.HashMap;
import java.util.Iterator;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * 客户端发给服务器的请求：命令、连接id和参数，以XML传送
 */
public class Request {
	public String command = "";
	public String connectionId = "";
	private HashMap params = new HashMap();

	public Request() {
	}

	public Request(String data) throws HgException {
		try {
			Element root = DocumentHelper.parseText(data).getRootElement();
			command = root.attributeValue("command", "");
			connectionId = root.attributeValue("connid", "");
			for (Iterator it = root.elementIterator("param"); it.hasNext();) {
				Element e = (Element) it.next();
				// A repeated parameter name keeps the last value, and a param with no name is
				// stored under null.
				params.put(e.attributeValue("name"), e.getText());
			}
		} catch (Exception e) {
			throw new HgException(e);
		}
	}

	public void put(String name, String value) {
		params.put(name, value);
	}

	public String getParam(String name) {
		return (String) params.get(name);
	}

	public String serialize() throws HgException {
		Document doc = DocumentHelper.createDocument();
		Element root = doc.addElement("request");
		root.addAttribute("command", command);
		root.addAttribute("connid", connectionId);
		// Parameters are written in HashMap order, not in the order they were put.
		for (Iterator it = params.keySet().iterator(); it.hasNext();) {
			String name = (String) it.next();
			String value = (String) params.get(name);
			// A parameter set to null is left out of the XML.
			if (value != null) {
				root.addElement("param").addAttribute("name", name).setText(value);
			}
		}
		return doc.asXML();
	}
}
