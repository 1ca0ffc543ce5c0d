/**
 * Holds one entry: a region index with x/y offsets, each narrowed from int to short; kind and
 * layer start at zero.
 */
public final class ActionEntry {
    public byte kind;
    public short regionIndex;
    public short offsetX;
    public short offsetY;
    public byte layer = 0;

    public ActionEntry(int offsetX, int offsetY, int regionIndex) {
        this.regionIndex = (short) regionIndex;
        this.offsetX = (short) offsetX;
        this.offsetY = (short) offsetY;
    }
}
