/**
 * Deletes every inventory slot whose template matches the chosen item, on a new thread, then posts
 * a count of slots or a "none left" message. start() rejects a null item or template. It also
 * refuses while a run is active, using the static deleting flag under the class lock, so at most
 * one run happens at a time.
 */
public final class DeleteAllTask implements Runnable {
    private static boolean deleting;
    private final int templateId;
    private final String itemName;

    private DeleteAllTask(Item2 item) {
        // Template id and name are copied here, so the loop and message don't depend on the item
        // object later.
        templateId = item.template.id;
        itemName = item.template.name;
    }

    public static synchronized void start(Item2 item) {
        if (item == null || item.template == null) {
            MessageTicker.enqueueWithFont("Del All: không có vật phẩm được chọn.", 50, Font2.MESSAGE_FONT);
            return;
        }
        if (deleting) {
            MessageTicker.enqueueWithFont("Del All đang chạy.", 50, Font2.MESSAGE_FONT);
            return;
        }
        deleting = true;
        new Thread(new DeleteAllTask(item)).start();
    }

    public final void run() {
        try {
            Player player = Player.local();
            if (player == null || player.items == null) {
                return;
            }
            int count = 0;
            for (int i = 0; i < player.items.length; i++) {
                Item2 item = player.items[i];
                if (item != null && item.template != null && item.template.id == templateId) {
                    // The second argument falls back to 1 whenever maxDurability is zero or
                    // negative.
                    NetworkManager.getInstance().sendDelete(item.durability, item.maxDurability > 0 ? item.maxDurability : 1);
                    count++;
                }
            }
            MessageTicker.enqueueWithFont(
                    count > 0
                            ? new StringBuffer().append("Del All ").append(itemName).append(": ").append(count).append(" ô.").toString()
                            : new StringBuffer().append("Del All: không còn ").append(itemName).append(".").toString(),
                    50, Font2.MESSAGE_FONT);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // This is in finally and under the same lock as start(). A missing player, a thrown
            // exception or a normal end all reopen start() for the next run.
            synchronized (DeleteAllTask.class) {
                deleting = false;
            }
        }
    }
}
