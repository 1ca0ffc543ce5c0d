/**
 * Places an item on screen at posX, posY with an amount and a note.
 */
public final class ItemSlot {
   public Item2 item;
   public int posX;
   public int posY;
   public int amount;
   public String note = "";
}
