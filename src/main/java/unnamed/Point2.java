/*
 * Mutable integer x/y pair used for drawing positions; set and copyFrom overwrite it in place, and
 * toString prints "x:y".
 */
package unnamed;

public final class Point2 
{

	public int x;
	public int y;

	public Point2 ( int x, int y ) 
	{
		this.x = x;
		this.y = y;
	}

	public Point2() 
	{
		x = 0;
		y = 0;
	}

	public final void set ( int x, int y ) 
	{
		this.x = x;
		this.y = y;
	} 

	public final void copyFrom ( Point2 other ) 
	{
		this.x = other.x;
		this.y = other.y;
	} 

	public final String toString()
	{
		return x + ":" + y;
	}

	public final int hashCode()
	{
		return x * y;
	}

}
