/**
 * 对背包中指定位置的物品重复发送请求的线程
 * 以物品数量的减少作为确认，同时未确认的请求最多 3 个，两次发送至少间隔 20ms
 */
public final class BatchSender implements Runnable {
    private final Item2 target;
    private final int maxCount;
    private static final int maxInFlight = 3;
    private static final long sendInterval = 20;
    private static final long pollDelay = 10;

    BatchSender(Item2 target, int maxCount) {
        this.target = target;
        this.maxCount = maxCount;
    }

    public final void run() {
        try {
            if (this.target == null) return;
            if (this.target.template == null) return;
            
            int targetIdx = this.target.slotIndex;
            short targetId = this.target.template.id;
            int startQuantity = this.target.quantity;
            int total = Math.min(this.maxCount, startQuantity);
            int sent = 0;
            int confirmed = 0;
            int myStamp = ImageDecoder.currentScene();
            
            long lastSendTime = 0;
            
            while (confirmed < total && ImageDecoder.currentScene() == myStamp) {
                Player p = Player.local();
                if (p == null || p.items == null || targetIdx < 0 || targetIdx >= p.items.length) return;
                
                Item2 cur = p.items[targetIdx];
                if (cur == null || cur.template == null || cur.template.id != targetId || cur.quantity <= 0) return;
                
                // 确认数：由数量的减少推算，且不超过已发送数
                int curQuantity = cur.quantity;
                int used = startQuantity - curQuantity;
                if (used > confirmed) {
                    confirmed = Math.min(used, sent);
                }
                
                if (confirmed >= total) return;
                
                if (sent < total && (sent - confirmed) < maxInFlight) {
                    long now = System.currentTimeMillis();
                    if (now < lastSendTime) {
                        Thread.sleep(Math.min(pollDelay, lastSendTime - now));
                        continue;
                    }
                    
                    NetworkManager.getInstance().useItem(targetIdx);
                    sent++;
                    lastSendTime = now + sendInterval;
                } else {
                    Thread.sleep(pollDelay);
                }
            }
        } catch (InterruptedException e) {
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
