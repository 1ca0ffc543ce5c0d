/**
 * Holds a mutable pair of short coordinates with a label.
 */
public final class ShortPairEntry {
	public short x;
	public short y;
	public String label;
	/**
	 * Starts disabled.
	 */
	public boolean enabled = false;

	public ShortPairEntry(String label, short x, short y) {
		this.x = x;
		this.y = y;
		this.label = label;
	}
}
