/**
 * Plain data cell. The byte level bounds hold -128..127.
 */
public final class SlotCell {
    public short itemId;
    public byte minLevel;
    public byte maxLevel;
}
