import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * "Đổi khu" 7 takes the character to zone 7 through the zone NPC; "Quét khu" then walks zones
 * 15 on and stops in zone 20, where the stand-in keeps a special monster.
 */
public class ZoneChangeTest {
	@Test
	public void changesZoneThenScansToTheSpecialMonster() throws Exception {
		MidletHarness.start();
		assertTrue(MidletHarness.enterGame("scanner"));
		MidletHarness.autoJob(30, "2");
		assertTrue(MidletHarness.waitFor(() -> MapManager.mapId == 2 && !MapManager.isRouteBusy(), 15000));
		MidletHarness.autoJob(29, "7");
		assertTrue(MidletHarness.waitFor(() -> MapManager.areaId == 7, 5000));
		MidletHarness.autoJob(12, null);
		// Only a living special monster counts; zone 20 of each hunting map keeps one.
		assertTrue(MidletHarness.waitFor(() -> MapManager.areaId == 20 && special(), 20000));
		// Waits, then checks the scan stopped in zone 20 and did not walk on.
		Thread.sleep(2000);
		assertEquals(20, MapManager.areaId);
	}

	private static boolean special() {
		for (int i = 0; i < Notifier.monsters.size(); i++) {
			Monster m = (Monster) Notifier.monsters.elementAt(i);
			if (m.isSpecial && m.hp > 0) {
				return true;
			}
		}
		return false;
	}
}
