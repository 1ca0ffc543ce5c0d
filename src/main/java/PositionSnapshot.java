final class PositionSnapshot {
    final int mapId;
    final int expectedTypeA;
    final int expectedTypeB;
    final int x;
    final int y;
    private final int savedSlotA;
    private final int savedSlotB;

    PositionSnapshot() {
        this(Player.current().x, Player.current().y);
    }

    PositionSnapshot(int x, int y) {
        this.mapId = Player.current().playerId;
        this.expectedTypeA = MapManager.mapId;
        this.expectedTypeB = MapManager.areaId;
        this.x = x;
        this.y = y;
        this.savedSlotA = GameConfig.selectedSlotA;
        this.savedSlotB = GameConfig.selectedSlotB;
    }

    boolean isValid() {
        return this.expectedTypeA >= 0 && this.expectedTypeB >= 0 && this.x >= 0 && this.y >= 0;
    }

    boolean isSameZone() {
        Player current = Player.current();
        return current.loaded && current.playerId == this.mapId;
    }

    boolean isNearPosition() {
        Player current = Player.current();
        return MapManager.mapId == this.expectedTypeA
            && MapManager.areaId == this.expectedTypeB
            && MathUtil.abs(current.x - this.x) <= 2
            && MathUtil.abs(current.y - this.y) <= 2;
    }

    void restoreSelection() {
        GameConfig.selectedSlotA = this.savedSlotA >= 0
            && this.savedSlotA < GameConfig.slotListA.size()
            && this.savedSlotA < GameConfig.slotListB.size()
            ? this.savedSlotA
            : -1;
        GameConfig.selectedSlotB = GameConfig.slotArrayB != null
            && this.savedSlotB >= 0
            && this.savedSlotB < GameConfig.slotArrayB.length
            ? this.savedSlotB
            : 0;
    }
}
