/**
 * Runs a batch of cache clears at most once per 20 minutes of the supplied clock. sweepIfDue is
 * synchronized, so callers run it one at a time, and a time earlier than the last sweep only
 * restarts the interval. A RuntimeException from any clear is logged and skips the remaining
 * clears, and System.gc runs after every attempted sweep.
 */
public final class MemorySweeper {
    private static final long SWEEP_INTERVAL = 20 * 60 * 1000L;
    private long lastSweepTime = System.currentTimeMillis();

    public synchronized void sweepIfDue(long now) {
        // clock went backwards: restart the interval from now
        if (now < lastSweepTime) {
            lastSweepTime = now;
            return;
        }
        if (now - lastSweepTime < SWEEP_INTERVAL) {
            return;
        }
        lastSweepTime = now;
        try {
            Player.clearCache();
            Draw.clearCache();
            IconCache.evictStale(now);
            Effect.cleanImages();
            Effect.cleanData();
            ChatManager.clearAllTabs();
        } catch (RuntimeException ex) {
            System.out.println("Periodic memory sweep failed");
            ex.printStackTrace();
        } finally {
            System.gc();
        }
    }
}
