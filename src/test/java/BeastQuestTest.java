import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * "Auto Tà Thú" hunts the day's free beast quest, then buys the pass (item 268) from NPC 26
 * (shop 14 lacks it, shop 15 has it) and uses it for one more run; when the next pass can't be used
 * it goes back to the spot it left.
 */
public class BeastQuestTest {
	@Test
	public void huntsBuysThePassAndGoesBack() throws Exception {
		MidletHarness.start();
		assertTrue(MidletHarness.enterGame("tathu"));
		// Moving to x 540 takes map 1's right exit into map 3, the spot the task must come back to
		// when it ends.
		Player.moveTo(540, 312);
		assertTrue(MidletHarness.waitFor(() -> MapManager.mapId == 3, 5000));
		Player.moveTo(300, 312);
		MidletHarness.autoJob(5, null);
		assertTrue(GameConfig.currentTask instanceof BeastHuntTask);
		// Three minutes covers the free run, the bought run and the trip back.
		assertTrue(MidletHarness.waitFor(() -> !(GameConfig.currentTask instanceof BeastHuntTask), 180000));
		// two passes bought, one used
		assertEquals(1, Player.countItem(268));
		assertEquals(3, MapManager.mapId);
	}
}
