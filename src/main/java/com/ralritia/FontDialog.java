/*
 * Modal dialog for choosing a text and a font family. The font box lists an empty entry for the
 * default font plus every family the local graphics environment reports. Changing the font
 * previews the text in it, but only when the font can display every non-space character.
 * showDialog returns the chosen text or null, and createTextShape turns the text into an outline
 * stretched to fill a rectangle.
 */
package com.ralritia;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;

public class FontDialog extends DocDialog {
    private com.hg.swing.ComboBox fontBox;

    public FontDialog() {
        buildUI();
        setModal(true);
        setTitle("文字");
    }

    public void buildUI() {
        fontBox = new com.hg.swing.ComboBox();
        fontBox.setEditable(true);

        String fontname[] = GraphicsEnvironment
                .getLocalGraphicsEnvironment().getAvailableFontFamilyNames();
        // The empty entry stands for the default font and is selected initially.
        fontBox.addItem("");
        for (int i = 0; i < fontname.length; i++) {
            fontBox.addItem(fontname[i]);
        }
        fontBox.setSelectedItem(""); // 缺省字体
        fields.add(new com.hg.swing.FormField("text", "文字",
                new com.hg.swing.TextField("A")));
        fields.add(new com.hg.swing.FormField("font", "字体",
                fontBox));

        fontBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // The candidate font is tried at size 12 purely for the preview in the text field.
                Font candidate = FontCache.getFont(getValue("font"), Font.PLAIN, 12.0F);
                com.hg.swing.FormField ff = getField("text"); //原始文字
                if (ff != null) {
                    boolean OK = true;
                    com.hg.swing.TextField tf = (com.hg.swing.TextField) ff.component;
                    String s = tf.getText();
                    for (int i = 0; i < s.length(); i++) {
                        // Space characters are skipped, so a font lacking a glyph for them can
                        // still pass.
                        if (Character.isSpaceChar(s.charAt(i)))
                            continue;
                        if (!candidate.canDisplay(s.charAt(i))) {
                            OK = false;
                            break;
                        }
                    }
                    // If any character cannot be shown, the preview reverts to the default font
                    // rather than showing missing glyphs.
                    if (OK)
                        tf.setFont(candidate);
                    else
                        tf.setFont(FontCache.getFont("", Font.PLAIN, 12.0F));
                }
            }
        });
        getContentPane().add(createFormPanel(), BorderLayout.CENTER);
        getContentPane().add(createButtonPanel(), BorderLayout.SOUTH);
        setSize(260, 140);

        layoutDialog();
    }

    /**
     * 选择文字，font为初始字体；取消时返回null
     */
    public static String showDialog(String font) {
        FontDialog dialog = new FontDialog();
        // The initial font is set before the modal setVisible, which returns only after the dialog
        // closes; confirmed then decides between the text and null.
        dialog.setValue("font", font);
        dialog.setVisible(true);
        return dialog.confirmed ? dialog.getValue("text") : null;
    }

    public String toSql(String key) {
        return com.hg.sql.SqlNames.quote(getValue(key));
    }

    public Shape createTextShape(Rectangle r) {
        String s = getValue("text");
        if (s.length() > 0) {
            // The outline is built at size 1000 and then scaled, so the final size depends only on
            // r and not on the font size.
            java.awt.font.GlyphVector gv = FontCache.getFont(getValue("font"), Font.PLAIN, 1000.0F).createGlyphVector(GraphicsSetup.graphics.getFontRenderContext(), s);
            Shape ps = gv.getOutline();
            Rectangle2D r1 = ps.getBounds2D();
            AffineTransform at1 = new AffineTransform();
            // Width and height are scaled independently, so the aspect ratio is not kept. For
            // example, outline bounds of 500×700 and r of 50×70 give a scale of 0.1 on both axes.
            at1.scale(r.width / (double) r1.getWidth(), r.height / (double) r1.getHeight());
            ps = at1.createTransformedShape(ps);
            r1 = ps.getBounds2D();
            AffineTransform at2 = new AffineTransform();
            // Scaling also moves the outline's bounds, so this translation puts their top-left
            // corner on r's origin.
            at2.translate(r.getX() - r1.getX(), r.getY() - r1.getY());
            return at2.createTransformedShape(ps);
        }
        // Empty text yields null rather than a shape.
        return null;
    }
}
