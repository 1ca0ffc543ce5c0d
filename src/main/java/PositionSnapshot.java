/**
 * Captures the character, map, zone and the current selection indexes when created. The local
 * player must exist at that time.
 */
final class PositionSnapshot {
    final int charId;
    final int mapId;
    final int zoneId;
    final int x;
    final int y;
    private final int searchIndex;
    private final int zoneIdx;

    PositionSnapshot() {
        this(Player.local().x, Player.local().y);
    }

    PositionSnapshot(int x, int y) {
        this.charId = Player.local().id;
        this.mapId = MapManager.mapId;
        this.zoneId = MapManager.areaId;
        this.x = x;
        this.y = y;
        this.searchIndex = GameConfig.searchIndex;
        this.zoneIdx = GameConfig.zoneIdx;
    }

    /**
     * Any negative field makes the snapshot invalid.
     */
    boolean isValid() {
        return this.mapId >= 0 && this.zoneId >= 0 && this.x >= 0 && this.y >= 0;
    }

    boolean isSameCharacter() {
        Player current = Player.local();
        return current.loaded && current.id == this.charId;
    }

    /**
     * Allows up to 2 units on each axis, on the same map and zone.
     */
    boolean isNearPosition() {
        Player current = Player.local();
        return MapManager.mapId == this.mapId
            && MapManager.areaId == this.zoneId
            && MathUtil.abs(current.x - this.x) <= 2
            && MathUtil.abs(current.y - this.y) <= 2;
    }

    /**
     * Indexes that no longer fit the current lists fall back to -1 and 0.
     */
    void restoreSelection() {
        GameConfig.searchIndex = this.searchIndex >= 0
            && this.searchIndex < GameConfig.targetXs.size()
            && this.searchIndex < GameConfig.targetYs.size()
            ? this.searchIndex
            : -1;
        GameConfig.zoneIdx = GameConfig.zoneList != null
            && this.zoneIdx >= 0
            && this.zoneIdx < GameConfig.zoneList.length
            ? this.zoneIdx
            : 0;
    }
}
