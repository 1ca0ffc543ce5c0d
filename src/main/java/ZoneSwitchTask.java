/**
 * Moves the player along the route to one region, with the index clamped so a negative value
 * becomes 0 and one past the end becomes the last region. Exceptions from the route are printed.
 * Menus are closed and Config is reset only if the route is not busy and this task's sequence is
 * still current.
 */
public final class ZoneSwitchTask implements Runnable {

    ZoneSwitchTask(int regionIndex) {
        this.regionIndex = regionIndex;
    }

    public final void run() {
        try {
            int target;
            if ((target = regionIndex) < 0) {
                target = 0;
            }
            if (target >= MapManager.regions.size()) {
                target = MapManager.regions.size() - 1;
            }
            MapManager.runRoute(target);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        if (MapManager.isRouteBusy()) {
            return;
        }
        if (!MapManager.isCurrentSeq(MapManager.getTaskSeq())) {
            return;
        }
        if (GameConnection.getInstance().connected) {
            Notifier.getInstance().closeMenus();
        }
        Config.reset();
        Config.busy = false;
    }

    private final int regionIndex;
}
