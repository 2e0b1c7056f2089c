/*
 * Designer panel for a form control whose text and font come from the control's own fields. When
 * the control has no paragraphs, construction turns its value and semicolon-separated style string
 * into a single text run inside one paragraph. syncModel reverses this, collapsing that paragraph
 * into a font string and the run's id so the saved control carries no children. The icon name is
 * derived from the control type.
 */
package com.ralritia;

import com.hg.util.MapUtil;

import java.awt.Graphics;
import java.util.HashMap;

public class FormFieldPanel extends ElementPanel {
    public FormFieldPanel(DocDesigner frame, ControlElement control) {
        super(frame,control);
        if (!isLoaded()) {
            // A style such as name=Arial;size=12;align=center gives the run fontName Arial,
            // fontSize 12 and align center, with TEXT set to the control's value.
            String[] parts = control.style.split(";");
            HashMap atts = new HashMap();
            atts.put("TEXT", control.value);
            for (int i = 0; i < parts.length; i++) {
                // Entries without an equals sign, and unknown keys, are skipped; a value that
                // contains another = keeps only the part before it.
                String[] pair = parts[i].split("=");
                if (pair.length > 1) {
                    if (pair[0].equals("name")) {
                        atts.put("fontName", pair[1]);
                    } else if (pair[0].equals("size")) {
                        atts.put("fontSize", pair[1]);
                    } else if (pair[0].equals("color")) {
                        atts.put("fontColor", pair[1]);
                    } else if (pair[0].equals("style")) {
                        atts.put("fontStyle", pair[1]);
                    } else if (pair[0].equals("align")) {
                        atts.put("align", pair[1]);
                    } 
                }
            }
            atts.put("format", control.format);
            TextRun2 run = new TextRun2(control.document, atts);
            Paragraph3 para = new Paragraph3(frame, control.document);
            para.block.kind = 16;
            para.items.add(new ShapeNode(para, run));
            // The new paragraph replaces whatever blocks the superclass built, and relayout sizes
            // the new content.
            blocks.clear();
            blocks.add(para);
            relayout(); //re-layout
            return;
        }
    }

    public DocElement syncModel() {
        DocElement result = super.syncModel();
        // Only the shape the constructor builds, one paragraph holding one run, is collapsed; any
        // other structure is returned as the superclass built it.
        if (result.children.size() == 1 &&
            result.children.get(0) instanceof Paragraph2 &&
            ((Paragraph2) result.children.get(0)).children.size() == 1 &&
            ((Paragraph2) result.children.get(0)).children.get(0) instanceof TextRun2) {
            Paragraph2 para = (Paragraph2) result.children.get(0);
            TextRun2 run = (TextRun2) para.children.get(0);
            result.id = run.id;
            result.setAttribute("format", ((ControlElement) result).format);
            StringBuffer st = new StringBuffer();
            HashMap fontAtts = run.getAttMap();
            String[] flds = new String[] {"Name", "Size", "Color", "Style"};
            // Builds for example name=Arial;size=12 from the run's fontName and fontSize, skipping
            // empty values, in the fixed order name, size, color, style.
            for (int i=0;i<flds.length;i++) {
                String value = MapUtil.getString(fontAtts, "font"+flds[i], "");
                if (value.length() > 0) {
                    if (st.length() > 0) st.append(";");
                    st.append(flds[i].toLowerCase()).append("=").append(value);
                }
            }
            if (para.align.length() > 0 && !para.align.equals("left")) {

            }
            // align is appended even when it is empty, so the string can end in align=; for
            // example name=Arial;align=center.
            if (st.length() > 0) st.append(";");
            st.append("align=").append(para.align);
            result.setAttribute("font", st.toString());
            // The children are dropped because the font string, format and id now carry what the
            // paragraph held.
            result.children.clear();
            return result;
        }
        return result;
    }

    /**
     * A control loaded with its own paragraphs keeps them.
     */
    protected boolean isLoaded() {
        return model.getParagraphs().size() > 0;
    }

    public FormFieldPanel(DocDesigner frame, XDoc owner) {
        this(frame, new ControlElement(owner));
    }

    protected ElementPanel createEmptyCopy() {
        return new FormFieldPanel(editor, (ControlElement) model.clone());
    }

    protected String getIconName() {
        return toWidgetName(((ControlElement) model).controlType);
    }

    /**
     * Maps control types to icon names: text or empty to textfield, select to combo2, image to
     * iimg and file to open; any other type is used as it is.
     */
    public static String toWidgetName(String type) {   
        String iconName = type;
        if (iconName.equals("text") || iconName.equals("")) {
            iconName = "textfield";
        }
        if (iconName.equals("select")) {
            iconName = "combo2";
        }
        if (iconName.equals("image")) {
            iconName = "iimg";
        }
        if (iconName.equals("file")) {
            iconName = "open";
        }
        return iconName;
    }

    protected void paintContent(Graphics g) {
        ((ControlElement) model).showFocus = false;
        super.paintContent(g);
    }
}
