/*
 * Style-library panel that edits the named format schemes of the current document instead of a
 * library file. The schemes live in doc.ctx: the combo lists their ids, and picking one selects it
 * in ctx, rebuilds the style entries from its children and applies it to the current pane. Copy,
 * delete and rename act on ctx and then refresh the combo. Saving rebuilds the selected scheme
 * from the style entries instead of writing a file. The updating flag silences the combo listener
 * while refreshCombo fills the combo.
 */
package com.ralritia;

import com.hg.swing.ComboBox;
import com.hg.swing.Dialogs;
import com.hg.swing.Resource;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JToolBar;

import org.dom4j.Element;

public class FormatSchemePanel extends StyleLibPanel {

    /**
     * Second toolbar holding the scheme combo and its copy, delete and rename buttons;
     * refreshCombo hides it when no scheme is selected.
     */
    public JToolBar toolBar2;
    private ComboBox formatCombo = new ComboBox();
    /**
     * True while refreshCombo rebuilds the combo, so that the action events this fires do not
     * select schemes again.
     */
    private boolean updating = false;

    public FormatSchemePanel(DocDesigner frame) {
        super(frame, "");
        // An empty docNo is passed up, and the first inherited toolbar component is then removed.
        toolBar.remove(toolBar.getComponent(0));
        toolBar2 = new JToolBar("格式方案");
        toolBar2.setRollover(true);
        formatCombo.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if (!updating && formatCombo.getSelectedItem() != null) {
                    // The order matters: ctx must select the scheme before rebuildItems reads
                    // ctx.selected and before its id is passed to the pane.
                    doc.ctx.select(formatCombo.getSelectedItem().toString());
                    rebuildItems();
                    frame.getCurrentPane().setScheme(doc.ctx
                            .selected.id);
                }
            }
        });
        JButton copyBtn = new JButton(Resource.getIcon("copy"));
        copyBtn.setToolTipText("复制");
        copyBtn.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ev) {
                if (formatCombo.getSelectedItem() != null) {
                    String name = formatCombo.getSelectedItem()
                            .toString();
                    String newName = Dialogs.promptEdit(
                            FormatSchemePanel.this, "复制格式",
                            name + "复制");
                    if (newName != null) {
                        // A name already used by a scheme is refused with a message, and nothing
                        // changes.
                        if (doc.ctx.findByName(newName) != null) {
                            Dialogs.showMessage(
                                    FormatSchemePanel.this,
                                    "[" + newName + "]已经存在");
                        } else {
                            doc.ctx.duplicate(name, newName);
                            // setDocument reloads both the combo and the style list, so the copy
                            // appears.
                            setDocument(doc);
                        }
                    }
                }
            }
        });
        toolBar2.add(copyBtn);
        JButton delBtn = new JButton(Resource.getIcon("delete"));
        delBtn.setToolTipText("删除");
        delBtn.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ev) {
                if (formatCombo.getSelectedItem() != null) {
                    if (JOptionPane.showConfirmDialog(
                                    toolBar2,
                                    "确实要删除当前格式方案吗?",
                                    "删除", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
                        doc.ctx.removeByName(formatCombo
                                .getSelectedItem().toString());
                        setDocument(doc);
                    }
                }
            }
        });
        toolBar2.add(delBtn);
        JButton renBtn = new JButton(Resource.getIcon("edit"));
        renBtn.setToolTipText("重命名");
        renBtn.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ev) {
                if (formatCombo.getSelectedItem() != null) {
                    String name = formatCombo.getSelectedItem()
                            .toString();
                    String newName = Dialogs.promptEdit(
                            FormatSchemePanel.this, "重命名", name);
                    if (newName != null) {
                        if (doc.ctx.findByName(newName) != null) {
                            Dialogs.showMessage(
                                    FormatSchemePanel.this, newName + "已经存在");
                        } else {
                            // Renames ctx.selected, which the combo listener keeps matched to the
                            // shown item. Only the combo is refreshed, because the styles are
                            // unchanged.
                            doc.ctx.selected.id = newName;
                            refreshCombo();
                        }
                    }
                }
            }
        });
        toolBar2.add(renBtn);
        toolBar2.add(formatCombo);
    }

    public void onShapeAdded(Object result) {
        // Applies the newly added style once to the current selection: the brush is switched on,
        // applied, then switched off again.
        owner.formatPanel.copiedFormat = (ElementStyle) result;
        owner.formatPanel.brushButton.setSelected(true);
        owner.formatPanel.applyIfSelected();
        owner.formatPanel.brushButton.setSelected(false);
    }

    public void onShapeReplaced(Object result) {
        // Passes the selected scheme's id to the current pane again so that the replaced style
        // takes effect there.
        owner.getCurrentPane().setScheme(doc.ctx.selected.id);
    }

    /**
     * Each container child gives one entry. Each paragraph gives one entry for itself plus one per
     * text run from child index 1 onward, so child 0 gets none. With no selected scheme the list
     * stays empty.
     */
    public void rebuildItems() {
        shapes.clear();
        if (doc.ctx.selected != null) {
            for (int i = 0; i < doc.ctx.selected.children.size(); i++) {
                DocElement g = (DocElement) doc.ctx.selected.children.get(i);
                ElementStyle style = null;
                if (g instanceof ContainerElement) {
                    style = new ElementStyle((ContainerElement) g);
                    shapes.add(style);
                } else if (g instanceof Paragraph2) {
                    Paragraph2 p = (Paragraph2) g;
                    style = new ElementStyle(p);
                    shapes.add(style);
                    for (int j = 1; j < p.children.size(); j++) {
                        if (p.children.get(j) instanceof TextRun2) {
                            ElementStyle style2 = new ElementStyle(
                                    (TextRun2) p.children.get(j));
                            shapes.add(style2);
                        }
                    }
                }
            }
        }
        refreshList();
    }

    /**
     * Returns the shape's XML with the style's text, for example Heading, set as the class of the
     * root element as well.
     */
    protected Object shapeXml(int i) {
        String label = ((ElementStyle) shapes.get(i)).getText();
        Element e = DocLoader.toXmlElement(getShapeAt(doc, i));
        e.addAttribute("class", label);
        // tag the first child and its first child with the same class
        if (e.elements().size() > 0) {
            ((Element) e.elements().get(0)).addAttribute("class", label);
            if (((Element) e.elements().get(0)).elements().size() > 0) {
                ((Element) ((Element) e.elements().get(0)).elements()
                        .get(0)).addAttribute("class", label);
            }
        }
        return e.asXML();
    }

    /**
     * Clears the combo and refills it from ctx.items while updating is set. The selection then
     * follows ctx.selected, and the toolbar is hidden when the combo ends with no selection.
     */
    private void refreshCombo() {
        if (formatCombo != null) {
            updating = true;
            formatCombo.removeAllItems();
            for (int i = 0; i < doc.ctx.items.size(); i++) {
                formatCombo.addItem(((DocElement) doc.ctx.items
                        .get(i)).id);
            }
            if (doc.ctx.selected != null) {
                formatCombo.setSelectedItem(doc.ctx.selected.id);
            }
            updating = false;
            toolBar2.setVisible(formatCombo.getSelectedItem() != null);
        }
    }

    public void setDocument(XDoc doc) {
        // Replaces the document, then refreshes the combo and the style entries from its ctx.
        this.doc = doc;
        refreshCombo();
        rebuildItems();
    }

    /**
     * Builds a fresh scheme element whose children are the entries' built elements, in list order.
     */
    private DocElement buildScheme() {
        DocElement root = new DocElement(this.doc);
        for (int i = 0; i < shapes.size(); i++) {
            ElementStyle style = (ElementStyle) shapes.get(i);
            root.children.add(style.build(this.doc));
        }
        return root;
    }

    /**
     * Overrides the file save: the rebuilt scheme replaces ctx's selection and the combo is
     * refreshed.
     */
    protected void saveDoc() {
        if (doc != null) {
            doc.ctx.setSelection(buildScheme());
            refreshCombo();
        }
    }

    /**
     * Loads the current entries into doc's shape and paragraph lists before the inherited import,
     * sending group shapes to shapeList and all other elements to paraList. Any exception is shown
     * in an error dialog.
     */
    protected void importDoc(String path) {
        try {
            doc.shapeList.clear();
            doc.paraList.clear();
            for (int i = 0; i < shapes.size(); i++) {
                DocElement g = ((ElementStyle) shapes.get(i)).build(doc);
                if (g instanceof GroupShape) {
                    doc.shapeList.add(g);
                } else {
                    doc.paraList.add(g);
                }
            }
            super.importDoc(path);
        } catch (Exception e) {
            Dialogs.showError(this, e);
        }
    }

    /**
     * Turns doc's shape and paragraph lists, shapes first, into a new scheme, selects it in ctx
     * and reloads the panel.
     */
    protected void rebuildShapes() {
        DocElement scheme = new DocElement(doc);
        scheme.children.addAll(doc.shapeList);
        scheme.children.addAll(doc.paraList);
        doc.ctx.setSelection(scheme);
        setDocument(doc);
    }
}
