public final class ShortPairEntry {
	public short rangeMin;
	public short rangeMax;
	public String label;
	/**
	 * Starts disabled. The constructor does not check that min does not exceed max.
	 */
	public boolean enabled = false;

	public ShortPairEntry(String label, short min, short max) {
		this.rangeMin = min;
		this.rangeMax = max;
		this.label = label;
	}
}
