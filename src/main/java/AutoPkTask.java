/**
 * Each tick, a dead player only refreshes (when Player.needRefresh is set) and waits, while a live
 * one first returns to the map and area saved by resetState. Pickup then has priority: attacking
 * happens only when no pickup was running before or after tickPickup, using a mask built from the
 * normal, elite and boss attack toggles.
 */
public final class AutoPkTask extends AutoPlayer {

    protected final void onTick() {
        if (isSelfDead()) {
            if (Player.needRefresh) {
                refreshAndWait(true);
            }
            return;
        }
        if (MapManager.mapId != targetMapId
                || MapManager.areaId != targetZone) {
            moveAndWait(targetMapId, targetZone, -1, -1);
            return;
        }
        boolean pickingBeforeMove = isPicking();
        tickPickup(-1);
        if (pickingBeforeMove || isPicking()) {
            return;
        }
        tickAttack(-1, tierMask(Player.attackNormal, Player.attackElite, Player.attackBoss));
    }

    public final String toString() {
        return "Auto pk";
    }

    public final void resetState() {
        super.resetState();
        targetMapId = MapManager.mapId;
        targetZone = MapManager.areaId;
        targetX = Player.local().x;
        targetY = Player.local().y;
    }
}
