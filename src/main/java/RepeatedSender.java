/**
 * 异步重复数据包发送线程
 */
public final class RepeatedSender implements Runnable {
    private final int repeats;
    private final int targetX;
    private final int targetY;

    RepeatedSender(int repeats, int targetX, int targetY) {
        this.repeats = repeats;
        this.targetX = targetX;
        this.targetY = targetY;
    }

    public final void run() {
        Notifier.setSelectedType(33);
        NetworkManager.getInstance().sendSelect(33);
        for (int i = 0; i < this.repeats; i++) {
            NetworkManager.getInstance().sendAction((byte) 0, 33, this.targetX, this.targetY);
            try {
                Thread.sleep(20L);
            } catch (InterruptedException e) {
            }
        }
    }
}
