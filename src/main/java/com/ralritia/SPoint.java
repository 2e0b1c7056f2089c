/*
 * Mutable integer point with value equality on both coordinates and a hash code consistent with
 * that equality.
 */
package com.ralritia;

public class SPoint
{
	public int x;
	public int y; 
	
	public SPoint(int xx,int yy)
	{
		x=xx;
		y=yy;
	}
	
	public SPoint()
	{
		this(0,0);
	}
	
	public boolean equals(Object obj)
	{
		if ((obj instanceof SPoint)&&(((SPoint)obj).x==x)&&(((SPoint)obj).y==y))
			return true;
		else
			return false;
	}
	
	public String toString()
	{
		return new StringBuffer("SPoint[").append(x).append(", ").append(y).append("]").toString();
	}
	
	public int hashCode()
	{
		// x is widened to long and XORed with y*31, then the high 32 bits are folded into the low
		// ones.
		long bits=(long)x;
		bits^=y*31;
		return ((int)bits)^((int)(bits>>32));	
	}
	
}
