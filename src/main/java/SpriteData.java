/**
 * Frame data is kept as separate arrays, one field per attribute.
 */
public final class SpriteData {
	public short[] frameIndices;
	public short[] frameDurations;
	public byte[] frameFlags;
	public byte[] frameLayers;
	public byte[] frameExtras;
}
