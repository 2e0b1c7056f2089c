/*
 * Block that embeds another document, taken either from url (read with format) or from srcDoc. It
 * renders by running or loading that document and taking its paragraphs and shapes as children.
 * Attributes round-trip through setAttMap and getAttMap, with "src" as the stored key for url. The
 * param text is split into name=value pairs by parseParams and merged over a copy of the owner
 * document's parameter values. During a run, the connection's result and current documents are put
 * back afterwards, so the embedded output ends up inside the outer result document.
 */
package com.ralritia;

import com.hg.sql.DbConnection;
import com.hg.util.HgException;
import com.hg.util.MapUtil;
import com.hg.util.XmlUtil;

import java.awt.image.BufferedImage;
import java.util.HashMap;

public class EmbedDocShape extends Block {
	public String url;
	public String format;
	public String param;
	public String targetType;
	public boolean enabled;
	public boolean run;
	public XDoc srcDoc;
	public BufferedImage cachedImage;

	protected DocElement createCopy(XDoc xdoc) {
		return new EmbedDocShape(xdoc, getAttMap());
	}

	public EmbedDocShape(XDoc xdoc, HashMap hashmap) {
		super(xdoc, hashmap);
	}

	protected void init() {
		super.init();
		label = "cdoc";
		url = "";
		format = "";
		param = "";
		targetType = "rect";
		fillColor = null;
		enabled = true;
		run = true;
		cachedImage = null;
	}

	public EmbedDocShape(XDoc xdoc) {
		super(xdoc);
	}

	public void setAttMap(HashMap hashmap) {
		super.setAttMap(hashmap);
		// Both "url" and "src" are read, and "src" is applied second, so it wins when both keys
		// are present.
		url = MapUtil.getString(hashmap, "url", url);
		url = MapUtil.getString(hashmap, "src", url);
		// Any "src" key clears the cached image, even when its value is unchanged.
		if (hashmap.containsKey("src"))
			cachedImage = null;
		format = MapUtil.getString(hashmap, "format", format);
		param = MapUtil.getString(hashmap, "param", param);
		targetType = MapUtil.getString(hashmap, "tarType", targetType);
		run = MapUtil.getBoolean(hashmap, "run", run);
	}

	public HashMap getAttMap() {
		HashMap hashmap = super.getAttMap();
		hashmap.put("src", url);
		hashmap.put("format", format);
		hashmap.put("param", param);
		hashmap.put("tarType", targetType);
		hashmap.put("run", String.valueOf(run));
		// Extra attributes are merged last, so a key in attributes overrides the standard values
		// written above.
		hashmap.putAll(attributes);
		return hashmap;
	}

	public Object clone() {
		EmbedDocShape embeddocshape = new EmbedDocShape(document, getAttMap());
		// The source document is deep-copied through an XML round trip; if that throws, the clone
		// shares the same srcDoc instance.
		if (srcDoc != null)
			try {
				embeddocshape.srcDoc = DocLoader.fromXml(DocLoader.toXml(srcDoc)
						.getRootElement());
			} catch (Exception exception) {
				embeddocshape.srcDoc = srcDoc;
			}
		return embeddocshape;
	}

	/**
	 * A line whose "=" sits after position 0 starts a new key, and its value is attribute-decoded.
	 * Any other line is appended, with a newline, to the last key. For example, "a=1\n2" gives a =
	 * "1\n2". Lines before the first key are dropped, and an empty string does nothing.
	 */
	public static void parseParams(HashMap hashmap, String s) {
		if (s.length() <= 0)
			return;
		String s1 = null;
		String as[] = s.split("\n");
		for (int i = 0; i < as.length; i++)
			if (as[i].indexOf("=") > 0) {
				s1 = as[i].substring(0, as[i].indexOf("="));
				hashmap.put(s1, XmlUtil.attDecode(as[i].substring(as[i]
						.indexOf("=") + 1)));
			} else if (s1 != null) {
				hashmap.put(s1, (new StringBuffer()).append(hashmap.get(s1))
						.append("\n").append(as[i]).toString());
			}

	}

	public DocElement render(DbConnection dbconnection) throws HgException {
		EmbedDocShape embeddocshape = (EmbedDocShape) super.render(dbconnection);
		embeddocshape.srcDoc = srcDoc;
		Object obj = null;
		Block block;
		// With neither a url nor a srcDoc, the result is a plain Block with the same attributes
		// and no embedded content.
		if (embeddocshape.url.length() <= 0 && embeddocshape.srcDoc == null) {
			block = new Block(XmlUtils.getResultDoc(dbconnection), embeddocshape
					.getAttMap());
		} else {
			// A copy is used so that the embed's own params and _width/_height do not end up in
			// the owner's paramVals.
			HashMap hashmap = (HashMap) document.paramVals.clone();
			parseParams(hashmap, embeddocshape.param);
			hashmap.put("_width", String.valueOf(width));
			hashmap.put("_height", String.valueOf(height));
			XDoc obj1;
			if (run) {
				// The result document is saved here and restored after the nested run, along with
				// the current document, so later elements keep rendering into the outer output.
				XDoc xdoc = XmlUtils.getResultDoc(dbconnection);
				try {
					if (embeddocshape.url.length() == 0)
						obj1 = XmlUtils.runDocument(dbconnection, embeddocshape.srcDoc,
								hashmap);
					else
						obj1 = XmlUtils.runDocument(dbconnection, DocFormats.load(
								embeddocshape.url, format), hashmap);
				} catch (Exception exception) {
					// A failure becomes an error document, so rendering carries on and shows the
					// error content in place of the embed.
					obj1 = DocFormats.errorDoc(exception);
				}
				XmlUtils.setCurrentDoc(dbconnection, document);
				XmlUtils.setResultDoc(dbconnection, xdoc);
			} else {
				try {
					if (embeddocshape.url.length() == 0)
						obj1 = embeddocshape.srcDoc;
					else
						obj1 = DocFormats.load(embeddocshape.url, format);
				} catch (Exception exception1) {
					obj1 = DocFormats.errorDoc(exception1);
				}
			}
			block = new Block(XmlUtils.getResultDoc(dbconnection), embeddocshape
					.getAttMap());
			// Children are replaced by the embedded document's paragraphs, then its shapes, and
			// laid out. This shape's own children go on top only when it is not blank.
			block.children.clear();
			block.children.addAll(obj1.paraList);
			block.children.addAll(obj1.shapeList);
			DocFormats.updateLayout(block);
			if (!isBlank(embeddocshape))
				block.children.addAll(embeddocshape.children);
		}
		// autoSize runs on both branches, after all children are in place.
		block.autoSize();
		block.setDocument(XmlUtils.getResultDoc(dbconnection));
		return block;
	}
}
