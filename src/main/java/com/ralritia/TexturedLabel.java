/*
 * Paints a label either normally or, when built with true, by tiling its icon image over the whole
 * component instead of drawing text and icon.
 */
package com.ralritia;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.TexturePaint;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;
import javax.swing.JLabel;

class TexturedLabel extends JLabel {
        private boolean textured;

        public TexturedLabel(boolean b){
            textured =b;
        }

        protected void paintComponent(Graphics g){
          if (!textured){
            super.paintComponent(g);
          }else {
            Graphics2D g2 = ( Graphics2D)g;
            // The icon must be an ImageIcon holding a BufferedImage; otherwise, including when no
            // icon is set, this line fails.
            BufferedImage img =(BufferedImage) (( ImageIcon)getIcon()).getImage();
            // Anchoring the texture at the origin at the image's own size repeats it from the
            // top-left corner.
            TexturePaint paint = new TexturePaint(img,new Rectangle(0,0,img.getWidth(),img.getHeight()));
            g2.setPaint(paint);
            g2.fillRect(0, 0, getWidth(), getHeight());
          }

        }
}
