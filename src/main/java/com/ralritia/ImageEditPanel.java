/*
 * A file field for picking an image, or a document file when not editable, with an extra button
 * that either turns a linked image into inline data or saves an inline image as PNG. setValue
 * chooses the button's icon and tooltip by whether the value starts with "data:image", and the
 * click handler picks its branch from that tooltip.
 */
package com.ralritia;

import com.hg.swing.Dialogs;
import com.hg.swing.ExtensionFilter;
import com.hg.swing.FileField;
import com.hg.swing.Resource;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFileChooser;

public class ImageEditPanel extends FileField {
	private boolean editable ;
	private JButton imageButton ;
	private DocDesigner owner ;
	private static final String INLINE_TIP="转为内置" ;
	private static final String SAVE_AS_TIP="另存为..." ;
	public ImageEditPanel(DocDesigner owner) {
		this(owner,true) ;
	}
	public ImageEditPanel(DocDesigner owner,boolean editable) {
		// editable is passed on to FileField; the image button and chooser icon exist only when it
		// is true.
		super(JFileChooser.OPEN_DIALOG,editable) ;
		this.owner=owner ;
		if(editable) {
			chooseButton.setIcon(Resource.getIcon("img")) ;
			chooseButton.setToolTipText("选择") ;
		}
		this.editable=editable ;
		if(editable) {
			imageButton=new JButton() ;
			imageButton.setBorder(BorderFactory.createEmptyBorder()) ;
			imageButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// The tooltip set in setValue tells which mode applies: a linked image is
					// loaded and stored as inline image data.
					if(imageButton.getToolTipText().equals(INLINE_TIP)) {
						BufferedImage image=GraphicsSetup.loadImage(null, null, getValue(), null, null, false) ;
						if(image!=null) {
							ImageEditPanel.this.setValue(GraphicsSetup.toImageData(image)) ;
							ImageEditPanel.this.updateState() ;
						}
					} else {
						JFileChooser dia=new JFileChooser() ;
						dia.setFileFilter(new ExtensionFilter("png","png文档")) ;
						if(dia.showSaveDialog(null)==JFileChooser.APPROVE_OPTION) {
							try {
								File f=dia.getSelectedFile() ;
								// A ".png" extension is appended when missing; e.g. "logo" becomes
								// "logo.png".
								if(!f.getName().toLowerCase().endsWith(".png")) {
									f=new File(f.getPath()+".png") ;
								}
								BufferedImage img=GraphicsSetup.loadImage(null, null, getValue(), null, null, false) ;
								// An unreadable image raises an error that the catch below shows
								// in a dialog, so no empty file is created.
								if(img==null) throw new java.io.IOException("图片无法读取: "+getValue()) ;
								FileOutputStream fw=new FileOutputStream(f) ;
								try {
									ImageIO.write(img, "PNG", fw) ;
								} finally {
									fw.close() ;
								}
							} catch(Exception ex) {
								Dialogs.showError(null, ex) ;
							}
						}
					}
				}
			}) ;
			add(imageButton,BorderLayout.WEST) ;
		}
	}
	public void setValue(String file) {
		super.setValue(file) ;
		if(imageButton!=null) {
			// The button is hidden while the value is empty.
			imageButton.setVisible(file.length()>0) ;
			if(file.length()>0) {
				imageButton.setIcon(Resource.getIcon(file.startsWith("data:image")?"save":"insert")) ;
				imageButton.setToolTipText(file.startsWith("data:image")?SAVE_AS_TIP:INLINE_TIP) ;
			}
		}
	}
	protected void pickSource() {
		String file=null ;
		if(editable) {
			file=new ImageChooser(owner).choose() ;
		} else {
			// Non-editable fields choose only xdoc or zdoc files.
			file=DocUtils.chooseFile(owner, new String[] {"xdoc","zdoc"},getValue()) ;
		}
		
		if(file!=null) {
			setValue(file) ;
		}
	}
	protected void updateState() {
		super.updateState() ;
		if(imageButton!=null) {
			// Keeps the button's visibility in step with the current value.
			imageButton.setVisible(getValue().length()>0) ;
		}
	}
}
