/*
 * Tree entry for one XML element, labelled by its name attribute, with its value attribute as its
 * formula. Children are built on request the same way ConstNode builds the top level. The leaf
 * flag is set by the caller.
 */
package com.hg.doc.tree;

import com.hg.util.HgException;

import java.util.ArrayList;
import java.util.Iterator;

import org.dom4j.Element;

public class XmlNode extends TextNode {
    private Element element;
    public String value;

    public XmlNode(Element element, String text, String value, boolean leaf) {
        this.element = element;
        super.text = text;
        this.value = value;
        this.leaf = leaf;
    }

    public ArrayList buildChildren() throws HgException {
        ArrayList rc = new ArrayList();

        try {
            // Any failure while reading child elements is ignored and yields the entries built so
            // far.
            for (Iterator i = element.elementIterator(); i.hasNext();) {
                Element element = (Element) i.next();
                String name = element.attributeValue("name");
                XmlNode n = new XmlNode(element, element.attributeValue("name"), element.attributeValue("value"),
                        !element.elementIterator().hasNext());
                rc.add(new DocTreeNode(n));
            }
        } catch (Exception e) {
            //ignore
        }
        return rc;
    }

    public String getFormula() {
        // Null when the element has no value attribute, so the drag handler falls back to
        // toString().
        return this.value;
    }
}
