/**
 * Static description of an item type, filled in by the constructor; iconId, type and stackable are
 * not set there and keep Java defaults until assigned.
 */
public final class ItemTemplate {
	public short id;
	public byte category;
	public byte subCategory;
	public String name;
	public String description;
	public byte levelRequired;
	public short valueA; 
	public short valueB;
	public boolean tradable;
	public short iconId;
	public int type;
	public boolean stackable;

	public ItemTemplate(short id, byte category, byte subCategory, String name, String description, byte levelRequired, short valueA, short valueB, boolean tradable) {
		this.id = id;
		this.category = category;
		this.subCategory = subCategory;
		this.name = name;
		this.description = description;
		this.levelRequired = levelRequired;
		this.valueA = valueA;
		this.valueB = valueB;
		this.tradable = tradable;
	}

	/**
	 * Applies the same 0–15 category test that Item2.isLowTier applies through its template.
	 */
	public final boolean isCategoryLow() {
		return this.category >= 0 && this.category <= 15;
	}

	public final boolean isCategoryMid() {
		return this.category >= 23 && this.category <= 25;
	}
}
