/**
 * Public parallel arrays of shorts and bytes, with no behavior of their own.
 */
public final class SpriteData {
	public short[] partX;
	public short[] partY;
	public byte[] partRect;
	public byte[] frameLayers;
	public byte[] frameExtras;
}
