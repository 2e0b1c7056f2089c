/*
 * Captures the styling of a document element and can rebuild an element from it later. A
 * constructor copies attributes from a container block, a paragraph or a text run, each into its
 * own holder. build rebuilds a text run inside a paragraph, wrapped in a Block when an element
 * style was captured, and applies the stored attribute maps. getAttributes flattens the three maps
 * into one map of known style keys.
 */
package com.ralritia;

import java.util.HashMap;
import java.util.Map;

//保存元件的属性
public class ElementStyle {
    public Block elementStyle = null;
    public Paragraph2 paraStyle = null;
    public TextRun2 textStyle = null;

    /**
     * Shape-level keys copied from the block style; "align" and "valign" here belong to the shape
     * and not to the paragraph or text.
     */
    private final static String[] shapeAttrNames = {"color", "weight", "dashStyle", "strokeImg", "align", "zPosition", "valign",
            "visible", "sizeType", "fillColor", "fillColor2", "fillImg", "line", "gradual", "bias", "arc", "href",
            "hatt", "filter", "filterParam", "column", "rotate", "srotate", "padding", "layoutFlow"};

    private final static String[] paraAttrNames = {"lineSpacing", "indent", "heading", "prefix", "breakPage"};
    private final static String[] textAttrNames = {"fontColor", "backColor", "fontName", "fontSize", "fontStyle", "href"};

    public ElementStyle(Paragraph2 para) {
        setPara(para);
    }

    /**
     * Only the first TextRun2 child supplies the text style, and later runs are ignored. The
     * paragraph style is finally rebuilt as a plain Paragraph2 from the copy's attribute map, so
     * only its attributes carry over.
     */
    private void setPara(Paragraph2 para) {
        paraStyle = (Paragraph2) para.createCopy(para.document);
        for (int i = 0; i < para.children.size(); i++) {
            if (para.children.get(i) instanceof TextRun2) {
                textStyle = new TextRun2(para.document, ((TextRun2) para.children.get(i)).getAttMap());
                break;
            }
        }
        paraStyle = new Paragraph2(paraStyle.document, paraStyle.getAttMap());
    }

    /**
     * Only the first Paragraph2 child is examined; if there is none, only the block style is kept.
     */
    public ElementStyle(ContainerElement elem) {
        elementStyle = new Block(elem.document, elem.getAttMap());
        for (int i = 0; i < elem.children.size(); i++) {
            if (elem.children.get(i) instanceof Paragraph2) {
                setPara((Paragraph2) elem.children.get(i));
                break;
            }
        }
    }

    public ElementStyle() {
    }

    public ElementStyle(TextRun2 t) {
        textStyle = new TextRun2(t.document, t.getAttMap());
    }

    /**
     * Every level gets the same title from getText. When elementStyle is null the paragraph itself
     * is returned, with no Block around it.
     */
    public DocElement build(XDoc doc) {
        Paragraph2 para = new Paragraph2(doc);
        para.title = getText();

        TextRun2 text = new TextRun2(doc);
        text.title = getText();

        para.children.add(text);

        if (paraStyle != null)
            para.setAttMap(paraStyle.getAttMap());
        if (textStyle != null)
            text.setAttMap(textStyle.getAttMap());

        if (this.elementStyle != null) {
            Block elem = new Block(doc);
            elem.setAttMap(elementStyle.getAttMap());
            elem.title = getText();
            elem.children.add(para);
            return elem;
        } else
            return para;
    }

    /**
     * Text is taken from the text run first, then from the block content, and otherwise is an
     * empty string.
     */
    public String getText() {
        if (textStyle != null) {
            return textStyle.text;
        } else if (elementStyle != null)
            return elementStyle.content;
        else
            return "";
    }

    //设置样式中的文本属性
    public void setText(XDoc d, String text) {

        // An existing text style keeps its other attributes and loses only its TEXT entry.
        if (textStyle != null) {
            textStyle.text = text;
            textStyle.attributes.remove("TEXT");
        } else {
            textStyle = new TextRun2(d);
            textStyle.text = text;
        }
    }

    /**
     * Every key in the chosen lists is put into the result, even when the source map has no value
     * for it, so missing entries come out as nulls. "href" is in both the shape list and the text
     * list, and the text value wins because it is written last.
     */
    public Map getAttributes() {
        HashMap att = new HashMap();

        if (elementStyle != null) {
            Map original = elementStyle.getAttMap();
            for (int i = 0; i < shapeAttrNames.length; i++) {
                att.put(shapeAttrNames[i], original.get(shapeAttrNames[i]));
            }
        }
        if (paraStyle != null) {
            Map o = paraStyle.getAttMap();
            for (int i = 0; i < paraAttrNames.length; i++) {
                att.put(paraAttrNames[i], o.get(paraAttrNames[i]));
            }
            // The paragraph's "align" is renamed so that it does not overwrite the shape "align"
            // key.
            att.put("paraAlign", o.get("align"));
        }
        if (textStyle != null) {
            Map o = textStyle.getAttMap();
            for (int i = 0; i < textAttrNames.length; i++) {
                att.put(textAttrNames[i], o.get(textAttrNames[i]));
            }
            // The same renaming keeps the text run's "valign" apart from the shape "valign".
            att.put("textValign", o.get("valign"));
        }

        return att;
    }

}
