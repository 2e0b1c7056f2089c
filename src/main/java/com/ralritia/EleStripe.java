/*
 * Builds a stripe pattern as a vector path. getShape lays a grid of points over the element and
 * reads an optional image into a dark mask. It moves each point that lands on a dark pixel by the
 * offset, then toPath joins the points into lines along the direction given by type, so dark image
 * areas show as kinks in the stripes.
 */
package com.ralritia;

import com.hg.util.NumberUtil;
import com.hg.xdoc.ExtEle;

import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Shape;
import java.awt.geom.GeneralPath;
import java.awt.image.BufferedImage;

//条纹元素
public class EleStripe extends ExtEle{
	public Shape getShape(Graphics2D g){
		
		// Offset 0 is raised to 1 so that dark areas still bend the stripes.
		int offSet=NumberUtil.toInt(getAttribute("offset","1"));
		if(offSet==0)offSet=1;
		Point[][] startPs=createGrid();
		boolean[][] mask=loadDarkMask();
		int type=NumberUtil.toInt(getAttribute("type","1"));//1-横线 2-竖线 3-\斜线 4-/斜线
		
		if(mask!=null&&mask.length>0){
			for(int y=0;y<startPs.length;y++)	{
				for(int x=0;x<startPs[y].length;x++){
					// The mask is indexed [x][y] and tiled by modulo; for example, x=130 over a
					// 100-pixel-wide image reads column 30.
					int xx=startPs[y][x].x%mask.length;
					int yy=startPs[y][x].y%mask[0].length;
					if(mask[xx][yy]){
						// For \ diagonals the shift goes down-left; every other type moves the
						// point down-right.
						if(type==3){
							startPs[y][x].x-=offSet;
							startPs[y][x].y+=offSet;
						}else{
							startPs[y][x].x+=offSet;
							startPs[y][x].y+=offSet;
						}
					}
					
				}
			}
		}
		
		
		
		
		Shape shape=toPath(startPs);
		return shape;
	
	}
	//转化为路径
	private Shape toPath(Point[][] pts){
		GeneralPath gp=new GeneralPath();
		if(pts.length>0){
			int type=NumberUtil.toInt(getAttribute("type","1"));//1-横线 2-竖线 3-\斜线 4-/斜线
			if(type==1){//仅画横线
				for(int y=0;y<pts.length;y++){
					gp.moveTo(pts[y][0].x,pts[y][0].y);
					for(int x=1;x<pts[y].length;x++){
						gp.lineTo(pts[y][x].x,pts[y][x].y);
					}
				}
			}else if(type==2){//仅画竖线
				for(int x=0;x<pts[0].length;x++){
					gp.moveTo(pts[0][x].x,pts[0][x].y);
					for(int y=1;y<pts.length;y++){
						gp.lineTo(pts[y][x].x,pts[y][x].y);
					}
				}
			}else if(type==3){//向右下的斜线
				for(int y=pts.length-1;y>=0;y--){
					gp.moveTo(pts[y][0].x,pts[y][0].y);
					for(int x=0;x<pts[0].length&&x<pts.length-y;x++){
						gp.lineTo(pts[y+x][x].x,pts[y+x][x].y);
					}
				}
				for(int x=1;x<pts[0].length;x++){
					gp.moveTo(pts[0][x].x,pts[0][x].y);
					for(int y=0;y<pts.length&&y<pts[0].length-x;y++){
						gp.lineTo(pts[y][x+y].x,pts[y][x+y].y);
					}
				}
			}else if(type==4){//向左下的斜线
				for(int x=0;x<pts[0].length;x++){
					gp.moveTo(pts[0][x].x,pts[0][x].y);
					for(int y=0;y<pts.length&&x-y>=0;y++){
						gp.lineTo(pts[y][x-y].x,pts[y][x-y].y);
					}
				}
				for(int i=0;i<pts.length;i++){
					// These runs start in the last column below the top row: point j sits at row
					// i+j, column length-j, so each run steps down and left.
					for(int j=1;i+j<pts.length&&j<=pts[i].length;j++){
						if(j==1){
							gp.moveTo(pts[i+j][pts[i].length-j].x,pts[i+j][pts[i].length-j].y);
						}else{
							gp.lineTo(pts[i+j][pts[i].length-j].x,pts[i+j][pts[i].length-j].y);
						}
					}
				}
			}
		}
		return gp;
	}
	//获得黑底蒙版
	private boolean[][] loadDarkMask(){
		String img=getAttribute("img");
		
		if(img.length()>0){
			BufferedImage bi=GraphicsSetup.loadImage(null, null, img, null,null, false);
			if(bi==null){
				return null;
			}
			boolean[][] visit=new boolean[bi.getWidth()][bi.getHeight()];
			for(int x=0;x<bi.getWidth();x++){
				for(int y=0;y<bi.getHeight();y++){
					int rgb=bi.getRGB(x, y);
					int r=(rgb>>16)&0xff;
					int g=(rgb>>8)&0xff;
					int b=(rgb)&0xff;
					// The weights sum to 256, so the shift keeps the result in 0..255; pure red
					// gives 76 and counts as dark.
					int power=(r*77+g*151+b*28)>>8;//获得灰度
					if(power<128){
						visit[x][y]=true;
					}
				}
			}
			return visit;
		}
		return null;
	}
	//创建方格坐标
	private Point[][] createGrid(){
		int spacing=NumberUtil.toInt(getAttribute("spacing","2"));
		// At spacing 2, a 7x5 element gives ceil(5/2)=3 rows and ceil(7/2)=4 columns.
		if(spacing<2)spacing=2;
		int wid=getWidth();
		int hei=getHeight();
		Point[][] ps=new Point[(int)Math.ceil((double)hei/spacing)][(int)Math.ceil((double)wid/spacing)];
		for(int j=0;j<ps.length;j++){
			for(int i=0;i<ps[j].length;i++){
				ps[j][i]=new Point(i*spacing,j*spacing);
			}
		}
		
		return ps;
	}
}
