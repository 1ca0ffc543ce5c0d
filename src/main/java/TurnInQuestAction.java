/**
 * Counts a turn-in as finished once the player's questProgress exceeds the value read when this
 * object was built; runStep does nothing.
 */
public final class TurnInQuestAction extends AutoQuestTask2 {
	private int progressAtStart = Player.local().questProgress;

	public final boolean isFinished(Player player) {
		return player.questProgress > this.progressAtStart;
	}

	public final void runStep(Player player, byte targetMap, byte targetNpc) {
	}

	public final String toString() {
		return "Trả NV";
	}
}
