public final class CleanupTask implements Runnable {
    private final int charSlot;

    CleanupTask(int charSlot) {
        this.charSlot = charSlot;
    }

    public final void run() {
        try {
            MapManager.goToMap(charSlot);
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
