/**
 * One part's offsets and height, read by index through ObjectEntry.getHeight.
 */
public final class FramePart {

	public int offsetX;

	public int offsetY;

	public int height;
}
