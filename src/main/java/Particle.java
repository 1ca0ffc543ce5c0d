/**
 * One falling particle of a FallingEffect; x and y are in tenths of a pixel.
 */
public final class Particle {
	public int x;
	public int y;
	public int frameIndex;
	public int cycleLength;
	public int animationFrame;
	public int deltaX;

	public Particle(int x, int y) {
		this.x = x;
		this.y = y;
	}
}
