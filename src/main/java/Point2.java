/**
 * Mutable value holder; the no-arg constructor leaves every field zero.
 */
public final class Point2 {
	public int x, y;
	public int flags;
	public int color;
	public int width = 0;
	public int height;
	public Point2() {
		x = y = 0; // Đặt giá trị mặc định cho x và y
	}

	public Point2(int x, int y) {
		this.x = x;
		this.y = y;
	}
}
