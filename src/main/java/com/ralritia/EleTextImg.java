/*
 * Builds a halftone-like vector path: the element area is split into 8-pixel cells, and an image
 * pixel's brightness picks the size of the text glyph placed in each cell.
 */
package com.ralritia;

import com.hg.xdoc.ExtEle;

import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Shape;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.image.BufferedImage;

//输出文字图片
public class EleTextImg extends ExtEle {
	public Shape getShape(Graphics2D g){
		String text=getAttribute("text");
		if(text.length()==0){
			text="\u25a0";
		}
		int gridSize=8;
		Point[][] startPs=createGrid();
		int[][] powers=loadGrayLevels();
		GeneralPath path=new GeneralPath();
		//准备字形
		Shape[][] shapes=new Shape[8][text.length()];
		FontRenderContext frc=new FontRenderContext(null, true, true);
		for(int i=0;i<shapes.length;i++){
			// Row i holds glyphs at size 10-i, so level 0 gives 10-point glyphs and level 6 gives
			// 4-point ones.
			Font font=new Font("",Font.PLAIN,10-i);
			GlyphVector gv=font.createGlyphVector(frc, text);
			shapes[i]=new Shape[gv.getNumGlyphs()];
			for(int b=0;b<gv.getNumGlyphs();b++){
				shapes[i][b]=gv.getGlyphOutline(b,-(float)gv.getGlyphPosition(b).getX(),0);//字形移到原点
			}
		}
		//按灰度级别放置字形
		if(powers!=null&&powers.length>0){
			AffineTransform trans=new AffineTransform();
			for(int y=0;y<startPs.length;y++)	{
				for(int x=0;x<startPs[y].length;x++){
					// Only the top-left pixel of each cell is sampled, and the image is tiled, not
					// scaled: with a 16-pixel-wide image, the cell at x=24 reads column 8.
					int xx=startPs[y][x].x%powers.length;
					int yy=startPs[y][x].y%powers[0].length;
					int power=powers[xx][yy];
					trans.setToTranslation(startPs[y][x].x,startPs[y][x].y+gridSize/2);
					// The brightest level, 7, leaves its cell blank; columns cycle through the
					// text's glyphs.
					if(power<shapes.length-1){
						path.append(trans.createTransformedShape(shapes[power][x%shapes[power].length]), false);
					}
				}
			}
		}
		return path;
	}
	
	//获得灰度
	private int[][] loadGrayLevels(){
		String img=getAttribute("img");
		if(img.length()>0){
			BufferedImage bi=GraphicsSetup.loadImage(null, null, img, null,null, false);
			if(bi==null){
				return null;
			}
			int[][] powers=new int[bi.getWidth()][bi.getHeight()];
			for(int x=0;x<bi.getWidth();x++){
				for(int y=0;y<bi.getHeight();y++){
					int rgb=bi.getRGB(x, y);
					int r=(rgb>>16)&0xff;
					int g=(rgb>>8)&0xff;
					int b=(rgb)&0xff;
					// The weights sum to 256, so the shift yields 0 to 255; mid gray 128,128,128
					// gives 128, which divided by 32 is level 4, drawn at size 6.
					int power=(r*77+g*151+b*28)>>8;//获得灰度
					powers[x][y]=power/32; //0-7
				}
			}
			return powers;
		}
		return null;
	}
	
	//创建方格坐标
	private Point[][] createGrid(){
		int gridSize=8;
		int spacing=gridSize;
		int wid=getWidth();
		int hei=getHeight();
		// Counts round up so partial cells are covered: a 20-pixel width gives columns at x=0, 8
		// and 16.
		Point[][] ps=new Point[(int)Math.ceil(hei/(double)spacing)][(int)Math.ceil(wid/(double)spacing)];
		for(int j=0;j<ps.length;j++){
			for(int i=0;i<ps[j].length;i++){
				ps[j][i]=new Point(i*gridSize,j*gridSize);
			}
		}
		return ps;
	}
}
