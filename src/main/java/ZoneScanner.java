/**
 * Steps through zones 15 to 29 on the calling thread and returns at the first living special
 * monster with nonzero state. A zone change is requested only when NPC 13 is present, after
 * walking to it if it is more than 22 units away on either axis.
 */
public final class ZoneScanner implements Runnable {
	ZoneScanner() {
	}

	// Walks through zones 15..29 and stops once a matching monster shows up.
	public final void run() {
		for (int i = 15; i < 30; ++i) {
			if (MapManager.areaId != i) {
				Player npc = Notifier.findNpc(13);
				if (npc != null) {
					if (Math.abs(npc.x - Player.local().x) > 22 || Math.abs(npc.y - Player.local().y) > 22) {
						Player.moveTo(npc.x, npc.y);
					}

					NetworkManager.getInstance().changeZone(i, -1);
					// Waits on MapManager.waitSeq and then pauses 100 ms before the monster list
					// is scanned.
					MapManager.waitSeq();

					try {
						Thread.sleep(100L);
					} catch (InterruptedException e) {
					}
				}
			}

			for (int j = 0; j < Notifier.monsters.size(); ++j) {
				Monster monster;
				if ((monster = (Monster) Notifier.monsters.elementAt(j)).isSpecial && monster.hp > 0 && monster.state != 0) {
					return;
				}
			}
		}
	}
}
