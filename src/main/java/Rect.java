/**
 * Mutable rectangle given by its position and size.
 */
public final class Rect {
	public int x;
	public int y;
	public int width;
	public int height;
}
