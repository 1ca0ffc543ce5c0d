/**
 * Sends twenty items with id 454 as materials to combine with a main item, or shows a message when
 * there are too few.
 */
public final class CrystalUseTask implements Runnable
{
  private final Item2 mainItem;

  CrystalUseTask(Item2 mainItem)
  {
    this.mainItem = mainItem;
  }

  public final void run() {
    try {
      Notifier.getInstance().closeMenus();
      SyncVector v = Player.getItemsById(454);
      int size = v.size();
      // mainItem is set on Notifier before the count check, so it changes even when nothing is
      // sent.
      Notifier.mainItem = this.mainItem;
      if (size >= 20) {
        Notifier.waiting = true;
        Notifier.materialItems = new Item2[24];
        int index = 0;
        // Items are taken from the end of the vector; each one's slot in the local player's item
        // array is cleared, and they are stored in order, leaving the last four of the 24 entries
        // null.
        for (int i = 0; i < 20; i++) {
          Item2 material = (Item2)v.elementAt(v.size() - 1);
          Notifier.materialItems[(index++)] = material;
          Player.local().items[material.slotIndex] = null;
          v.removeElementAt(v.size() - 1);
        }
        NetworkManager.getInstance().sendCombineItems(Notifier.mainItem, Notifier.materialItems);
        if (Player.local().selectedObject != null) {
          NetworkManager.getInstance().requestItemInfo(Player.local().selectedObject.id, 0);
        }
        AutoPlayer.sleep(2000L);
      } else {
        Notifier.showMessage("Không Đủ Chuyển Tinh Thạch !!");
      }
    } catch (Exception e) {
      // Any exception during the steps ends the task with this single message.
      Notifier.showMessage("Xong or Lỗi !!");
    }
  }
}
