/**
 * Wraps a single byte array and has no behavior of its own.
 */
public final class RawData {

	public byte[] data;
}
