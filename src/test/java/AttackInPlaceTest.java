import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * "Tự đánh" on map 2 hits the monsters that come within reach of its spot and does not walk
 * after the others (it only steps out to pick up a drop and comes back).
 */
public class AttackInPlaceTest {
	@Test
	public void hitsWhatComesNearAndStaysOnItsSpot() throws Exception {
		MidletHarness.start();
		assertTrue(MidletHarness.enterGame("stayer"));
		MidletHarness.autoJob(30, "2");
		assertTrue(MidletHarness.waitFor(() -> MapManager.mapId == 2 && !MapManager.isRouteBusy(), 15000));
		final Player me = Player.local();
		// The arrival spot; every distance below is measured from it.
		int spotX = me.x;
		MidletHarness.autoJob(2, null);
		assertTrue(GameConfig.currentTask instanceof AutoAttackAction);
		// the wolf spawned at x 512 is within reach of the arrival spot (x 500)
		assertTrue(MidletHarness.waitFor(() -> woundedWithin(spotX, 40), 10000));
		// Gives the task time to chase, if it were going to, before checking that it stayed.
		Thread.sleep(4000);
		assertEquals(2, MapManager.mapId);
		// Allows 2 px of drift and gives it time to walk back after a pickup.
		assertTrue(MidletHarness.waitFor(() -> Math.abs(me.x - spotX) <= 2, 5000));
		for (int i = 0; i < Notifier.monsters.size(); i++) {
			Monster m = (Monster) Notifier.monsters.elementAt(i);
			// monsters far from the spot were left alone
			assertTrue(Math.abs(m.x - spotX) <= 140 || m.hp == m.maxHp);
		}
	}

	private static boolean woundedWithin(int x, int distance) {
		for (int i = 0; i < Notifier.monsters.size(); i++) {
			Monster m = (Monster) Notifier.monsters.elementAt(i);
			if (m.hp < m.maxHp && Math.abs(m.x - x) <= distance) {
				return true;
			}
		}
		return false;
	}
}
