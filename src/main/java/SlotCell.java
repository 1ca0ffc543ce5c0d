/**
 * One part image of a character part set: the image id and its offset from the part anchor.
 */
public final class SlotCell {
    public short imageId;
    public byte offsetX;
    public byte offsetY;
}
