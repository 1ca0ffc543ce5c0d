public final class AutoAttackAction extends AutoPlayer {

	/**
	 * Anchors to the map, zone and position current at reset.
	 */
	public final void resetState() {
		super.resetState();
		targetState = MapManager.mapId;
		targetZone = MapManager.areaId;
		targetX = Player.getSelf().x;
		targetY = Player.getSelf().y;
	}

	public final void onTick() {
		if (isSelfDead()) {
			if (Player.autoReturn) {
				refreshAndWait(true);
			}
		} else {
			updateStatus();
			if (!skipMainChar && Player.getSelf().isMainChar) {
				runMainCharAction();
			} else if (targetState == MapManager.mapId && (forceTarget || targetZone == MapManager.areaId)) {
				attackNearby(-1);
				pickUpItems(-1, -1);
			} else {
				if (Player.autoReturn) {
					moveAndWait(targetState, targetZone, targetX, targetY);
				}

			}
		}
	}

	protected final Monster pickTarget(Player player, int mode, int filterId, Player lastTarget, boolean strict) {
		// The filter call runs before the search. Both branches return the nearest monster.
		if (GameConfig.targetFilterOn && GameConfig.targetFilter.size() > 0) {
			findTargetBy(filterId, strict);
			return findNearestMonster(player.x, player.y);
		} else {
			return findNearestMonster(player.x, player.y);
		}
	}

	public final String toString() {
		return "Tự đánh";
	}
}
