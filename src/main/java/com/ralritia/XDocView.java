/*
 * Shows an embedded-document shape in the designer as a scaled picture of the embedded document's
 * first page, and loads that document for editing. paintContent renders the page once and keeps
 * the image on the shape. loadDocument either uses the shape's inline document or loads the one
 * named by its URL, caching it in this view per URL, and fills in the shape's empty parameter text
 * from the document's parameter defaults.
 */
package com.ralritia;

import com.hg.util.XmlUtil;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;

public class XDocView extends ElementPanel {
	/**
	 * URL and document from the last successful external load, reused while the shape's URL stays
	 * the same.
	 */
	private String cachedPath = "";
	private XDoc cachedDoc = null;

	public XDocView(DocDesigner docEditor, EmbedDocShape shape) {
		super(docEditor, shape);
	}

	public XDocView(DocDesigner docEditor, XDoc xdoc) {
		this(docEditor, new EmbedDocShape(xdoc));
	}

	protected ElementPanel createEmptyCopy() {
		return new XDocView(editor, (EmbedDocShape) model.clone());
	}

	protected void paintContent(Graphics g) {
		BufferedImage img = null;
		EmbedDocShape shape = (EmbedDocShape) model;
		// The image is kept on the shape; if rendering throws, the cache stays null and the next
		// paint tries again.
		if (shape.cachedImage == null)
			try {
				if (shape.srcDoc != null)
					img = new DocPrintable(shape.srcDoc).getPageImage(0, false);
				else if (shape.url.length() > 0)
					img = new DocPrintable(DocFormats.load(shape.url, shape.format)).getPageImage(0, false);
				shape.cachedImage = img;
			} catch (Exception e) {
			}
		else
			img = shape.cachedImage;
		if (img != null) {
			Rectangle rect = getModelShape((Graphics2D) g).getBounds();
			Graphics sg = g.create(rect.x, rect.y, (int) (rect.width * editor.getScale()), (int) (rect.height * editor.getScale()));
			try {
				ImageUtil.drawScaled(sg,
						img, (int) (rect.width * editor.getScale()), (int) (rect.height * editor.getScale()));
			} finally {
				sg.dispose();
			}
		}
		super.paintContent(g);
	}
	
	public XDoc loadDocument(){
		XDoc doc;
		EmbedDocShape shape = (EmbedDocShape) model;
		if (shape.url.length()==0){
			if (shape.srcDoc==null) shape.srcDoc=new XDoc();			
			// An inline document gets the URL ":" plus the shape id; for example, id 7 gives ":7".
			shape.srcDoc.url=new StringBuffer(":").append(shape.id).toString();
			doc=shape.srcDoc;
		}else{
			if (cachedDoc == null || !shape.url.equals(cachedPath)) {
				try {
					doc=DocFormats.load(shape.url, shape.format);
					// Paragraphs and shapes are dropped. A failed load returns a new empty XDoc,
					// which is not cached.
					doc.paraList.clear();
					doc.shapeList.clear();
					cachedDoc = doc;
					cachedPath = shape.url;
				} catch (Exception e) {
					doc= new XDoc();
				}
			}else doc=cachedDoc;
		}
		// Each parameter becomes a key=value line with its value attribute-encoded; for example,
		// a=1 and b=2 give "a=1\nb=2".
		if (((EmbedDocShape) model).param.length() == 0) {
			//store param default values into the shape
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < doc.params.size(); i++) {
				ParamDef prmdef = (ParamDef) doc.params.get(i);
				if (i > 0)
					sb.append("\n");
				sb.append(prmdef.key).append("=").append(XmlUtil.attEncode(prmdef.value));
			}
			((EmbedDocShape) model).param = sb.toString();
		}
		return doc;
	}

	protected String getIconName() {
		return "xdoc";
	}
}
