/**
 * Plain holder for an item's type, level, price, label and effect group.
 */
public final class ItemInfo {

	public byte type;

	public byte level;

	public int price;

	public String label;

	public int effectGroup;
}
