/**
 * Parsed frame data of one Effect id: image rectangles (units), frames made of parts (items) and
 * the frame order (levels). elapsed is when data was last requested, startTime when it was last
 * used.
 */
public final class EffectData {
	public Rect[] units;
	public SpriteData[] items;
	public short[] levels;
	public long elapsed;
	public long startTime;
}
