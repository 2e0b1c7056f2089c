/*
 * Side panel for editing a document's thumbnail. It pairs a preview with a source text field and
 * buttons that render the current document, paste an image, or clear the source. Every path ends
 * in setSource followed by saveThumb, which stores the source string under "thumb" in the current
 * pane's document metadata. Images are normalised through encodeThumb, which scales them and turns
 * them into the data string that setSource loads back. Edits made directly in the source field
 * arrive through stateChanged, which re-encodes them in the same way.
 */
package com.ralritia;

import com.hg.swing.Resource;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics2D;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.io.File;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JToolBar;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * 缩图设置面板
 */
public class ThumbnailPanel extends JComponent implements ChangeListener {

    private DocDesigner host;
    private ThumbnailView preview;
    private ImageEditPanel sourceField;

    /**
     * 创建新的 ThumbnailPanel 实例
     */
    public ThumbnailPanel(DocDesigner host) {
        this.host = host;
        setLayout(new BorderLayout());
        preview = new ThumbnailView();
        preview.setBorder(BorderFactory.createEtchedBorder());
        add(preview, BorderLayout.CENTER);
        // 给图形源文本框添加工具条
        JToolBar toolbar = new JToolBar();
        toolbar.setFloatable(false);
        toolbar.setRollover(true);
        toolbar.setLayout(new BorderLayout());
        add(toolbar, BorderLayout.NORTH);
        JToolBar r = new JToolBar();
        r.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        r.setRollover(true);
        r.setFloatable(false);
        JButton button = new JButton(Resource.getIcon("run"));
        button.setToolTipText("生成");
        button.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                generateThumb();
            }
        });
        r.add(button);
        button = new JButton(Resource.getIcon("paste"));
        button.setToolTipText("粘贴");
        button.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                pasteImage();
            }
        });
        r.add(button);
        button = new JButton(Resource.getIcon("clear"));
        button.setToolTipText("清除");
        button.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                setSource("");
                saveThumb();
            }
        });
        r.add(button);
        toolbar.add(r, BorderLayout.EAST);
        sourceField = new ImageEditPanel(host);
        toolbar.add(sourceField, BorderLayout.CENTER);
        // Registers this panel so that changes to the source field reach stateChanged.
        sourceField.listener = this;
        // The preferred width is 128 and both sizes fix the height at 200, while the minimum width
        // of 0 lets the panel shrink horizontally.
        setPreferredSize(new Dimension(128, 200));
        setMinimumSize(new Dimension(0, 200));
    }

    /**
     * 粘贴图片为缩微图
     */
    protected void pasteImage() {
        Clipboard cb = Toolkit.getDefaultToolkit().getSystemClipboard();
        Transferable t = cb.getContents(null);
        // Flavors are checked in the order the clipboard offers them, and the first file-list or
        // image flavor found ends the method, whether or not it succeeds.
        DataFlavor[] flavors = t.getTransferDataFlavors();
        for (int i = 0; i < flavors.length; i++) {
            if (flavors[i].isMimeTypeEqual(DataFlavor.javaFileListFlavor)) {
                try {
                    List fileList = (List) t.getTransferData(flavors[i]);
                    // Files are tried in order. The first that reads and encodes becomes the
                    // thumbnail, and a failing file is skipped.
                    for (int j = 0; j < fileList.size(); j++) {
                        try {
                            setSource(encodeThumb(ImageIO.read((File) fileList.get(j))));
                            saveThumb();
                            return;
                        } catch (Exception e) {
                        }
                    }
                } catch (Exception e) {
                }
                // Reached when no listed file could be used; other flavors, such as an image
                // flavor, are not tried.
                return;
            }
            if (flavors[i].isMimeTypeEqual(DataFlavor.imageFlavor)) {
                try {
                    setSource(encodeThumb((BufferedImage) t.getTransferData(flavors[i])));
                    saveThumb();
                } catch (Exception e) {
                }
                return;
            }
        }
    }

    /**
     * 生成缩微图
     */
    protected void generateThumb() {
        // An open page list is converted to a document; otherwise the current pane's print
        // document is used.
        XDoc d = host.pageList != null ? host.pageList.toDocument() : host.getCurrentPane().getPrintDoc();
        Printable p = new DocPrintable(d);
        // The canvas matches the paper size, and only the first page (index 0) is drawn onto it.
        BufferedImage image = new BufferedImage(d.getPaper().width, d.getPaper().height, BufferedImage.TYPE_INT_ARGB);
        try {
            Graphics2D g = (Graphics2D) image.getGraphics();
            GraphicsSetup.apply(g);
            p.print(g, null, 0);
            g.dispose();
            setSource(encodeThumb(image));
            saveThumb();
        } catch (PrinterException e) {
        }
    }

    private String encodeThumb(BufferedImage image) {
        // The image is scaled with the argument 180 and then encoded into the same string form
        // that GraphicsSetup.loadImage reads.
        return GraphicsSetup.toImageData(GraphicsSetup.scale(image, 180));
    }

    private void saveThumb() {
        // Writes to the document of whichever pane is current at call time; clearing stores an
        // empty string here.
        host.getCurrentPane().getDocument().metaMap.put("thumb", getSource());
    }

    /**
     * 设置缩图源
     */
    public void setSource(String src) {
        // The preview shows the decoded image, or nothing if decoding yields null. The text field
        // always receives the string passed in.
        BufferedImage image = GraphicsSetup.loadImage(null, null, src, Color.BLACK, Color.WHITE, false);
        if (image != null) {
            preview.setImage(image);
        } else {
            preview.setImage(null);
        }
        this.sourceField.setValue(src);
    }

    /**
     * 获取缩图源
     */
    public String getSource() {
        return this.sourceField.getValue();
    }

    /**
     * 当缩图源改变的时候，重新预览
     */
    public void stateChanged(ChangeEvent e) {
        try {
            String img = sourceField.getValue();
            // Round-trips the typed source through load, scale and encode, so the stored value
            // becomes a scaled thumbnail rather than the raw input.
            setSource(encodeThumb(GraphicsSetup.loadImage(null, null, img, Color.BLACK, Color.WHITE, false)));
        } catch (Exception e2) {
            // On failure only the preview is blanked. The raw field text is still saved by the
            // next line.
            preview.setImage(null);
        }
        saveThumb();
    }
}
