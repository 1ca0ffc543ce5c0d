public final class ItemSlots {
    public SlotCell[] parts;

    /**
     * Type 0 gives 8 slots, 1 gives 18, 2 gives 10 and 3 gives 2. Any other type leaves parts
     * null. Cells start null.
     */
    public ItemSlots(int type) {
        if (type == 0) parts = new SlotCell[8];
        if (type == 1) parts = new SlotCell[18];
        if (type == 2) parts = new SlotCell[10];
        if (type == 3) parts = new SlotCell[2];
    }
}
