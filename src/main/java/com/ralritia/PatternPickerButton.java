/*
 * Button whose popup offers a solid swatch and 18 pattern swatches, and which stores the picked
 * swatch's position as its index string. The popup, icons and click handling are static and shared
 * by all instances. Each showPopup points the shared pickerListener at the opening button, so a
 * click updates the button that last opened the popup.
 */
package com.ralritia;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;

import com.hg.swing.PopupButton;

public class PatternPickerButton extends PopupButton {
    public static JPopupMenu popup;
    public static ImageIcon[] icons;
    public static JComponent component;
    public static ActionListener pickerListener;

    static{
        ActionListener clickListener = new ActionListener(){
            public void actionPerformed(ActionEvent event){
                if (pickerListener!=null){
                    pickerListener.actionPerformed(event);
                }
                popup.setVisible(false);
            }
         };

    	// Icon 0 is a solid dark gray fill; icon i from 1 to 18 is pattern (i-1)/4, variant
    	// (i-1)%4, so icon 6 is pattern 1, variant 1.
    	icons = new ImageIcon[19];
    	for (int i=0;i<icons.length;i++){
    	    BufferedImage img = new BufferedImage(16,16,BufferedImage.TYPE_INT_RGB);
    	    Graphics2D g = ( Graphics2D)img.getGraphics();
    		if (i>0){
	    	    PatternDrawer.drawPattern(g,( i-1)/4,( i-1)%4,new Rectangle(0,0,16,16),Color.DARK_GRAY,Color.WHITE);
    		}else {
    			g.setColor(Color.DARK_GRAY);
    			g.fillRect(0, 0, 16, 16);
    		}
    	    g.dispose();
    	    icons[i] = new ImageIcon(img);
    	}

        popup = new JPopupMenu();
        popup.setLayout(new BorderLayout());

        JButton button = new JButton();
        button.setIcon(icons[0]);
        button.addActionListener(clickListener);
        popup.add(button,BorderLayout.NORTH);

        // Five rows of four hold the 18 pattern buttons, leaving the last two cells empty.
        JPanel panel = new JPanel(new GridLayout(5,4));
        for (int i=1;i<icons.length;i++){
           button = new JButton(icons[i]);
           button.setBorder(BorderFactory.createEtchedBorder());
           button.addActionListener(clickListener);
           panel.add(button);
        }

        popup.add(panel,BorderLayout.CENTER);
    	popup.setPopupSize(80, 132);
    }

    public void setIndex(String index){
    	super.setIndex(index);
    	try {
    		// A non-numeric or out-of-range index falls back to the solid icon.
    		button.setIcon(icons[Integer.parseInt(index)]);
    	}catch (Exception e){
    		button.setIcon(icons[0]);
    	}

    }


	protected void showPopup(){
        PatternPickerButton.pickerListener = new ActionListener(){
            public void actionPerformed(ActionEvent event){
                PatternPickerButton.this.setIndex(String.valueOf(PatternPickerButton.getIconIndex((JButton)event.getSource())));
                PatternPickerButton.this.hidePopup();
            }
         };
         popup.show(this, 0,getHeight());
	}

    public static int getIconIndex(JButton button){
        for (int i=0;i<icons.length;i++){
            // The popup buttons hold the very icon objects from the array, so the match gives the
            // swatch position; an icon that is not found gives 0.
            if (button.getIcon().equals(icons[i])){
                return i;
            }
        }
        return 0;
    }

}
