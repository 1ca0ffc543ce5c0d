/**
 * Data holder whose constructor fills every field from its arguments and stamps createdAt with the
 * current time in milliseconds.
 */
public final class NamedRecord {

	public String label = "";
	public byte kind;
	public short width;
	public short height;
	public int id = -1;
	public String title = "";
	public SyncVector items = new SyncVector();
	public int minValue = -1;
	public int maxValue = -1;
	public long createdAt;

	public NamedRecord(String n, byte k, short w, short h, int id, String t, SyncVector items, int minValue, int maxValue) {
		label = n;
		width = w;
		height = h;
		this.id = id;
		title = t;
		// The caller's vector is kept by reference.
		this.items = items;
		this.minValue = minValue;
		this.maxValue = maxValue;
		createdAt = System.currentTimeMillis();
		kind = k;
	}
}
