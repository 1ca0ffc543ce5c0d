/**
 * Parsed frame data of one Effect id: image rectangles (rects), frames made of parts (frames) and
 * the frame order (sequence). requestedAt is when data was last requested, usedAt when it was
 * last used.
 */
public final class EffectData {
	public Rect[] rects;
	public SpriteData[] frames;
	public short[] sequence;
	public long requestedAt;
	public long usedAt;
}
