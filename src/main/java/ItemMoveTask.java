/**
 * Moves every item with one template id between the local player's inventory and box, one server
 * request at a time, on a background thread. start lets only one task run at a time through the
 * static running flag, which start and resetRunning change under the class lock. Each round of run
 * finds the next matching item in the source and checks that the target has room. It then sends
 * the request by slot index and waits until that slot no longer holds the same item object before
 * starting the next round.
 */
public final class ItemMoveTask implements Runnable {

    /**
     * Set by start and cleared in run's finally block, so a new task can start only after the
     * previous one has ended.
     */
    private static boolean running;
    private final int itemId;
    private final boolean withdraw;

    private static final int STEP_DELAY_MS = 70;
    private static final int MAX_WAIT_MS = 1500;

    private ItemMoveTask(int itemId, boolean withdraw) {
        this.itemId = itemId;
        this.withdraw = withdraw;
    }

    public static synchronized void start(int itemId, boolean withdraw) {
        if (running) {
            Notifier.showMessage("\u0110ang c\u1ea5t/r\u00fat v\u1eadt ph\u1ea9m, vui l\u00f2ng ch\u1edd");
            return;
        }

        running = true;
        try {
            // If the thread cannot be started, the flag is cleared again; otherwise every later
            // start would be refused.
            new Thread(new ItemMoveTask(itemId, withdraw)).start();
        } catch (Exception ex) {
            running = false;
            Notifier.showMessage("Kh\u00f4ng th\u1ec3 b\u1eaft \u0111\u1ea7u c\u1ea5t/r\u00fat v\u1eadt ph\u1ea9m");
        }
    }

    private static synchronized void resetRunning() {
        running = false;
    }

    /**
     * Both arrays are read from Player.local() on each call, chosen by withdraw. The target is
     * always the other array.
     */
    private Item2[] getSourceSlots() {
        return withdraw ? Player.local().boxItems : Player.local().items;
    }

    private Item2[] getTargetSlots() {
        return withdraw ? Player.local().items : Player.local().boxItems;
    }

    /**
     * Returns the first slot whose template id equals itemId, or null for a null array or when
     * nothing matches.
     */
    private Item2 findItemById(Item2[] slots) {
        if (slots == null) {
            return null;
        }
        for (int i = 0; i < slots.length; i++) {
            Item2 slot = slots[i];
            if (slot != null && slot.template != null && slot.template.id == itemId) {
                return slot;
            }
        }
        return null;
    }

    // True when the target has a free slot or a matching stack the item can join.
    private boolean canStoreItem(Item2[] slots, Item2 item) {
        if (slots == null) {
            return false;
        }
        for (int i = 0; i < slots.length; i++) {
            Item2 slot = slots[i];
            // The first empty slot is enough. The stack case also needs equal dirty and bound
            // flags, so items that differ in either never count as joinable.
            if (slot == null) {
                return true;
            }
            if (item.template.stackable && slot.template != null
                    && slot.template.id == itemId
                    && slot.dirty == item.dirty
                    && slot.bound == item.bound) {
                return true;
            }
        }
        return false;
    }

    // Waits until the slot no longer holds the item, or the timeout passes.
    private boolean waitForServerAck(Item2[] slots, int slotIndex, Item2 item) {
        // Polls every 40 ms for up to 1500 ms, about 37 checks, and stops early when the game is
        // left. The slot is compared by reference, so a different object in it also counts as
        // done. An interrupt returns false.
        long deadline = System.currentTimeMillis() + MAX_WAIT_MS;
        while (System.currentTimeMillis() < deadline && Notifier.isInGame()) {
            if (slotIndex < 0 || slotIndex >= slots.length || slots[slotIndex] != item) {
                return true;
            }
            try {
                Thread.sleep(40);
            } catch (InterruptedException ex) {
                return false;
            }
        }
        // Checked once more after the loop, so a change that lands just as time runs out or the
        // game is left still counts.
        return slotIndex < 0 || slotIndex >= slots.length || slots[slotIndex] != item;
    }

    public void run() {
        int movedCount = 0;
        String itemName = "";
        try {
            // The loop also ends when the game is left or there is no local player. After that, a
            // count is reported only if something moved.
            while (Notifier.isInGame() && Player.local() != null) {
                Item2[] sourceSlots = getSourceSlots();
                Item2 item = findItemById(sourceSlots);
                if (item == null) {
                    if (movedCount > 0) {
                        Notifier.showMessage((withdraw ? "\u0110\u00e3 r\u00fat " : "\u0110\u00e3 c\u1ea5t ") + movedCount + " m\u00f3n " + itemName);
                    } else {
                        Notifier.showMessage("Kh\u00f4ng c\u00f2n v\u1eadt ph\u1ea9m c\u00f9ng ID");
                    }
                    return;
                }
                // Kept for the summary message, which names the last item found.
                itemName = item.template.name;
                if (!canStoreItem(getTargetSlots(), item)) {
                    Notifier.showMessage(withdraw ? "H\u00e0nh trang \u0111\u00e3 \u0111\u1ea7y" : "R\u01b0\u01a1ng \u0111\u00e3 \u0111\u1ea7y");
                    return;
                }
                // The item's slot index is sent, and the same index is watched for the answer.
                int slotIndex = item.slotIndex;
                if (withdraw) {
                    NetworkManager.getInstance().requestWithdrawFromBox(slotIndex);
                } else {
                    NetworkManager.getInstance().requestDepositToBox(slotIndex);
                }
                // sourceSlots is the array read before the request, so the answer is watched in
                // that same array.
                if (!waitForServerAck(sourceSlots, slotIndex, item)) {
                    Notifier.showMessage("C\u1ea5t/r\u00fat v\u1eadt ph\u1ea9m b\u1ecb d\u1eebng do m\u00e1y ch\u1ee7 kh\u00f4ng ph\u1ea3n h\u1ed3i");
                    return;
                }
                movedCount++;
                // Pauses 70 ms between moves; an interrupt during the pause lands in the catch
                // below.
                Thread.sleep(STEP_DELAY_MS);
            }
            if (movedCount > 0) {
                Notifier.showMessage((withdraw ? "\u0110\u00e3 r\u00fat " : "\u0110\u00e3 c\u1ea5t ") + movedCount + " m\u00f3n " + itemName);
            }
        } catch (Exception ex) {
            // Any exception, including an interrupt during the pause, ends the task with a stop
            // message. The finally block still clears running.
            Notifier.showMessage("C\u1ea5t/r\u00fat v\u1eadt ph\u1ea9m \u0111\u00e3 d\u1eebng");
        } finally {
            resetRunning();
        }
    }
}
