/*
 * Top-level entry for predefined constants read from XML: the document set by loadConfig if one
 * was loaded, otherwise the bundled docConst.xml resource. Each child element becomes an XmlNode
 * with its name and value attributes.
 */
package com.hg.doc.tree;

import com.ralritia.DocFormats;
import com.hg.util.HgException;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public class ConstNode extends TextNode {
    public static Document constDocument;

    public ConstNode() {
        text = "预定义";
    }

    public ArrayList buildChildren() throws HgException {
        ArrayList rc = new ArrayList();
        try {
            Element rootElement;
            // The bundled resource is parsed on every call without being stored; any read or parse
            // failure yields an empty list.
            if (constDocument == null) {
                Document doc = (new SAXReader()).read(DocFormats.resourceStream("docConst.xml"));
                rootElement = doc.getRootElement();
            } else {
                rootElement = constDocument.getRootElement();
            }
            for (Iterator i = rootElement.elementIterator(); i.hasNext();) {
                Element node = (Element) i.next();
                String name = node.attributeValue("name");
                XmlNode n = new XmlNode(node, node.attributeValue("name"), node.attributeValue("value"), 
                        !node.elementIterator().hasNext());
                rc.add(new DocTreeNode(n));
            }
        } catch (Exception e) {
            //ignore
        }
        return rc;
    }

    public static void loadConfig(InputStream is) throws Exception {
        // Replaces the shared document that every ConstNode uses from then on.
        constDocument = (new SAXReader()).read(is);
    }

}
