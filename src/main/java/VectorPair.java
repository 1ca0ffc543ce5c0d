/**
 * Holds two SyncVector references; the constructor replaces both initial vectors with the ones it
 * is given.
 */
public final class VectorPair {
	public SyncVector first = new SyncVector();
	public SyncVector second = new SyncVector();

	public VectorPair(SyncVector first, SyncVector second) {
		this.first = first;
		this.second = second;
	}
}
