final class PositionSnapshot {
    final int mapId;
    final int expectedTypeA;
    final int expectedTypeB;
    final int x;
    final int y;
    private final int savedSlotA;
    private final int savedSlotB;

    PositionSnapshot() {
        this(Player.local().x, Player.local().y);
    }

    PositionSnapshot(int x, int y) {
        this.mapId = Player.local().id;
        this.expectedTypeA = MapManager.mapId;
        this.expectedTypeB = MapManager.areaId;
        this.x = x;
        this.y = y;
        this.savedSlotA = GameConfig.searchIndex;
        this.savedSlotB = GameConfig.zoneIdx;
    }

    boolean isValid() {
        return this.expectedTypeA >= 0 && this.expectedTypeB >= 0 && this.x >= 0 && this.y >= 0;
    }

    boolean isSameZone() {
        Player current = Player.local();
        return current.loaded && current.id == this.mapId;
    }

    boolean isNearPosition() {
        Player current = Player.local();
        return MapManager.mapId == this.expectedTypeA
            && MapManager.areaId == this.expectedTypeB
            && MathUtil.abs(current.x - this.x) <= 2
            && MathUtil.abs(current.y - this.y) <= 2;
    }

    void restoreSelection() {
        GameConfig.searchIndex = this.savedSlotA >= 0
            && this.savedSlotA < GameConfig.targetIds.size()
            && this.savedSlotA < GameConfig.targetYs.size()
            ? this.savedSlotA
            : -1;
        GameConfig.zoneIdx = GameConfig.zoneList != null
            && this.savedSlotB >= 0
            && this.savedSlotB < GameConfig.zoneList.length
            ? this.savedSlotB
            : 0;
    }
}
