/*
 * Library panel whose entries are ElementStyle objects, either shape styles or paragraph and
 * text-run styles, kept in the inherited shapes list. Entries are built back into document
 * elements to save the library file, to draw thumbnails and to produce XML. The brush toggle and
 * addShapeAtSelection hand an entry to the designer's format panel as the copied format.
 * rebuildShapes and saveDoc convert between that list and the document's shapeList and paraList.
 */
package com.ralritia;

import com.hg.swing.Dialogs;
import com.hg.swing.Resource;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;

import javax.swing.JToggleButton;

public class StyleLibPanel extends DocLibraryPanel {
    private JToggleButton formatToggle;

    public StyleLibPanel(DocDesigner owner, String docNo) {
        super(owner, docNo);
    }

    protected Object shapeXml(int i) {
		return DocLoader.toXmlElement(getShapeAt(doc, i)).asXML();
	}

	/**
	 * Wraps the block as a style entry at index; later entries move up one place.
	 */
	public void insertShape(int index, Block shape) {
        shapes.add(index, new ElementStyle(shape));
    }

    protected void buildUI() {
    	super.buildUI();
    	formatToggle = new JToggleButton(Resource.getIcon("brush"));
        formatToggle.setToolTipText("设置格式");
        toolBar.add(formatToggle);
        formatToggle.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // With no selected entry the toggle goes back off. Otherwise the brush button
                // follows the toggle, and turning it on makes the selected entry the copied
                // format.
                int i = getSelectedIndex(true);
                if (i >= 0) {
                    if (formatToggle.isSelected()) {
                        owner.formatPanel.copiedFormat = (ElementStyle) shapes.get(i);
                    }
                    owner.formatPanel.brushButton.setSelected(formatToggle.isSelected());
                } else {
                    formatToggle.setSelected(false);
                }
            }
        });
    }

    /**
     * Applies the selected entry once: it becomes the copied format, and the brush is turned on
     * for one apply and then off.
     */
    protected void addShapeAtSelection() {
    	int i = getSelectedIndex(false);
        if (i >= 0) {
            owner.formatPanel.copiedFormat = (ElementStyle) shapes.get(i);
            owner.formatPanel.brushButton.setSelected(true);
            owner.formatPanel.applyIfSelected();
            owner.formatPanel.brushButton.setSelected(false);
        }
    }

    protected String shapeLabel(Object o) {
		return ((ElementStyle) o).getText();
	}

    protected String getLibraryName() {
        return "styleLib";
    }

    /**
     * When loading failed, nothing is written and the status bar says so. Otherwise group shapes
     * go to shapeList and other elements to paraList, and the document is written to the selected
     * library name, which also becomes doc.url. Errors go to an error dialog.
     */
    protected void saveDoc() {
		if (loadFailed) {
			owner.setStatusText("库加载失败,未保存: " + getSelectedName());
			return;
		}
		try {
			XDoc doc = this.doc;
			doc.url = getSelectedName();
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
			DocumentIO.writeFile(doc, doc.url);
		} catch (Exception e) {
			Dialogs.showError(e);
		}
	}
	
	/**
	 * Shapes come first, then each paragraph followed by entries for its text runs from child
	 * index 1 onward.
	 */
	protected void rebuildShapes() {
		shapes.clear();
		for (int i = 0; i < doc.shapeList.size(); i++) {
			ElementStyle style = new ElementStyle((ContainerElement) doc.shapeList.get(i));
			shapes.add(style);
		}
		for (int i = 0; i < doc.paraList.size(); i++) {
			Paragraph2 p = (Paragraph2) doc.paraList.get(i);
			ElementStyle style = new ElementStyle(p);
			shapes.add(style);
			//also add text runs
			for (int j = 1; j < p.children.size(); j++) {
				if (p.children.get(j) instanceof TextRun2) {
					ElementStyle style2 = new ElementStyle((TextRun2) p.children.get(j));
					shapes.add(style2);
				}
			}
		}
	}

    protected Object buildShapeFromSelection() {
    	return owner.formatPanel.buildFormat(false);
	}

    /**
     * A paragraph is wrapped in a new GroupShape that takes its className, and each shape is then
     * sized 80 by 24.
     */
    protected GroupShape getShapeAt(XDoc doc, int index) {
		DocElement e = ((ElementStyle) shapes.get(index)).build(doc);
		GroupShape g;
		if (e instanceof Paragraph2) {
			g = new GroupShape(doc);
			g.children.add(e);
			g.className = e.className;
		} else {
			g = (GroupShape) e;
		}
		g.width = 80;
		g.height = 24;
		return g;
	}

	/**
	 * Draws a 50 by 50 white thumbnail. The shape is resized to the image, which overrides the 80
	 * by 24 set by getShapeAt.
	 */
	public BufferedImage renderThumb(int i) {
		BufferedImage img = new BufferedImage(50, 50, BufferedImage.TYPE_INT_RGB);
    	Graphics2D g = (Graphics2D) img.getGraphics();
    	Rectangle r = new Rectangle(0, 0, img.getWidth(), img.getHeight());
		g.setColor(Color.WHITE);
		g.fill(r);
    	GroupShape g2 = getShapeAt(doc, i);
    	g2.width = img.getWidth();
		g2.height = img.getHeight();
		g2.draw(g);
		g.dispose();
		return img;
	}

}
