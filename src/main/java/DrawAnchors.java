/**
 * MIDP anchor values for the frame corners in UiRenderer.
 */
public final class DrawAnchors {
	public static final int topRight = 16 | 8;
	public static final int bottomLeft = 32 | 4;
	public static final int bottomRight = 32 | 8;
	public static final int topCenter = 16 | 1;
}
