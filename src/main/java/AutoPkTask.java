public final class AutoPkTask extends FightTask {

    /**
     * While dead, nothing else runs; a refresh is requested only when needRefresh is set.
     */
    protected final void onTick() {
        if (isSelfDead()) {
            if (Player.needRefresh) {
                refreshAndWait(true);
            }
            return;
        }
        if (MapManager.mapId != targetState
                || MapManager.areaId != targetZone) {
            startZoneMove(targetState, targetZone, -1, -1);
            return;
        }
        boolean readyBeforeMove = isReady();
        autoMoveLoop(-1);
        if (readyBeforeMove || isReady()) {
            return;
        }
        tickAutoMove(-1, hasNearbyTarget(Player.tileX, Player.tileY, Player.tileZ));
    }

    public final String toString() {
        return "Auto pk";
    }

    /**
     * The current map, area and position become the spot this task keeps returning to.
     */
    public final void resetState() {
        super.resetState();
        targetState = MapManager.mapId;
        targetZone = MapManager.areaId;
        targetX = Player.getLocation().x;
        targetY = Player.getLocation().y;
    }
}
