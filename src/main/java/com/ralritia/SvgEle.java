package com.ralritia;

import com.hg.xdoc.ExtEle;

import java.awt.Graphics;
import java.awt.image.BufferedImage;

/**
 * SVG元素
 * 
 */
public class SvgEle extends ExtEle {

    private String svgSource;
    private int pixelWidth;
    private int pixelHeight;
    private BufferedImage rendered;

    public SvgEle() {
        super();
        throw new Error("Unresolved compilation problems: \n\tThe import org.apache.batik cannot be resolved\n\tThe import org.apache.batik cannot be resolved\n\tPrintTranscoder cannot be resolved to a type\n\tPrintTranscoder cannot be resolved to a type\n\tTranscoderInput cannot be resolved to a type\n");
    }

    public void paint(Graphics g) {
        throw new Error("Unresolved compilation problems: \n\tPrintTranscoder cannot be resolved to a type\n\tPrintTranscoder cannot be resolved to a type\n\tTranscoderInput cannot be resolved to a type\n");
    }
}
