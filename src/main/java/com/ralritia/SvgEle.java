/*
 * Draws an SVG picture, taken from the src attribute as inline text or as a file or address,
 * scaled to the element's size. A Batik print transcoder is built on first paint and reused until
 * the source text or the element's width or height changes.
 */
package com.ralritia;

import com.hg.util.FileOutput;
import com.hg.xdoc.ExtEle;

import java.awt.Graphics;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.io.File;
import java.io.StringReader;

import org.apache.batik.transcoder.TranscoderInput;
import org.apache.batik.transcoder.print.PrintTranscoder;

/**
 * SVG元素:属性src为SVG文本(以<开头)、文件或地址,按元素大小缩放绘制
 * 
 */
public class SvgEle extends ExtEle {

    private String svgSource;
    private int pixelWidth;
    private int pixelHeight;
    // 读入svgSource、大小为pixelWidth x pixelHeight的绘制器
    private PrintTranscoder transcoder;

    public SvgEle() {
        super();
    }

    public void paint(Graphics g) {
        String src = getAttribute("src");
        // A blank src draws nothing.
        if (src.trim().length() == 0)
            return;
        if (transcoder == null || !src.equals(svgSource) || pixelWidth != getWidth() || pixelHeight != getHeight()) {
            svgSource = src;
            pixelWidth = getWidth();
            pixelHeight = getHeight();
            TranscoderInput in;
            if (src.trim().startsWith("<")) {
                in = new TranscoderInput(new StringReader(src));
            } else {
                String url = ele.document.url;
                // A relative path resolves against the document's folder: with document url
                // /docs/a.xml and src img/b.svg, the path becomes /docs/img/b.svg. A colon past
                // index 1, an empty document url or an absolute path leaves src unchanged.
                String path = src.indexOf(':') > 1 || url.length() == 0 || new File(src).isAbsolute() ? src : new File(new File(url).getParent(), src).getPath();
                try {
                    in = new TranscoderInput(new FileOutput(path).getInputStream());
                } catch (Exception e) {
                    // A load failure surfaces as an unchecked exception that carries only the
                    // message.
                    throw new RuntimeException(e.getMessage());
                }
            }
            transcoder = new PrintTranscoder();
            transcoder.transcode(in, null);
        }
        // The page has exactly the cached pixel size with a full imageable area, so the SVG fills
        // the element.
        Paper paper = new Paper();
        paper.setSize(pixelWidth, pixelHeight);
        paper.setImageableArea(0, 0, pixelWidth, pixelHeight);
        PageFormat pf = new PageFormat();
        pf.setPaper(paper);
        transcoder.print(g, pf, 0);
    }
}
