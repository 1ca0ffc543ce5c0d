/**
 * One part's offsets and height, read by index through ObjectEntry.getHeight. imageId is the id of
 * the image the part draws (VisualEffect).
 */
public final class FramePart {

	public int offsetX;

	public int offsetY;

	public int height;

	public int imageId;
}
