/**
 * Holds a version number and the parts that ObjectEntry reads by index.
 */
public final class FrameSet {

	public int version;

	public FramePart[] parts;
}
