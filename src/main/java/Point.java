/**
 * An x/y position with an optional layer; the four-argument constructor ignores its last argument.
 */
public final class Point
{
	public int x;
	public int y;
	public int layer;

	public Point(int x, int y, int layer, int unused)
	{
		this.x = x;
		this.y = y;
		this.layer = layer;
	}

	public Point(int x, int y)
	{
		this.x = x;
		this.y = y;
	}
}
