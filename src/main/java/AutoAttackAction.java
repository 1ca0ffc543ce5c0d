/**
 * Fights and picks up items at a remembered spot: resetState records the current map, zone and
 * player coordinates, and each onTick revives the player, handles a pending special map, attacks
 * and collects on that spot, or walks back to it when auto-return is on. findTarget uses
 * searchAny's result when search points are set and falls back to the nearest monster.
 */
public final class AutoAttackAction extends AutoPlayer {

	public final void resetState() {
		super.resetState();
		targetMapId = MapManager.mapId;
		targetZone = MapManager.areaId;
		targetX = Player.local().x;
		targetY = Player.local().y;
	}

	public final void onTick() {
		if (isSelfDead()) {
			if (Player.autoReturn) {
				refreshAndWait(true);
			}
		} else {
			checkAutoItem();
			if (!skipMapAction && Player.local().pendingMapAction) {
				handleSpecialMap();
			} else if (targetMapId == MapManager.mapId && (forceTarget || targetZone == MapManager.areaId)) {
				tickPickup(-1);
				tickAttack(-1, -1);
			} else {
				if (Player.autoReturn) {
					moveAndWait(targetMapId, targetZone, targetX, targetY);
				}

			}
		}
	}

	protected final Monster findTarget(Player me, int kind, int mask, Player leader, boolean changeZone) {
		// With search points, the search's monster is taken; without one, the nearest monster.
		if (GameConfig.useSearch && GameConfig.targetXs.size() > 0) {
			Monster found = searchAny(mask, changeZone);
			return found != null ? found : monsterNear(me.x, me.y);
		} else {
			return monsterNear(me.x, me.y);
		}
	}

	public final String toString() {
		return "Tự đánh";
	}
}
