/**
 * Travels to targetMap and then tidies up, but only if no route is still running and the task
 * sequence is still current. Tidying closes open menus when the connection is live, resets Config
 * and clears its busy flag.
 */
public final class CleanupTask implements Runnable {
    private final int targetMap;

    CleanupTask(int targetMap) {
        this.targetMap = targetMap;
    }

    public final void run() {
        try {
            // A failed move is only printed, so the check below still runs.
            MapManager.goToMap(targetMap);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (!MapManager.isRouteBusy() && MapManager.isCurrentSeq(MapManager.getTaskSeq())) {
            if (GameConnection.getInstance().connected) {
                Notifier.getInstance().closeMenus();
            }

            Config.reset();
            Config.busy = false;
        }
    }
}
